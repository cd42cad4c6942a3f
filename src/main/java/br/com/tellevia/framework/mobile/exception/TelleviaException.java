package br.com.tellevia.framework.mobile.exception;

/**
 * Exceção base do framework. Não verificada: os métodos da fachada que a lançam podem ser chamados
 * sem try/catch, e com TRATAEXCECAO=FALSE devolvem -1 em vez de lançá-la.
 */
public class TelleviaException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public TelleviaException(String mensagem) {
		super(mensagem);
	}
}
