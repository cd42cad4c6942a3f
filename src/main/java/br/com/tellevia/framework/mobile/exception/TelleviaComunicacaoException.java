package br.com.tellevia.framework.mobile.exception;

/**
 * Erro na criação, configuração ou uso de uma Comunicação (Socket, Bluetooth) ou na formatação dos
 * identificadores de configuração.
 */
public class TelleviaComunicacaoException extends TelleviaException {

	private static final long serialVersionUID = 1L;

	public TelleviaComunicacaoException(String mensagem) {
		super(mensagem);
	}
}
