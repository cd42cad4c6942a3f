package br.com.tellevia.framework.mobile.comunicacao.impl;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import br.com.tellevia.framework.mobile.comunicacao.AComunicacao;
import br.com.tellevia.framework.mobile.exception.TelleviaComunicacaoException;
import br.com.tellevia.framework.mobile.log.TelleviaLogger;
import br.com.tellevia.framework.mobile.log.TelleviaLoggerConst;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Implementação do protocolo e métodos para criação de uma camada física (meio físico / sockets) específica para Bluetooth.
 * 
 * @see BluetoothSocket
 */
@SuppressLint("NewApi")
public class BluetoothTellevia extends AComunicacao {

	/** Objeto responsável por travar o objeto Retorno e aguardar (Pelo máximo o Timeout) a resposta do Modelo. */
	private static Object objSync = new Object();

	/** Socket Bluetooth (A Conexão com o Modelo) */
	private BluetoothSocket socketB = null;
	
	/** Adaptador de Bluetooth do Aparelho */
	private BluetoothAdapter mBtAdapter = null;
	
	/** Dispositivo Bluetooth do Modelo */
	private BluetoothDevice device = null;
	
	/** Thread de Serviço do Bluetooth conectado. */
	private Thread serviceExec = null;
	
	/** Indica se a conexão com o Modelo está aberta. */
	private boolean connected = false;
	
	/** Armazena a mensagem de retorno recebida do Modelo. */
	private String strRetornoBluetooth = "";
	
	/** VARIÁVEIS LOCAIS PARA ENVIAR E RECEBER DADOS NO MODELO */
	private DataOutputStream dosEnviaDados = null;
	
	/** Objeto auxiliar para Leitura no socket (stream). */
	private DataInputStream disRecebeDados = null;
	
	/** Número Máximo de Tentativas para Conectar. */
	private int attempts = 10;
	
	/** Timeout (tempo máximo em segundos) a ser aguardado pela resposta do Modelo. */
	private int timeout = 6;
	
	/** Endereço do device BLUETOOTH Buscado */
	private String address = null;
	
	/** Nome do device Buscado */
	private String name = null;
	
	/** Armazena o valor do nome do identificador de Comunicação (cabeçalho dos Logs). */
	private String originLog = "BLUETOOTH";
	
	/** 
	 * Cria uma nova conexão Bluetooth
	 *  
	 * @throws TelleviaComunicacaoException Caso ocorra algum problema na obtenção dos parâmetros do utilitario/classe Nativos do Android para Conectar via Bluetooth 
	 * (<code>mBtAdapter</code>). Ex.: Bluetooth não presente ou não ligado, 
	 * caso o <code>address</code> não tenha sido definido {@link #setParameter(String, String)}, 
	 * <code>attempts</code> e <code>timeout</code> tenham valores diferentes de inteiros ou que não estejam definidos.
	 */
	public BluetoothTellevia(Map<String, String> mpComunicacao) throws TelleviaComunicacaoException {
		
		try {
			this.originLog = mpComunicacao.get("NOME");
			if(this.originLog != null && this.originLog.startsWith("##")){
				// "##1" becomes "BLUETOOTH_1". A missing NOME leaves originLog null in the logs.
				this.originLog = "BLUETOOTH_"+originLog.substring(2);
			}
			log(TelleviaLoggerConst.LVL_ENTRADA,"Entrada de criação.");
			Iterator<String> itKeys = mpComunicacao.keySet().iterator();
			while(itKeys.hasNext()){
				String key = itKeys.next();
				if(!key.equals("NOME") && !key.equals("TIPO")){
					// Every key except NOME and TIPO goes through setParameter, which rejects
					// unknown keys, so an extra key in the map makes construction fail. Map order
					// does not matter because each key is validated on its own.
					setParameter(key, mpComunicacao.get(key));
				}
			}
			
			// Campos OBRIGATÓRIOS
			if(this.address == null && this.name == null) { // addres também pode ser o name.
				// Either ADDRESS or NAME satisfies this check.
				throw new TelleviaComunicacaoException("Parâmetro Obrigatório ADDRESS não encontrado!");
			} else if(this.attempts <= 0) {
				throw new TelleviaComunicacaoException("Parametro ATTEMPTS está mal formatado!");
			} else if(this.timeout <= 0) {
				throw new TelleviaComunicacaoException("Parametro TIMEOUT está mal formatado!");
			}
			
			this.mBtAdapter = BluetoothAdapter.getDefaultAdapter();
	        if( this.mBtAdapter == null ){
	        	throw new TelleviaComunicacaoException("Bluetooth não está presente ou está desligado.");
	        }
	        if( !this.mBtAdapter.isEnabled() ){
	        	// enable() does not wait for the adapter; the loop below polls until it reports
	        	// STATE_ON.
	        	this.mBtAdapter.enable();
	        }
	        
	        // Tempo de resposta do bluetooth para inicializar (Muito devagar as vezes).
	        int numTentativas = 1;
	        // Waits at most attempts × 100 ms: the default 10 gives about 1 s, and ATTEMPTS 3
	        // gives 300 ms before failing. ATTEMPTS therefore also bounds this wait.
	        while( this.mBtAdapter.getState() != BluetoothAdapter.STATE_ON ){
	        	if(numTentativas > this.attempts){
	        		throw new TelleviaComunicacaoException("Bluetooth não está presente ou está desligado.");
	        	}
	        	numTentativas++;
	        	Thread.sleep(100);
	        }
			
			log(TelleviaLoggerConst.LVL_SAIDA,"Saída de criação.");
			
		} catch(TelleviaComunicacaoException dce) {
			log(
				 TelleviaLoggerConst.LVL_ERRO,
				 "Criação não pode ser realizada [Causa: "+dce.getMessage()+"]"
			);
			throw dce;
		} catch(Exception e) {
			log(
				 TelleviaLoggerConst.LVL_ERRO,
				 "Erro nos parametros de inicializacao! [Causa: "+e.getMessage()+"]"
			);
			
			// Other exceptions, such as an interrupt during the sleep, are wrapped with their
			// message.
			throw new TelleviaComunicacaoException("Erro nos parametros de inicializacao! [Causa: "+e.getMessage()+"]");
		}
	}
	
	/** 
	 * Cria uma nova instância da Comunicação.
	 * 
	 * @throws TelleviaComunicacaoException caso não consiga/erro ao inicializar a comunicação. 
	 * Caso não tenha conseguido inicializar o objeto de conexão Bluetooth (<code>socketB</code>, <code>dosEnviaDados</code> ou <code>disRecebeDados</code>)
	 * 
	 * @see BluetoothSocket
	 */
	public void iniciar() throws TelleviaComunicacaoException {
		try {
			// A second iniciar() first closes the previous link, so the old reader thread and
			// streams are not reused.
			if(connected) {
				fechar();
			}
			
			// Discovery is cancelled before connect(), because an ongoing discovery slows the
			// connection.
			// The wait ends when discovery does not start or the adapter turns off.
			if(this.mBtAdapter.startDiscovery()){
		        while(!this.mBtAdapter.isDiscovering() && this.mBtAdapter.getState() == BluetoothAdapter.STATE_ON){
		        }
			}
			this.mBtAdapter.cancelDiscovery();
			
			Set<BluetoothDevice> setOfDevices = this.mBtAdapter.getBondedDevices();
			// Only paired (bonded) devices are searched, so an unpaired device is never found.
			if(setOfDevices.isEmpty()){
				throw new TelleviaComunicacaoException("Não foi achado nenhum dispositivo para realizar a comunicação.");
			}

        	// ADDRESS takes priority. NAME is tried only when no paired device has that address.
        	// The address comparison is exact, including letter case.
        	if(this.address != null){
        		for (BluetoothDevice bt : setOfDevices) {
        			if(bt.getAddress().equals(this.address)){
        				this.device = bt;
        				break;
        			}
        		}
			}
        	
        	if(this.device == null && this.name != null){
        		for (BluetoothDevice bt : setOfDevices) {
        			if(this.name.equals(bt.getName())){
        				this.device = bt;
        				break;
        			}
        		}
        	}
        	
        	if(this.device == null){
        		throw new TelleviaComunicacaoException("Não foi achado nenhum dispositivo para realizar a comunicação. Address ("+this.address+")");
        	}
			
			// createRfcommSocket(int) is looked up by reflection because it is not in the public
			// BluetoothDevice API. RFCOMM channel 1 is used directly instead of a service UUID
			// lookup.
			Method m = this.device.getClass().getMethod("createRfcommSocket",new Class[] {int.class});
			this.socketB = (BluetoothSocket)m.invoke(this.device, 1);
			
			this.socketB.connect();
			
			// INICIA AS VARIÁVEIS PARA ENVIAR E RECEBER DADOS COM O STREAM.
			this.dosEnviaDados = new DataOutputStream(this.socketB.getOutputStream());
			this.disRecebeDados = new DataInputStream(this.socketB.getInputStream());
			
			// Marca a conexão como aberta.
			this.connected = true;
			
			// Coloca em SERVIÇO o Bluetooth em execução.
			this.serviceExec = new Thread(new ReadTask(this.disRecebeDados));
			// The reader thread starts only after connected is true, because ReadTask leaves its
			// loop as soon as it sees false.
			this.serviceExec.start();

		} catch(Exception e) {
			fechar();
			
			log(
					 TelleviaLoggerConst.LVL_ERRO,
					 "Erro na inicialização da Comunicação! [Causa: "+e.getMessage()+"]"
				);
			
			// Failures are logged and rethrown as TelleviaComunicacaoException carrying the original
			// message.
			throw new TelleviaComunicacaoException("Erro nos parametros de inicializacao! [Causa: "+e.getMessage()+"]");
		}
	}
	
	/**
	 * Finaliza o fluxo de execução de comunicação Bluetooth com o modelo e fecha os canais de comunicação.
	 *  
	 * @throws TelleviaComunicacaoException Caso algum stream/canal de comunicação não tenha sido corretamente fechado. <br> 
	 */
	public void fechar() throws TelleviaComunicacaoException {
		
		try {
			
			// When not connected only the socket is closed, as after a failed connect(), so fechar()
			// may be called repeatedly.
			if(this.connected){
				// Finaliza o BLUETOOTH.
				this.serviceExec.interrupt();
				
				if(socketB != null){
					socketB.close();
				}
				if(dosEnviaDados != null){
					dosEnviaDados.close();
				}
				if(disRecebeDados != null){
					disRecebeDados.close();
				}
			} else if(socketB != null){
				socketB.close();
			}
		} catch(Exception e) { 
			throw new TelleviaComunicacaoException("O Stream não pode ser fechado corretamente! [Causa: "+e.getMessage()+"]");
		} finally {
			// connected is cleared even when a close throws, so afterwards the object always
			// counts as disconnected.
			this.connected = false;
		}
	}

	/**
	 * Envia uma instrução/comando para o Modelo, através do canal de Escrita do objeto de Socket <code>BluetoothSocket</code>.
	 * 
	 * @see BluetoothSocket
	 * 
	 * @param dados	Comando a ser enviada para o modelo.
	 * @return <code>true</code> caso tenha conseguido enviar os dados.
	 * @throws TelleviaComunicacaoException Caso não consiga enviar os dados. 
	 * Pode ocorrer por outras razões, 
	 * <ul>
	 * <li>A Comunicação não foi inicializada previamente (não foi executado {@link #iniciar()}) ou;</li> 
	 * <li>A Conexão não foi estabelecida na inicialização da comunicação ou foi encerrada previamente.</li>
	 * </ul>
	 */
	public boolean escreverDados(String dados) throws TelleviaComunicacaoException {
		try {
			
			boolean retorno = false;
			if(this.connected) {
				// Each char becomes one byte (ISO-8859-1), as over TCP, so a fiscal frame reaches the
				// device as it was check-summed. When not connected it returns false without throwing.
				this.socketB.getOutputStream().write(dados.getBytes("ISO-8859-1"));
				retorno = true;
			}
			return retorno;
			
		} catch(IOException ioE) {
			// An I/O failure also closes the link. Other errors, such as a null dados, are wrapped
			// without closing.
			fechar();
			throw new TelleviaComunicacaoException("Impossível de escrever os dados! Erro de conexão! [Causa: "+ioE.getMessage()+"]");
			
		} catch(Exception e) {
			throw new TelleviaComunicacaoException("Não foi possível escrever os dados no Stream! [Causa: "+e.getMessage()+"]");
			
		}
	}

	/**
	 * Lê o retorno de alguma operação de comunicação, armazenando no buffer de leitura (<code>bufferLeitura</code>) os dados lidos do streaming/canal de Leitura do objeto <code>BluetoothSocket</code>.
	 *
	 * @see BluetoothSocket
	 * 
	 * @param bufferLeitura Buffer onde são armazenados os dados lidos do streaming/canal de Leitura do Modelo. 
	 * @return <code>true</code> caso consiga ler os dados do streaming/canal de Leitura do Modelo.<br/>
	 * Sendo o retorno na string <code>bufferLeitura</code>.
	 * @throws TelleviaComunicacaoException caso não consiga ler os dados. 
	 * Pode ocorrer por outras razões, 
	 * <ul>
	 * <li>A Comunicação não foi inicializada previamente (não foi executado {@link #iniciar()}) ou;</li> 
	 * <li>A Conexão não foi estabelecida na inicialização da comunicação ou foi encerrada previamente.</li>
	 * <li>Tempo de resposta excedido (estourou o <code>timeout</code>) sem resposta do Modelo.</li>
	 * </ul>
	 */
	public boolean lerDados(char[] bufferLeitura) throws TelleviaComunicacaoException {
		
		try {
			StringBuilder strRet = new StringBuilder();
			
			String retorno = "";
			
			int iLength = 0;
			
			int i = 0;
			
			// Pre-filling with spaces makes the buffer's tail space-padded. A 3-char reply in a
			// 10-char buffer leaves positions 3 to 9 as ' '.
			for(i = 0; i < bufferLeitura.length; i++) {
				bufferLeitura[i] = ' ';
			}
			
			int tempoEspera = 0; 
			// Each empty poll waits up to 100 ms and adds 10, so the loop runs timeout × 10 times.
			// TIMEOUT 6 gives 60 waits, about 6 seconds. setRetorno does not notify, so each wait
			// normally lasts the full 100 ms.
			while(tempoEspera/100 < this.timeout) {
				retorno = getRetorno();
				// A blank or whitespace-only message has already been consumed by getRetorno, so
				// it is dropped and polling continues.
				if(retorno.trim().equals("")) {
					synchronized(objSync) {
						objSync.wait(100);
						tempoEspera += 10;
					}
					continue;
				}
				
				strRet.append(retorno);
				
				iLength = strRet.length();
				
				// A reply longer than the buffer is rejected, not truncated. Like a timeout, it
				// reaches the catch below and closes the connection.
				if(iLength > bufferLeitura.length) {
					throw new TelleviaComunicacaoException("Tamanho de Retorno de Dados ["+iLength+"] é maior que o Buffer de Leitura["+bufferLeitura.length+"].");
				}
				
				for(i = 0; i < iLength; i++) {
					bufferLeitura[i] = strRet.charAt(i);
				}
				// Returns on the first non-blank message; one call never collects more than one
				// message.
				return true;
			}
			throw new TelleviaComunicacaoException("Tempo de resposta excedido.");
			
		} catch(Exception e) {
			// Any failure here, including timeout and an oversized reply, closes the connection,
			// so iniciar() must run again before the next read.
			fechar();
			throw new TelleviaComunicacaoException("Impossível de ler a saída de dados! Erro de conexão! [Causa: "+e.getMessage()+"]");
		}
	}
	
	/**
	 * Retorna o valor de um parâmetro da Comunicação.
	 * <BR>
	 * A chave procurada depende do tipo de conexão. 
	 * <BR><p>
	 * As chaves possíveis são:
	 * <br>
	 * <br>
	 * <BR>
	 * <p>
	 * <b>Exemplo de configuração:</b><BR>
	 * Map<String, String> mpInit = new HashMap<String, String>();<BR>
	 * mpInit.put("TIPO", "BLUETOOTH");<BR>
	 * mpInit.put("NOME", "COMUNICACAO_1");<BR>
	 *  <BR>
	 * <b>+---------------------+--------------------------------------------------+</b><BR>
	 * <b>| Chave				   |                  Descrição                       |</b><BR>
	 * +---------------------+--------------------------------------------------+<BR>
	 * | NOME	        	    | Nome do identificador de Comunicação             |<BR>
	 * +---------------------+--------------------------------------------------+<BR>
	 * | ADDRESS 			    | Endereço do device BLUETOOTH						|<BR>										
	 * | NAME 				| Nome do device BLUETOOTH							|<BR>
	 * +---------------------+--------------------------------------------------+<BR>
	 * | TIMEOUT 			    | Timeout para espera de um retorno				|<BR>
	 * | ATTEMPTS 			| Número máximo de tentativas						|<BR>
	 * +---------------------+--------------------------------------------------+<BR>
	 *   		
	 * @param chave Nome do parâmetro da Comunicação.
	 * @return String que representa o valor do parâmetro solicitado.
	 * @throws TelleviaComunicacaoException caso <code>chave</code> não seja reconhecida
	 * 
	 * @see #setParameter(String, String)
	 */
	public String getParameter(String chave) throws TelleviaComunicacaoException {
		try {
			log(TelleviaLoggerConst.LVL_DEBUG | TelleviaLoggerConst.LVL_ENTRADA,"Retornando o valor da chave ["+chave+"]");
			String strReturn = "";
			
			if(chave.equals("ADDRESS")) {
				strReturn = this.address;
				
			} else if(chave.equals("NAME")) {
				strReturn = this.name;
				
			} else if(chave.equals("TIMEOUT")) {
				// Numbers come back as decimal strings, e.g. "6".
				strReturn = ""+this.timeout;
				
			} else if(chave.equals("ATTEMPTS")) {
				strReturn = ""+this.attempts;
				
			} else if(chave.equals("NOME")) {
				// Returns the log name after any "##" rewrite, not the raw NOME value.
				strReturn = this.originLog;
				
			} else {
				throw new TelleviaComunicacaoException("[BLUETOOTH] Chave '"+chave+"' não reconhecida.");
				
			}
			log(TelleviaLoggerConst.LVL_DEBUG | TelleviaLoggerConst.LVL_SAIDA,"Retornando o Valor "+strReturn);
			
			return strReturn;
			
		} catch(TelleviaComunicacaoException dce){
			log(
				 TelleviaLoggerConst.LVL_ERRO,
				 "Erro ao retornar o valor da chave '"+chave+"'! [Causa: "+dce.getMessage()+"]"
			);
			
			throw dce;
			
		}catch(Exception e) {
			log(
				 TelleviaLoggerConst.LVL_ERRO,
				 "Erro nos parametros de configuração! [Causa: "+e.getMessage()+"]"
			);
			throw new TelleviaComunicacaoException("Erro nos parametros de configuração! [Causa: "+e.getMessage()+"]");
		}
	}
	
	/**
	 * Define um parâmetro da Comunicação.
	 * <BR>
	 * A chave procurada depende do tipo de conexão e direção da mensagem. 
	 * <BR><p>
	 * As chaves possíveis são:
	 * <br>
	 * <br>
	 * <BR>
	 * <p>
	 * <b>Exemplo de configuração:</b><BR>
	 * Map<String, String> mpInit = new HashMap<String, String>();<BR>
	 * mpInit.put("TIPO", "BLUETOOTH");<BR>
	 * mpInit.put("NOME", "COMUNICACAO_1");<BR>
	 *  <BR>
	 * <b>+---------------------+--------------------------------------------------+</b><BR>
	 * <b>| Chave				   |                  Descrição                       |</b><BR>
	 * +---------------------+--------------------------------------------------+<BR>
	 * | TIPO (O) 	        	| Tipo da Conexão (BLUETOOTH); ignorado aqui       |<BR>
	 * +---------------------+--------------------------------------------------+<BR>
	 * | NOME	        	    | Nome do identificador de Comunicação             |<BR>
	 * +---------------------+--------------------------------------------------+<BR>
	 * | ADDRESS 			    | Endereço do device BLUETOOTH						|<BR>										
	 * | NAME 				| Nome do device BLUETOOTH							|<BR>
	 * +---------------------+--------------------------------------------------+<BR>
	 * | TIMEOUT 			    | Timeout para espera de um retorno				|<BR>
	 * | ATTEMPTS 			| Número máximo de tentativas						|<BR>
	 * +---------------------+--------------------------------------------------+<BR>
	 *   		
	 * @param chave Nome do parâmetro da Comunicação.
	 * @param valor Valor a ser definido para o parâmetro da Comunicação (<code>chave</code>).
	 * @throws TelleviaComunicacaoException caso <code>chave</code> não seja reconhecida
	 * 
	 * @see #getParameter(String)
	 */
	public void setParameter(String chave, String valor) throws TelleviaComunicacaoException {
		try {
			log(TelleviaLoggerConst.LVL_DEBUG | TelleviaLoggerConst.LVL_ENTRADA,"Definindo um parametro ["+valor+"]");
			if(chave.equals("ADDRESS")) {
				this.address = valor;
				
				if(this.address == null) {
					throw new TelleviaComunicacaoException("[BLUETOOTH] Parametro ADDRESS nulo!");
				}
			} else if(chave.equals("NAME")) {
				this.name = valor;
				
				if(this.name == null) {
					throw new TelleviaComunicacaoException("[BLUETOOTH] Parametro NAME nulo!");
				}
			} else if(chave.equals("TIMEOUT")) {
				// Integer.parseInt throws on "" or non-digits; the catch below wraps that, which
				// is why TIMEOUT and ATTEMPTS must not be empty strings. TIMEOUT is in seconds, as
				// lerDados counts it.
				this.timeout = Integer.parseInt(valor);
				
				if(this.timeout <= 0) {
					throw new TelleviaComunicacaoException("[BLUETOOTH] Parametro TIMEOUT["+this.timeout+"] está mal formatado!");
				}
			}else if(chave.equals("ATTEMPTS")) {
				this.attempts = Integer.parseInt(valor);
				
				if(this.attempts <= 0) {
					throw new TelleviaComunicacaoException("[BLUETOOTH] Parametro ATTEMPTS["+this.attempts+"] está mal formatado!");
				}
			} else if(chave.equals("NOME")) {
				this.originLog = valor;
				
				if(this.originLog == null) {
					throw new TelleviaComunicacaoException("[BLUETOOTH] Parametro NOME nulo!");
				}
			} else if(chave.equals("TIPO")){
				// Parametro Obrigatório de configuração da comunicação (Utilizado no Factory)
				// NÃO TRABALHADO NESSE MÉTODO.
			}else {
				throw new TelleviaComunicacaoException("[BLUETOOTH] Parâmetro '"+chave+"' não reconhecido.");
				
			}
			log(TelleviaLoggerConst.LVL_DEBUG | TelleviaLoggerConst.LVL_SAIDA,"Novo parametro definido!");
		} catch(TelleviaComunicacaoException dce){
			log(
					 TelleviaLoggerConst.LVL_ERRO,
					 "Novo parametro não pode ser definido! [Causa: "+dce.getMessage()+"]"
				);
			
			throw dce;
			
		}catch(Exception e) {
			log(
				 TelleviaLoggerConst.LVL_ERRO,
				 "Erro nos parametros de configuração! [Causa: "+e.getMessage()+"]"
			);
			
			throw new TelleviaComunicacaoException("Erro nos parametros de configuração! [Causa: "+e.getMessage()+"]");
		}
	}
	
	/**
	 * Retorna se a conexão com o modelo está aberta.
	 * 
	 * @return <code>true</code> caso a conexão esteja aberta.
	 * @throws TelleviaComunicacaoException caso seja ocorra um erro ao verificar.
	 */
	public boolean isConnected() throws TelleviaComunicacaoException{
		return this.connected;
	}
	
	/**
	 * Seta o valor do Retorno do Bluetooth.
	 * @param newRetorno Conteúdo a ser atribuido ao buffer de retorno que armazena o conteúdo lido do streaming da conexão. 
	 */
	private void setRetorno(String newRetorno){
		// objSync is static, so this lock and the waits in lerDados are shared by all
		// BluetoothTellevia instances.
		synchronized (objSync) {
			// The value is overwritten, not appended, so a message arriving before the previous
			// one was read replaces it.
			strRetornoBluetooth = newRetorno;
		}
	}
	
	/**
	 * Retorna o valor do buffer de retorno do Modelo (definido em {@linkplain #setRetorno(String)}) e o limpa.
	 * @return Conteúdo do Buffer de retorno do streaming/canal de Leitura.
	 */
	private String getRetorno(){
		
		synchronized (objSync) {
			// Take-and-clear: each message is delivered to one read only.
			String retorno = strRetornoBluetooth;
			strRetornoBluetooth = "";
			
			return retorno;
		}
	}
	/**
	 * Envia uma informação de log com o nível e a mensagem (<code>msgTrace</code>).
	 * 
	 * @param level Nível do log.
	 * @param msgTrace Mensagem a ser escrita no bloco LOG.
	 */
	private void log(int level,String msgTrace){
		// Every entry is tagged with originLog, the header derived from NOME.
		TelleviaLogger.getReference().log(level,this.originLog,msgTrace);
	}
	
	/**
	 * Classe de LEITURA DA SAÍDA DE DADOS DO SOQUETE.<br>
	 * Serviço implementado para a realização da leitura dos dados vindos da camada física (streaming).
	 * 
	 * @see BluetoothTellevia#lerDados(char[])
	 * @see Runnable
	 */
	class ReadTask implements Runnable {
		
		/** Objeto auxiliar para Leitura no socket (stream). */
		private DataInputStream inStream;
		
		/**
		 * Cria a tarefa de leitura sobre o stream informado.
		 * @param inStream Stream de leitura da conexão.
		 */
		public ReadTask(DataInputStream inStream) {
			this.inStream = inStream;
		}

		/**
		 * Realiza a leitura de forma contínua enquanto a conexão com o Modelo estiver aberta (<code>connected</code>).
		 * <br>
		 * Essa é a implementação de um serviço/daemon do BLUETOOTH do Android.
		 */
		public void run() {
			try{
				// connected is checked only between messages; a read() blocked in the inner loop
				// does not see it change.
				while(connected){
					log(TelleviaLoggerConst.LVL_DEBUG,"lendo BlueTooth...");
					String strRet = "";
					
					// Lê até o fim do stream ou até o CR (13).
					while(true){
						// read() yields one byte from 0 to 255, or -1 at end of stream. CR (13)
						// ends a message and is not kept. End of stream also ends a message, and once
						// nothing is left to deliver it closes the link.
						int caracter = inStream.read();
						if(caracter < 0 && strRet.isEmpty()){
							throw new IOException("Fim do stream.");
						}
						if(caracter < 0 || caracter == 13){
							break;
						}
						// Each byte becomes one char directly, with no charset decoding.
						strRet += (char)(caracter&0xFF);
					}
					log(TelleviaLoggerConst.LVL_DEBUG,"LIDO !! ["+strRet+"]");
					
					char[] format = strRet.toCharArray();
					String mensagem = "";
					for(int i = 0; i < strRet.length(); i++) {
						if(format[i] != 13) {
							mensagem += (char)(format[i]&0xFF);
						} else {
							break;
						}
					}
					// Each complete message is stored here, and lerDados picks it up by polling.
					setRetorno(mensagem);
				}
			} catch(Exception e) {
				// Errors are logged and the connection closed only while connected is still true;
				// otherwise the task ends silently.
				if(connected) {
					log(
						TelleviaLoggerConst.LVL_ERRO,
						 "Erro ao tentar realizar a leitura dos dados do Bluetooth. [Causa: "+e.getMessage()+"]"
					);					
					fechar();
				}
			}
		}
	}
}
