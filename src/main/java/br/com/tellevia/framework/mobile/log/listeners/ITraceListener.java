package br.com.tellevia.framework.mobile.log.listeners;

import java.util.Date;

/**
 * Ouvinte das mensagens do TelleviaLogger. Para cada mensagem, check decide se ela é aceita e,
 * em caso positivo, traceOcurred a recebe.
 */
public interface ITraceListener {

	/**
	 * @param level Nível do log (TelleviaLoggerConst.LVL_*, podendo ser combinados).
	 * @param origem Origem da mensagem.
	 * @return <code>true</code> se a mensagem deve ser entregue a este ouvinte.
	 */
	boolean check(int level, String origem);

	/**
	 * Recebe uma mensagem aceita por {@link #check(int, String)}.
	 */
	void traceOcurred(int level, String origem, String logMessage, Date timestamp);
}
