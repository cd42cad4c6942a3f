package br.com.tellevia.framework.mobile.exception;

/**
 * Erro retornado pela impressora fiscal (ECF). Carrega o código de erro do status da impressora,
 * ou -1 quando a resposta não pôde ser lida.
 */
public class TelleviaECFException extends TelleviaException {

	private static final long serialVersionUID = 1L;

	/** Código de erro retornado pela impressora */
	private final int codigoErro;

	public TelleviaECFException(int codigoErro, String mensagem) {
		super(mensagem);
		this.codigoErro = codigoErro;
	}

	/**
	 * @return Código de erro retornado pela impressora, ou -1 quando a resposta não pôde ser lida.
	 */
	public int getCodigoErro() {
		return this.codigoErro;
	}
}
