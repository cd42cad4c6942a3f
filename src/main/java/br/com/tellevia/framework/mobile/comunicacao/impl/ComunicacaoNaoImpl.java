package br.com.tellevia.framework.mobile.comunicacao.impl;

import br.com.tellevia.framework.mobile.comunicacao.AComunicacao;
import br.com.tellevia.framework.mobile.exception.TelleviaComunicacaoException;

/**
 * Classe Padrão de Comunicação (quado a comunicação não implementada). A Classe Padrão de comunicação é utilizada
 * quando é pedida a criação de uma Comunicação que não tenha sido implementada. Serve também para fazer possível 
 * a identificação de quais comunicacões não foram implementadas.
 * 
 */
public final class ComunicacaoNaoImpl extends AComunicacao {
	
	/**
	 * Acusa uma <code>TelleviaComunicacaoException</code>, devido a classe de Comunicação não ter sido implementada. 
	 */
	public void iniciar() throws TelleviaComunicacaoException {
		// The class holds no state. Every operation fails with the same exception type, which lets
		// callers detect an unimplemented communication.
		throw new TelleviaComunicacaoException("Impossível inicializar a comunicação. Classe de Comunicação não implementada!");
	}

	/**
	 * Acusa uma <code>TelleviaComunicacaoException</code>, devido a classe de Comunicação não ter sido implementada. 
	 */
	public void fechar() throws TelleviaComunicacaoException {
		// Even fechar() throws, so code that closes unconditionally must catch the exception for
		// this class.
		throw new TelleviaComunicacaoException("Impossível fechar a comunicação. Classe de Comunicação não implementada!");
	}

	/**
	 * Acusa uma <code>TelleviaComunicacaoException</code>, devido a classe de Comunicação não ter sido implementada. 
	 */
	public boolean escreverDados(String dados) throws TelleviaComunicacaoException {
		throw new TelleviaComunicacaoException("Impossível escrever os dados. Classe de Comunicação não implementada!");
	}

	/**
	 * Acusa uma <code>TelleviaComunicacaoException</code>, devido a classe de Comunicação não ter sido implementada. 
	 */
	public boolean lerDados(char[] bufferLeitura) throws TelleviaComunicacaoException {
		throw new TelleviaComunicacaoException("Impossível ler os dados. Classe de Comunicação não implementada!");
	}

	/** 
	 * Acusa uma <code>TelleviaComunicacaoException</code>, devido a classe de Comunicação não ter sido implementada. 
	 */
	public void setParameter(String chave, String valor) throws TelleviaComunicacaoException {
		throw new TelleviaComunicacaoException("Impossível definir algum parâmetro da comunicação. Classe de Comunicação não implementada!");
	}
	
	/** 
	 * Acusa uma <code>TelleviaComunicacaoException</code>, devido a classe de Comunicação não ter sido implementada. 
	 */
	public String getParameter(String chave) throws TelleviaComunicacaoException {
		throw new TelleviaComunicacaoException("Impossível retornar algum parâmetro da comunicação. Classe de Comunicação não implementada!");
	}
	
	/** 
	 * Acusa uma <code>TelleviaComunicacaoException</code>, devido a classe de Comunicação não ter sido implementada. 
	 */
	public boolean isConnected() throws TelleviaComunicacaoException {
		// isConnected() throws instead of returning false, so it cannot be used as a connection
		// probe.
		throw new TelleviaComunicacaoException("Impossível vereficar a comunicação. Classe de Comunicação não implementada!");
	}
}
