package br.com.tellevia.framework.mobile;

import static org.junit.Assert.*;

import br.com.tellevia.framework.mobile.exception.TelleviaComunicacaoException;
import br.com.tellevia.framework.mobile.exception.TelleviaECFException;
import br.com.tellevia.framework.mobile.exception.TelleviaException;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.ImpressoraSimulada;

/** Printer commands over TCP, against the stand-in printer and the test's own peer. */
@RunWith(RobolectricTestRunner.class)
public class ImpressoraTcpTest {

	private static TelleviaMobile fachada(String framework, int porta) {
		return TelleviaMobile.inicializar("@FRAMEWORK(" + framework + ")@SOCKET(HOST=127.0.0.1;PORT=" + porta + ";TIMEOUT=800)");
	}

	@Test
	public void comandoFiscalNaImpressoraSimulada() throws Exception {
		try (ServerSocket servidor = ImpressoraSimulada.abrir(0)) {
			new Thread(() -> ImpressoraSimulada.atenderSempre(servidor)).start();
			TelleviaMobile f = fachada("TRATAEXCECAO=TRUE", servidor.getLocalPort());
			assertEquals(0, f.iniciarComunicacao());
			char[] retorno = new char[20];
			assertEquals(0, f.enviarComando_FS_F("200ABC", retorno));
			assertEquals("200:0000000", new String(retorno).trim());
			// A frame whose checksum is wrong gets an error status.
			String frame = (char) 28 + "C" + (char) 201 + "X";
			assertEquals(0, f.enviarResponderComando(frame + "\u0000\u0000\u0000", retorno));
			assertEquals("201:0002000", new String(retorno).trim());
			assertEquals(0, f.enviarResponderComando(frame + f.checkSum(frame), retorno));
			assertEquals("201:0000000", new String(retorno).trim());
			assertEquals(0, f.fecharComunicacao());
		}
	}

	@Test
	public void enviaLeEFechaOLink() throws Exception {
		try (ParTcp par = new ParTcp("OK", "RESPOSTA LONGA")) {
			TelleviaMobile f = fachada("TRATAEXCECAO=FALSE", par.porta());
			assertEquals(-1, f.retornarStatusConexao());
			assertEquals(0, f.iniciarComunicacao());
			assertEquals(0, f.retornarStatusConexao());
			char[] retorno = new char[5];
			assertEquals(0, f.enviarResponderComando("PING", retorno));
			assertEquals("OK   ", new String(retorno));
			assertEquals(0, f.enviarComando("DADOS"));
			assertEquals("PINGDADOS", par.recebido(9));
			// The reply is longer than the buffer.
			assertEquals(-1, f.respostaComando(retorno));
			assertEquals(-1, f.retornarStatusConexao());
			assertEquals(0, f.iniciarComunicacao());
			assertEquals(0, f.fecharComunicacao());
			assertEquals(-1, f.retornarStatusConexao());
		}
	}

	@Test
	public void leituraSemRespostaEsgotaOTempo() throws Exception {
		try (ParTcp par = new ParTcp()) {
			TelleviaMobile f = fachada("TRATAEXCECAO=FALSE", par.porta());
			f.iniciarComunicacao();
			assertEquals(-1, f.enviarResponderComando("PING", new char[5]));
			TelleviaMobile g = fachada("TRATAEXCECAO=TRUE", par.porta());
			g.iniciarComunicacao();
			assertThrows(TelleviaComunicacaoException.class, () -> g.respostaComando(new char[5]));
		}
	}

	@Test
	public void fecharComunicacaoAbreEFechaACadaComando() throws Exception {
		try (ParTcp par = new ParTcp("A", "B")) {
			TelleviaMobile f = fachada("TRATAEXCECAO=TRUE;FECHARCOMUNICACAO=TRUE", par.porta());
			char[] retorno = new char[1];
			assertEquals(0, f.enviarResponderComando("1", retorno));
			assertEquals(-1, f.retornarStatusConexao());
			assertEquals(0, f.enviarResponderComando("2", retorno));
			assertEquals("B", new String(retorno));
			assertEquals(2, par.conexoes);
		}
	}

	@Test
	public void checkSumEOXorDosCaracteresEMarcaOsValoresReservados() {
		TelleviaMobile f = TelleviaMobile.inicializar("@FRAMEWORK(TRATAEXCECAO=FALSE)");
		assertEquals("\u0003\u0000\u0000", f.checkSum("AB"));
		assertEquals("\u001b\r\u0000", f.checkSum("\u001b"));
		assertEquals("\u0000\r\u0000", f.checkSum("AA"));
		assertEquals("\u00c8\u0000\u0000", f.checkSum("\u01c8"));
	}

	@Test
	public void framesFiscaisChegamExatosComSeuStatus() throws Exception {
		try (ParTcp par = new ParTcp(":0000000", ":0000000", ":0002000", "SEM STATUS")) {
			TelleviaMobile f = fachada("TRATAEXCECAO=FALSE", par.porta());
			f.iniciarComunicacao();
			char[] retorno = new char[20];
			String esperado = "";
			String[] tipos = { "F", "R", "C" };
			for (int i = 0; i < 3; i++) {
				String frame = (char) 28 + tipos[i] + (char) (200 + i) + "P" + i;
				esperado += frame + f.checkSum(frame);
			}
			assertEquals(0, f.enviarComando_FS_F("200P0", retorno));
			assertEquals(0, f.enviarComando_FS_R("201P1", retorno));
			assertEquals(-1, f.enviarComando_FS_C("202P2", retorno));
			assertEquals(esperado, par.recebido(esperado.length()));
			f.fecharComunicacao();

			// A reply without ':' is an ECF error with code -1.
			TelleviaMobile g = fachada("TRATAEXCECAO=TRUE", par.porta());
			g.iniciarComunicacao();
			TelleviaECFException e = assertThrows(TelleviaECFException.class, () -> g.enviarComando_FS_F("200", retorno));
			assertEquals(-1, e.getCodigoErro());
		}
	}

	@Test
	public void erroDaImpressoraLevaSeuCodigo() throws Exception {
		try (ParTcp par = new ParTcp(":0012300")) {
			TelleviaMobile f = fachada("TRATAEXCECAO=TRUE", par.porta());
			f.iniciarComunicacao();
			TelleviaECFException e = assertThrows(TelleviaECFException.class, () -> f.enviarComando_FS_C("200", new char[20]));
			assertEquals(123, e.getCodigoErro());
		}
	}

	@Test
	public void statusQuatroAguardaACompactacao() throws Exception {
		try (ParTcp par = new ParTcp(":0000004", "STATUS ", "STATUS" + (char) 38)) {
			TelleviaMobile f = fachada("TRATAEXCECAO=TRUE", par.porta());
			f.iniciarComunicacao();
			assertEquals(0, f.enviarComando_FS_F("200", new char[20]));
			String poll = "" + (char) 29 + (char) 6;
			assertTrue(par.recebido(0).endsWith(poll + poll));
		}
	}

	@Test
	public void codigosDeBarrasEnviamOComandoExato() throws Exception {
		try (ParTcp par = new ParTcp()) {
			TelleviaMobile f = fachada("TRATAEXCECAO=TRUE", par.porta());
			f.iniciarComunicacao();
			assertEquals(0, f.ImprimeCodBarras("EAN13", "789123456789", "", "H|3|60|S"));
			assertEquals(0, f.ImprimeCodBarras("QRCODE", "abc", "", "4|M"));
			assertEquals(0, f.ImprimeCodBarras("PDF417", "abc", "", "2|4|5"));
			String esperado = "\u001bb\u0001\u0003\u003c\u0001789123456789\u0000"
					+ "\u001b\u0081\u0005\u0000\u0004Mabc"
					+ "\u001b\u0080\u0009\u0000\u0005\u0000\u0004\u0000\u0002\u0000abc";
			assertEquals(esperado, par.recebido(esperado.length()));
		}
	}

	@Test
	public void codigoDeBarrasComDadoOuConfiguracaoErradaERecusado() {
		TelleviaMobile f = TelleviaMobile.inicializar("@FRAMEWORK(TRATAEXCECAO=FALSE)");
		String[][] errados = { { "EAN13", "78912345678A", "H|3|60|S" }, { "EAN99", "123", "H|3|60|S" },
				{ "EAN13", "789123456789", "H|3|60" }, { "EAN13", "789123456789", "H|9|60|S" },
				{ "EAN13", "789123456789", "X|3|60|S" }, { "QRCODE", "abc", "9|M" }, { "QRCODE", "abc", "4|Z" },
				{ "PDF417", "abc", "2|4" }, { "PDF417", "abc", "5|4|5" }, { "I20F5", "123", "H|3|60|S" } };
		for (String[] e : errados)
			assertThrows(String.join(",", e), TelleviaException.class, () -> f.ImprimeCodBarras(e[0], e[1], "", e[2]));
	}
}
