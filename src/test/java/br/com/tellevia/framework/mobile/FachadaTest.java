/*
 * Checks how facades are built from configuration strings and how communications are built
 * straight from key maps through AComunicacao.getComunicacao. Covers block order, defaults, NOME
 * rewriting, rejected keys, and COMUNICACAO_PADRAO, which refuses every call. No link is opened,
 * so the host and ports only need to parse.
 */
package br.com.tellevia.framework.mobile;

import static org.junit.Assert.*;

import br.com.tellevia.framework.mobile.comunicacao.AComunicacao;
import br.com.tellevia.framework.mobile.comunicacao.impl.BluetoothTellevia;
import br.com.tellevia.framework.mobile.comunicacao.impl.SocketTellevia;
import br.com.tellevia.framework.mobile.exception.TelleviaComunicacaoException;

import android.bluetooth.BluetoothAdapter;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Facades made from configuration strings, communications made directly. */
@RunWith(RobolectricTestRunner.class)
public class FachadaTest {

	@Test
	public void fachadaComFrameworkAntesOuDepoisDaComunicacao() {
		// Both block orders must give the same settings.
		for (String conf : new String[] { "@FRAMEWORK(TRATAEXCECAO=TRUE;LOGMEMORIA=0)@SOCKET(HOST=127.0.0.1;PORT=9100;TIMEOUT=500)",
				"@SOCKET(HOST=127.0.0.1;PORT=9100;TIMEOUT=500)@FRAMEWORK(TRATAEXCECAO=TRUE;LOGMEMORIA=0)" }) {
			TelleviaMobile f = TelleviaMobile.inicializar(conf);
			assertNotNull(conf, f);
			assertEquals("TRUE", f.retornarParametroFramework("TRATAEXCECAO"));
			// FECHARCOMUNICACAO reads FALSE even though neither string sets it.
			assertEquals("FALSE", f.retornarParametroFramework("FECHARCOMUNICACAO"));
			assertEquals("127.0.0.1", f.retornarParametroComunicacao("HOST"));
			assertEquals("9100", f.retornarParametroComunicacao("PORT"));
			assertEquals("500", f.retornarParametroComunicacao("TIMEOUT"));
			// Building a facade does not connect. Status stays -1 until iniciarComunicacao.
			assertEquals(-1, f.retornarStatusConexao());
		}
		assertEquals("01.01.01", TelleviaMobile.retornaVersao());
	}

	@Test
	public void configuracaoMalFormadaDaNuloOuExcecao() {
		// %s takes the TRATAEXCECAO value. The faults are: no '@', no ')', an unknown key, an
		// unclosed second block, a non-numeric PORT, and the unknown block type SERIAL.
		String[] erradas = { "FRAMEWORK(TRATAEXCECAO=%s)", "@FRAMEWORK(TRATAEXCECAO=%s",
				"@FRAMEWORK(TRATAEXCECAO=%s;NAOEXISTE=1)", "@FRAMEWORK(TRATAEXCECAO=%s)@SOCKET(HOST=127.0.0.1",
				"@FRAMEWORK(TRATAEXCECAO=%s)@SOCKET(HOST=127.0.0.1;PORT=x)", "@FRAMEWORK(TRATAEXCECAO=%s)@SERIAL(PORTA=1)" };
		for (String conf : erradas) {
			// With FALSE the failure gives a null facade, and with TRUE it throws. TRATAEXCECAO is
			// therefore honoured even when a later block fails.
			assertNull(conf, TelleviaMobile.inicializar(String.format(conf, "FALSE")));
			assertThrows(conf, TelleviaComunicacaoException.class,
					() -> TelleviaMobile.inicializar(String.format(conf, "TRUE")));
		}
	}

	private static Map<String, String> chaves(String... kv) {
		Map<String, String> mp = new HashMap<String, String>();
		// Arguments are taken as key/value pairs.
		for (int i = 0; i < kv.length; i += 2)
			mp.put(kv[i], kv[i + 1]);
		return mp;
	}

	@Test
	public void comunicacaoSocketEBluetoothFeitasDiretamente() {
		AComunicacao socket = AComunicacao.getComunicacao(
				chaves("TIPO", "SOCKET", "NOME", "##7", "HOST", "127.0.0.1", "PORT", "9100"));
		assertTrue(socket instanceof SocketTellevia);
		// NOME "##7" is expected to come back as "SOCKET_7", the type and an underscore replacing
		// "##".
		assertEquals("SOCKET_7", socket.getParameter("NOME"));
		// TIMEOUT was not given and reads 6000.
		assertEquals("6000", socket.getParameter("TIMEOUT"));
		socket.setParameter("PORT", "9200");
		assertEquals("9200", socket.getParameter("PORT"));
		assertFalse(socket.isConnected());
		// Port 0 is refused. ADDRESS is not a socket key, so reading it throws.
		assertThrows(TelleviaComunicacaoException.class, () -> socket.setParameter("PORT", "0"));
		assertThrows(TelleviaComunicacaoException.class, () -> socket.getParameter("ADDRESS"));

		BluetoothAdapter.getDefaultAdapter().enable();
		AComunicacao bt = AComunicacao.getComunicacao(
				chaves("TIPO", "BLUETOOTH", "NOME", "##8", "ADDRESS", "00:11:22:33:44:55", "TIMEOUT", "5", "ATTEMPTS", "3"));
		assertTrue(bt instanceof BluetoothTellevia);
		assertEquals("BLUETOOTH_8", bt.getParameter("NOME"));
		assertEquals("00:11:22:33:44:55", bt.getParameter("ADDRESS"));
		assertEquals("3", bt.getParameter("ATTEMPTS"));
		assertFalse(bt.isConnected());
	}

	@Test
	public void comunicacaoRecusadaSemTipoNomeOuComChaveDesconhecida() {
		// Refused in turn: an unknown TIPO, a missing NOME, a missing TIPO, an unknown key COR, a
		// socket without PORT, and Bluetooth without ADDRESS or NAME.
		for (Map<String, String> mp : new Map[] { chaves("TIPO", "SERIAL", "NOME", "C"), chaves("TIPO", "SOCKET"),
				chaves("NOME", "C"), chaves("TIPO", "SOCKET", "NOME", "C", "HOST", "h", "PORT", "1", "COR", "azul"),
				chaves("TIPO", "SOCKET", "NOME", "C", "HOST", "h"), chaves("TIPO", "BLUETOOTH", "NOME", "C", "TIMEOUT", "5") })
			assertThrows(mp.toString(), TelleviaComunicacaoException.class, () -> AComunicacao.getComunicacao(mp));
	}

	@Test
	public void comunicacaoPadraoRecusaTodaChamada() {
		AComunicacao c = AComunicacao.COMUNICACAO_PADRAO;
		// Every listed call throws, isConnected included.
		for (ThrowingRunnable r : new ThrowingRunnable[] { c::iniciar, c::fechar, () -> c.escreverDados("x"),
				() -> c.lerDados(new char[1]), () -> c.setParameter("HOST", "h"), () -> c.getParameter("HOST"), c::isConnected })
			assertThrows(TelleviaComunicacaoException.class, r);
		TelleviaMobile f = TelleviaMobile.inicializar("@FRAMEWORK(TRATAEXCECAO=FALSE)");
		// A facade with no communication block returns -1 for start and send when TRATAEXCECAO is
		// FALSE.
		assertEquals(-1, f.iniciarComunicacao());
		assertEquals(-1, f.enviarComando("x"));
	}
}
