/*
 * Client side of a line-based TCP link. The constructor reads HOST, PORT and an optional TIMEOUT
 * from a map through setParameter and checks that the required ones are set. iniciar opens the
 * socket and its data streams, escreverDados sends text as ISO-8859-1 bytes, and lerDados returns
 * one carriage-return-terminated reply padded into a caller's char buffer. Most I/O failures close
 * the connection through fechar, so iniciar must run again before more traffic. Steps are traced
 * through TelleviaLogger under the name held in originLog.
 */
package br.com.tellevia.framework.mobile.comunicacao.impl;

import br.com.tellevia.framework.mobile.comunicacao.AComunicacao;
import br.com.tellevia.framework.mobile.exception.TelleviaComunicacaoException;
import br.com.tellevia.framework.mobile.log.TelleviaLogger;
import br.com.tellevia.framework.mobile.log.TelleviaLoggerConst;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Iterator;
import java.util.Map;

public final class SocketTellevia extends AComunicacao {

	private Socket socket = null;
	
	private DataOutputStream dosEnviaDados = null;
	
	private DataInputStream disRecebeDados = null;

	private String ip = null;

	private int porta = -1;
	
	/**
	 * Read timeout in milliseconds, passed to setSoTimeout; it stays 6000 unless TIMEOUT overrides
	 * it.
	 */
	private int timeout = 6000;
	
	private String originLog = "SOCKET";
	
	public SocketTellevia(Map<String, String> mpComunicacao) throws TelleviaComunicacaoException {
		
		try {
						
			originLog = mpComunicacao.get("NOME");			
			
			// A NOME starting with "##" gets the socket prefix instead, e.g. "##LEITOR" becomes
			// "SOCKET_LEITOR"; other names are used unchanged.
			if( originLog != null && originLog.startsWith("##") ) {
				originLog = "SOCKET_" + originLog.substring(2);
			}
			
			log(TelleviaLoggerConst.LVL_ENTRADA, "Entrada de criação."); 
								
			Iterator<String> itKeys = mpComunicacao.keySet().iterator();

			String key;
			
			while( itKeys.hasNext() ) {
				
				key = itKeys.next();
				
				// NOME was handled above and TIPO has nothing to store, so only the remaining keys
				// go to setParameter, which throws on unknown keys and bad numbers.
				if( !(key.equals("NOME") || key.equals("TIPO")) ) {
					setParameter(key, mpComunicacao.get(key) );
				}				
			}
			
			// These checks catch missing keys: ip stays null without HOST and porta keeps its
			// initial -1 without PORT, while timeout keeps 6000 when TIMEOUT is absent.
			if( ip == null )
				throw new TelleviaComunicacaoException("Parâmetro Obrigatório HOST não encontrado!");
			if( porta <= 0 )
				throw new TelleviaComunicacaoException("Parâmetro Obrigatório PORT não encontrado ou está mal formatado!");
			if( timeout <= 0 )
				throw new TelleviaComunicacaoException("Parametro TIMEOUT está mal formatado!");
									
			log(TelleviaLoggerConst.LVL_SAIDA, "Saída de criação."); 
			
		} catch(TelleviaComunicacaoException dce) {
			
			log(TelleviaLoggerConst.LVL_ERRO, "Criação não pode ser realizada [Causa: " + dce.getMessage() + "]"); 
			
			throw dce;
			
		} catch(Exception e) {
			
			// Wraps anything that is not already a TelleviaComunicacaoException, such as a null map.
			log(TelleviaLoggerConst.LVL_ERRO, "Erro nos parametros de inicializacao! [Causa: " + e.getMessage() + "]"); 
			
			throw new TelleviaComunicacaoException("Erro nos parametros de inicializacao! [Causa: " + e.getMessage() + "]");
		}
	}

	@Override
	public void iniciar() throws TelleviaComunicacaoException {
		
		try {

			// Closing an open connection first means a repeated iniciar replaces the socket
			// instead of leaving the old one open.
			if( isConnected() ) {
				fechar();
			}
			
			socket = new Socket(ip, porta);
			// With a read timeout set, a blocked read in lerDados ends with
			// SocketTimeoutException, an IOException, after timeout milliseconds.
			socket.setSoTimeout(timeout);
			
			dosEnviaDados = new DataOutputStream(socket.getOutputStream());
			disRecebeDados = new DataInputStream(socket.getInputStream());
			
		} catch (Exception e) {
			
			// Releases whatever was opened before the failure, e.g. the socket when getting one of
			// its streams fails.
			fechar();
			throw new TelleviaComunicacaoException("O Stream não pode ser aberto corretamente! [Causa: " + e.getMessage() + " - " + e.getLocalizedMessage() + "]");
			
		}
	}
	
	@Override
	public void fechar() throws TelleviaComunicacaoException {
		try {

			if (socket != null) {
				socket.close();
			}

			if (dosEnviaDados != null) {
				dosEnviaDados.close();
			}

			if (disRecebeDados != null) {
				disRecebeDados.close();
			}

		} catch (Exception e) {
			throw new TelleviaComunicacaoException("O Stream não pode ser fechado corretamente! [Causa: " + e.getMessage() + "]");
		}
	}

	@Override
	public boolean escreverDados(String dados) throws TelleviaComunicacaoException {
		
		try {
			
			// ISO-8859-1 maps each char up to 255 to one byte; flush pushes the bytes out before
			// the method returns true.
			dosEnviaDados.write(dados.getBytes("ISO-8859-1"));
			dosEnviaDados.flush();
			
		} catch (IOException e) {
			
			// A stream error closes the connection; other failures, such as a null dosEnviaDados
			// before iniciar, are wrapped without closing.
			fechar();
			throw new TelleviaComunicacaoException("Impossível de escrever os dados! Erro de conexão! [Causa: " + e.getMessage() + "]");
			
		}catch (Exception e) {
			
			throw new TelleviaComunicacaoException("Não foi possível escrever os dados no Stream! [Causa: " + e.getMessage() + "]");
		}
		
		return true;
	}

	@Override
	public boolean lerDados(char[] bufferLeitura) throws TelleviaComunicacaoException {
		int caracter;
		String strRet = "";
		
		try{			
			// Reads until end of stream or carriage return
			while( (caracter = disRecebeDados.read()) >= 0 ) {
									
				// The carriage return itself is not kept, so bytes 'O','K',13 give "OK"; a line
				// feed after it stays unread and becomes the first byte of the next call.
				if( caracter == 13 ) 
					break;
				
				// Each byte becomes the char with the same code, matching the ISO-8859-1 encoding
				// used when writing.
				strRet += (char)(caracter & 0xFF);
			}
						
			return transfereRetornoLeitura(strRet, bufferLeitura);
			
		} catch (IOException e) {
			
			// A timeout or error after some non-blank data still returns that partial reply and
			// leaves the connection open; only an empty or blank read closes it and throws.
			if( !strRet.trim().equals("") ){
				return transfereRetornoLeitura(strRet, bufferLeitura);
			}
			
			fechar();
			throw new TelleviaComunicacaoException("Impossível de ler a saída de dados! Erro de conexão! [Causa: " + e.getMessage() + "]");
			
		}catch (Exception e){

			fechar();				
			throw new TelleviaComunicacaoException("Erro de conexão! [Causa: " + e.getMessage() + "]");
		}			
	}

	/**
	 * Overwrites the whole buffer with spaces, then copies the reply in from index 0, e.g. "OK"
	 * into a 5-char buffer gives "OK   ". A reply longer than the buffer throws after the buffer
	 * has been blanked.
	 */
	private boolean transfereRetornoLeitura(String strRet, char[] bufferLeitura) throws TelleviaComunicacaoException {
		
		int i;
		
		for(i=0; i<bufferLeitura.length; i++ ) {
			bufferLeitura[i] = ' ';
		}
		
		char[] swap = strRet.toCharArray();
		
		if( swap.length > bufferLeitura.length ) {
			throw new TelleviaComunicacaoException("Tamanho de Retorno de Dados [" + swap.length + "] é maior que o Buffer de Leitura[" + bufferLeitura.length + "].");
		}
		
		for(i=0; i<swap.length; i++ ) {			
			bufferLeitura[i] = swap[i];
		}
		
		return true;
	}
	
	@Override
	public String getParameter(String chave) throws TelleviaComunicacaoException {
		
		try{
			
			log(TelleviaLoggerConst.LVL_DEBUG | TelleviaLoggerConst.LVL_ENTRADA, "Retornando o valor da chave [" + chave + "]");
						
			String strReturn;
			
			// Values come back as text, with PORT and TIMEOUT formatted from their ints; any other
			// key throws, and the catch below logs and rethrows it.
			if( chave.equals("HOST") ){
				strReturn = ip;
				
			} else if( chave.equals("PORT") ) {
				strReturn = "" + porta;
				
			} else if( chave.equals("TIMEOUT") ) {
				strReturn = "" + timeout;
				
			} else if( chave.equals("NOME") ) {
				strReturn = originLog;
				
			} else {
				throw new TelleviaComunicacaoException("[SOCKET] Chave '" + chave + "' não reconhecida.");
			}

			log(TelleviaLoggerConst.LVL_DEBUG | TelleviaLoggerConst.LVL_SAIDA, "Retornando o Valor " + strReturn);
			
			return strReturn;			
			
		} catch(TelleviaComunicacaoException dce) {
			
			log(TelleviaLoggerConst.LVL_ERRO, "Erro ao retornar o valor da chave '" + chave + "'! [Causa: " + dce.getMessage() + "]"); 
			
			throw dce;
			
		} catch(Exception e) {
			
			log(TelleviaLoggerConst.LVL_ERRO, "Erro nos parametros de configuração! [Causa: " + e.getMessage() + "]"); 
			
			throw new TelleviaComunicacaoException("Erro nos parametros de configuração! [Causa: " + e.getMessage() + "]");
		}
	}

	@Override
	public void setParameter(String chave, String valor) throws TelleviaComunicacaoException {
		
		try{

			log(TelleviaLoggerConst.LVL_DEBUG | TelleviaLoggerConst.LVL_ENTRADA, "Definindo um parametro [" + valor + "]");
			
			if( chave.equals("HOST") ){
				ip = valor;
				if( ip == null )
					throw new TelleviaComunicacaoException("[SOCKET] Parametro HOST nulo!");
			} else if( chave.equals("PORT") ) {
				// A non-numeric value makes parseInt throw NumberFormatException, which the
				// generic catch wraps in TelleviaComunicacaoException.
				porta = Integer.parseInt(valor);
				if( porta <= 0 ) {
					throw new TelleviaComunicacaoException("[SOCKET] Parametro PORT[" + porta + "] está mal formatado!");
				}
				
			} else if( chave.equals("TIMEOUT") ) {
				timeout = Integer.parseInt(valor);
				if( timeout <= 0 ) {
					throw new TelleviaComunicacaoException("[SOCKET] Parametro TIMEOUT[" + timeout + "] está mal formatado!");
				}				
			} else if( chave.equals("NOME") ) {
				originLog = valor;
				
				if( originLog == null ) {
					throw new TelleviaComunicacaoException("[SOCKET] Parametro NOME nulo!");
				}
				
			} else if( chave.equals("TIPO") ) {
				// TIPO is accepted but not stored
			} else {				
				throw new TelleviaComunicacaoException("[SOCKET] Parâmetro '" + chave + "' não reconhecido.");
			}
			
			log(TelleviaLoggerConst.LVL_DEBUG | TelleviaLoggerConst.LVL_SAIDA, "Novo parametro definido!");
						
		} catch(TelleviaComunicacaoException dce) {
			
			log(TelleviaLoggerConst.LVL_ERRO, "Novo parametro não pode ser definido! [Causa: " + dce.getMessage() + "]");
			
			throw dce;

		} catch(Exception e) {
			
			log(TelleviaLoggerConst.LVL_ERRO, "Erro nos parametros de configuração! [Causa: " + e.getMessage() + "]");
			
			throw new TelleviaComunicacaoException("Erro nos parametros de configuração! [Causa: " + e.getMessage() + "]");
		}
	}

	@Override
	public boolean isConnected() throws TelleviaComunicacaoException {		
		// Reflects only whether this object holds an unclosed socket, not whether the remote end
		// is still reachable.
		return(socket != null && !socket.isClosed());		
	}
	
	/**
	 * Sends the message to the shared logger with originLog as its origin; nothing is written
	 * unless the logger is active.
	 */
	private void log(int level, String msgTrace) {
		
		TelleviaLogger.getReference().log(level, originLog, msgTrace);
		
	}
}
