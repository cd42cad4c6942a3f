/*
 * Process-wide trace hub: getReference lazily creates one shared instance, and listeners are added
 * and removed under the objSync lock. When the logger is active, each log call starts a thread
 * that offers the message to every listener whose check accepts the level and origin, then writes
 * it to Android's Log. Because each message gets its own thread, messages may reach listeners out
 * of order.
 */
package br.com.tellevia.framework.mobile.log;

import android.util.Log;

import br.com.tellevia.framework.mobile.log.listeners.ITraceListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TelleviaLogger {

	private static TelleviaLogger logger;
	private static final Object objSync = new Object();
	private boolean isActive = false;
	private List<ITraceListener> traceListeners;

	private TelleviaLogger() {

		traceListeners = new ArrayList<ITraceListener>();
	}

	/**
	 * Synchronized on the class so two first callers cannot each create an instance.
	 */
	public static synchronized TelleviaLogger getReference() {

		if (logger == null) {
			logger = new TelleviaLogger();
		}

		return logger;
	}

	/**
	 * Define se o logger irá logar as informações
	 * 
	 * @param isActive
	 *            - booleana para definicao do estado do logger
	 */
	public void setActive(boolean isActive) {

		this.isActive = isActive;
	}

	public void addTraceListener(ITraceListener traceListener) {

		synchronized (objSync) {
			traceListeners.add(traceListener);
		}
	}

	public boolean removeTraceListener(ITraceListener traceListener) {

		synchronized (objSync) {
			// Returns false for an unregistered listener; if one was added twice, only its first
			// occurrence is removed.
			return traceListeners.contains(traceListener) ? traceListeners
					.remove(traceListener) : false;
		}
	}

	public void removeAllTraceListeners() {

		synchronized (objSync) {
			traceListeners.clear();
		}
	}

	public List<ITraceListener> getTraceListeners() {

		synchronized (objSync) {
			return traceListeners;
		}

	}

	public void log(int level, String origem, String logMessage) {

		if (isActive) {
			// Delivery happens off the caller's thread, so the caller does not wait on listeners;
			// the timestamp is taken when the thread runs, not here.
			new Thread(new LoggerDispatcherTrace(level, origem, logMessage))
					.start();
		}
	}

	private void doTrace(int level, String origem, String logMessage,
			Date timestamp) {

		// Holding objSync for the whole loop makes add and remove calls wait until delivery
		// finishes, so the list does not change mid-iteration.
		synchronized (objSync) {
			if (!traceListeners.isEmpty())
				for (ITraceListener listener : traceListeners) {
					if (listener.check(level, origem)) {
						listener.traceOcurred(level, origem, logMessage,
								timestamp);
					}
				}
		}
	}

	private final class LoggerDispatcherTrace implements Runnable {

		private int level;
		private String origem;
		String logMessage;

		LoggerDispatcherTrace(int level, String origem, String logMessage) {

			this.level = level;
			this.origem = origem;
			this.logMessage = logMessage;
		}

		@Override
		public void run() {

			doTrace(level, origem, logMessage, Calendar.getInstance()
					.getTime());

			logAndroid();
		}

		private void logAndroid() {

			// Matches exact values only, so combined flags such as LVL_DEBUG | LVL_ENTRADA (257)
			// go to Log.i.
			switch (level) {

			case TelleviaLoggerConst.LVL_ERRO:
				Log.e(origem, logMessage);
				break;

			case TelleviaLoggerConst.LVL_DEBUG:
				Log.d(origem, logMessage);
				break;

			default:
				Log.i(origem, logMessage);
				break;
			}

		}
	}
}
