package br.com.tellevia.framework.mobile.log;

/**
 * Shared origin tags and trace levels; the levels are separate powers of two (1, 16, 256, 4096,
 * 65536), so callers can OR them, as in LVL_DEBUG | LVL_ENTRADA.
 */
public interface TelleviaLoggerConst {

	public static final String SOCKET = "SOCKET";
	public static final String BLUETOOTH = "BLUETOOTH";
	public static final String COMUNICACAO = "COMUNICACAO";
	public static final String SCANNER = "SCANNER";
	public static final String FRAMEWORK = "FRAMEWORK";
	
	public static final int LVL_ENTRADA = 1;
	public static final int LVL_SAIDA = 16;
	
	public static final int LVL_DEBUG = 256;
	public static final int LVL_API = 4096;
	
	public static final int LVL_ERRO = 65536;
	
}
