package br.com.tellevia.framework.mobile.exception;

/**
 * Erro no envio de um documento ao Web Service de NFC-e ou na leitura da sua resposta.
 */
public class TelleviaWebServiceException extends TelleviaException {

	private static final long serialVersionUID = 1L;

	public TelleviaWebServiceException(String mensagem) {
		super(mensagem);
	}
}
