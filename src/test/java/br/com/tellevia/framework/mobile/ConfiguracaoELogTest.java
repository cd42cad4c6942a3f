/*
 * Covers the facade's runtime settings and its logging. confParametros changes framework and
 * communication keys, even on a facade whose link is already open, and retornarParametro* reads
 * them back, while ParTcp peers answer on the printer's side. The log tests share the
 * TelleviaLogger singleton and treat delivery as asynchronous, so helpers poll with short sleeps.
 * Each facade's memory log collects lines whose origin is that facade's name, so a unique name
 * keeps runs apart.
 */
package br.com.tellevia.framework.mobile;

import static org.junit.Assert.*;

import br.com.tellevia.framework.mobile.exception.TelleviaComunicacaoException;
import br.com.tellevia.framework.mobile.exception.TelleviaException;
import br.com.tellevia.framework.mobile.log.TelleviaLogger;
import br.com.tellevia.framework.mobile.log.TelleviaLoggerConst;
import br.com.tellevia.framework.mobile.log.listeners.ITraceListener;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Settings on a live facade, reading them back, the memory log and trace listeners. */
@RunWith(RobolectricTestRunner.class)
public class ConfiguracaoELogTest {

	@Test
	public void confParametrosMudaFrameworkEComunicacaoNoLinkVivo() throws Exception {
		// p1 accepts but never replies. p2 answers "OK" and counts its connections.
		try (ParTcp p1 = new ParTcp(); ParTcp p2 = new ParTcp("OK")) {
			TelleviaMobile f = TelleviaMobile.inicializar("@FRAMEWORK(TRATAEXCECAO=FALSE)@SOCKET(HOST=127.0.0.1;PORT=" + p1.porta() + ")");
			assertEquals(0, f.iniciarComunicacao());
			// Blocks may come in either order. Moving PORT on the live link leaves status at 0,
			// and the next command reaches p2 over exactly one connection.
			assertEquals(0, f.confParametros("@SOCKET(PORT=" + p2.porta() + ";TIMEOUT=900)@FRAMEWORK(FECHARCOMUNICACAO=FALSE)"));
			assertEquals("" + p2.porta(), f.retornarParametroComunicacao("PORT"));
			assertEquals("900", f.retornarParametroComunicacao("TIMEOUT"));
			assertEquals(0, f.retornarStatusConexao());
			char[] retorno = new char[2];
			assertEquals(0, f.enviarResponderComando("X", retorno));
			assertEquals(1, p2.conexoes);

			// Each input returns -1 while TRATAEXCECAO is FALSE: a missing '@', a missing ')', an
			// unknown socket key, and an unknown framework key.
			for (String errada : new String[] { "FRAMEWORK(LOGMEMORIA=0)", "@SOCKET(PORT=1", "@SOCKET(COR=azul)", "@FRAMEWORK(NADA=1)" })
				assertEquals(errada, -1, f.confParametros(errada));
			assertEquals(0, f.confParametros("@FRAMEWORK(TRATAEXCECAO=TRUE)"));
			assertEquals("TRUE", f.retornarParametroFramework("TRATAEXCECAO"));
			// After TRATAEXCECAO becomes TRUE, the same malformed block throws instead.
			assertThrows(TelleviaComunicacaoException.class, () -> f.confParametros("@SOCKET(PORT=1"));
		}
	}

	@Test
	public void fachadaSemComunicacaoGanhaAQueOBlocoDescreve() throws Exception {
		try (ParTcp par = new ParTcp("OK")) {
			TelleviaMobile f = TelleviaMobile.inicializar("@FRAMEWORK(TRATAEXCECAO=FALSE)");
			// The facade starts with no communication block. The test expects status 0 right after
			// this call, so the link the block describes is already open.
			assertEquals(0, f.confParametros("@SOCKET(HOST=127.0.0.1;PORT=" + par.porta() + ")"));
			assertEquals(0, f.retornarStatusConexao());
			char[] retorno = new char[2];
			assertEquals(0, f.enviarResponderComando("X", retorno));
			assertEquals("OK", new String(retorno));
		}
	}

	@Test
	public void retornaParametrosNaOrdemPedida() {
		TelleviaMobile f = TelleviaMobile.inicializar("@FRAMEWORK(TRATAEXCECAO=FALSE;LOGMEMORIA=0)@SOCKET(HOST=127.0.0.1;PORT=9100)");
		String[] valores = new String[4];
		// Values fill the array in the order the names are asked, across both blocks.
		assertEquals(0, f.retornarParametros("@FRAMEWORK(TRATAEXCECAO,LOGMEMORIA)@SOCKET(PORT,HOST)", valores));
		assertEquals(Arrays.asList("FALSE", "0", "9100", "127.0.0.1"), Arrays.asList(valores));
		assertEquals(-1, f.retornarParametros("@FRAMEWORK(NADA)", valores));
		// ADDRESS is a Bluetooth key, so asking for it on a socket link fails like an unknown
		// name.
		assertEquals(-1, f.retornarParametros("@SOCKET(ADDRESS)", valores));
		assertEquals(-1, f.retornarParametros("FRAMEWORK(LOGMEMORIA)", valores));
		// The single-key getters give null for an unknown name rather than -1.
		assertNull(f.retornarParametroFramework("NADA"));
		assertNull(f.retornarParametroComunicacao("NADA"));
		f.confParametros("@FRAMEWORK(TRATAEXCECAO=TRUE)");
		assertThrows(TelleviaException.class, () -> f.retornarParametros("@FRAMEWORK(NADA)", valores));
	}

	/** Logs one line as the facade's origin and waits until the memory log holds it as its newest. */
	private static void loga(TelleviaMobile f, String nome, String linha) throws InterruptedException {
		// The origin is the facade's name, so the line lands in that facade's memory log.
		TelleviaLogger.getReference().log(TelleviaLoggerConst.LVL_ENTRADA, nome, linha);
		// Polls for up to 100 × 20 ms = 2 s. The newest line is the last one in the list.
		for (int i = 0; i < 100; i++) {
			List<String> l = log(f, 20);
			if (!l.isEmpty() && l.get(l.size() - 1).equals(linha))
				return;
			Thread.sleep(20);
		}
		fail("linha não chegou: " + linha);
	}

	/** The memory log's lines, oldest first, each cut to its message. */
	private static List<String> log(TelleviaMobile f, int tamanho) {
		String[] logs = new String[tamanho];
		try {
			// mostrarLog throws when the log is empty or the array is shorter than LOGMEMORIA.
			// Swallowing the exception lets an empty log read as an empty list.
			f.mostrarLog(logs);
		} catch (TelleviaException vazio) {
		}
		List<String> l = new CopyOnWriteArrayList<String>();
		for (String s : logs)
			if (s != null)
				l.add(s.substring(s.indexOf("] - ") + 4));
		return l;
	}

	@Test
	public void logEmMemoriaGuardaAsUltimasLinhasERedimensiona() throws Exception {
		// The nanoTime suffix keeps this log's origin apart from lines left by other tests in the
		// shared logger.
		String nome = "LOG_" + System.nanoTime();
		TelleviaMobile f = TelleviaMobile.inicializar(nome, "@FRAMEWORK(LOGMEMORIA=5)");
		// The facade's own two lines come first.
		for (int i = 0; i < 100 && log(f, 5).size() < 2; i++)
			Thread.sleep(20);
		for (int i = 1; i <= 8; i++)
			loga(f, nome, "L" + i);
		// With LOGMEMORIA=5, two facade lines and L1 to L8, the test expects L5 to L8.
		assertEquals(Arrays.asList("L5", "L6", "L7", "L8"), log(f, 5));
		// An array of 4 is shorter than LOGMEMORIA=5, so it is refused.
		assertThrows(TelleviaException.class, () -> f.mostrarLog(new String[4]));

		f.confParametros("@FRAMEWORK(LOGMEMORIA=10)");
		// Growing the log keeps the lines it holds.
		assertEquals(Arrays.asList("L5", "L6", "L7", "L8"), log(f, 10));
		loga(f, nome, "L9");
		assertEquals(Arrays.asList("L5", "L6", "L7", "L8", "L9"), log(f, 10));
		f.confParametros("@FRAMEWORK(LOGMEMORIA=3)");
		// Shrinking the log keeps only its newest lines, L8 and L9 here.
		assertEquals(Arrays.asList("L8", "L9"), log(f, 3));

		assertEquals(0, f.resetarLog());
		assertThrows(TelleviaException.class, () -> f.mostrarLog(new String[3]));
		// LOGMEMORIA=0 turns the memory log off, so "depois" never shows up even after the 200 ms
		// wait.
		f.confParametros("@FRAMEWORK(LOGMEMORIA=0)");
		TelleviaLogger.getReference().log(TelleviaLoggerConst.LVL_ENTRADA, nome, "depois");
		Thread.sleep(200);
		assertTrue(log(f, 3).isEmpty());
	}

	@Test
	public void ouvinteRecebeSoOQueAceitaEnquantoRegistrado() throws Exception {
		List<String> recebidas = new CopyOnWriteArrayList<String>();
		ITraceListener ouvinte = new ITraceListener() {
			public boolean check(int level, String origem) {
				// Admits only origin OUVIDO at level 256, the value the test expects LVL_DEBUG to
				// carry.
				return origem.equals("OUVIDO") && level == 256;
			}

			public void traceOcurred(int level, String origem, String logMessage, Date timestamp) {
				recebidas.add(logMessage);
			}
		};
		TelleviaLogger logger = TelleviaLogger.getReference();
		// The logger is activated before the listener is added and any message is logged.
		logger.setActive(true);
		logger.addTraceListener(ouvinte);
		logger.log(TelleviaLoggerConst.LVL_DEBUG, "OUVIDO", "aceita");
		logger.log(TelleviaLoggerConst.LVL_DEBUG, "OUTRO", "origem recusada");
		logger.log(TelleviaLoggerConst.LVL_ENTRADA, "OUVIDO", "nivel recusado");
		for (int i = 0; i < 100 && recebidas.isEmpty(); i++)
			Thread.sleep(20);
		// Removal reports true for a registered listener and false once it is gone.
		assertTrue(logger.removeTraceListener(ouvinte));
		assertFalse(logger.removeTraceListener(ouvinte));
		logger.log(TelleviaLoggerConst.LVL_DEBUG, "OUVIDO", "removido");
		logger.addTraceListener(ouvinte);
		logger.removeAllTraceListeners();
		logger.log(TelleviaLoggerConst.LVL_DEBUG, "OUVIDO", "todos removidos");
		// The wait gives any late delivery of the last two messages time to show, so the final
		// check is meaningful.
		Thread.sleep(300);
		assertEquals(Arrays.asList("aceita"), recebidas);
	}
}
