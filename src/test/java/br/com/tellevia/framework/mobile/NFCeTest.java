/*
 * Runs the ServicoNFCeSimulado HTTP server on a free port around each test and reads
 * exemplo/nfce.xml. The XML goes through wsEnviarCupomNFCe, and its reply feeds ImprimirNF_GNE,
 * which lays out the DANFE. The MD5 sent must match the XML hashed as UTF-8, and the protocol
 * number the reply carries must appear in the DANFE.
 */
package br.com.tellevia.framework.mobile;

import static org.junit.Assert.*;

import br.com.tellevia.framework.mobile.exception.TelleviaWebServiceException;

import com.sun.net.httpserver.HttpServer;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.ServicoNFCeSimulado;

/** An NFC-e sent to the stand-in service, and its DANFE layout. */
@RunWith(RobolectricTestRunner.class)
public class NFCeTest {

	private HttpServer servico;
	private String xml;

	@Before
	public void iniciaServico() throws Exception {
		// Port 0 picks a free port. fachada reads the actual port back from getAddress to build
		// URLWSNFCE.
		servico = ServicoNFCeSimulado.iniciar(0);
		xml = new String(Files.readAllBytes(Paths.get("exemplo/nfce.xml")), StandardCharsets.UTF_8);
	}

	@After
	public void paraServico() {
		servico.stop(0);
	}

	private TelleviaMobile fachada(String trata) {
		return TelleviaMobile.inicializar("@FRAMEWORK(TRATAEXCECAO=" + trata + ";URLWSNFCE=http://127.0.0.1:"
				+ servico.getAddress().getPort() + "/)");
	}

	private static String md5(String s) throws Exception {
		// 32 uppercase hex digits, zero-padded because BigInteger drops leading zeros.
		return String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
	}

	@Test
	public void enviaOCupomEImprimeODanfeComOsValoresDoDocumento() throws Exception {
		TelleviaMobile f = fachada("TRUE");
		String[] resposta = new String[1];
		assertEquals(0, f.wsEnviarCupomNFCe(xml, "EMPRESA", "PDV01", md5(xml), "1.00", 1, resposta));
		// The reply is expected to carry a 15-digit protocol inside DocProtocolo, which is
		// captured for the DANFE check.
		Matcher m = Pattern.compile("<DocProtocolo>(\\d{15})</DocProtocolo>").matcher(resposta[0]);
		assertTrue(resposta[0], m.find());

		String danfe = f.ImprimirNF_GNE(xml, 48, resposta[0]).toString();
		String descricao = "Queijo mussarela fatiado cremoso tamanho familia embalagem economica";
		// At width 48 the 70-char description breaks after 44 chars onto its own line. The access
		// key prints in groups of four, and the tax line pads its label to 44 columns. Amounts go
		// through String.format with the default locale, so the expected text matches whatever
		// decimal separator the DANFE uses.
		for (String esperado : new String[] { "Mercado Exemplo Ltda", "CNPJ-12.345.678/0001-99",
				"001  7891   " + descricao.substring(0, 44) + "\n" + descricao.substring(44) + "\n",
				"002   7892   Pao frances", String.format("%.2f", 4.9) + "\n",
				"VALOR TOTAL R$", String.format("%.2f", 29.9) + "\n",
				"Dinheiro", String.format("%.2f", 20.0), "Cartão de Crédito", String.format("%.2f", 9.9),
				"  4326 1212 3456 7800 0199 6500 1000 0001 2310 0000 1230\n",
				String.format("%-44s%s\n", "deral 12.741/2012)", String.format("%.2f", 6.27)),
				"Número:123 Série:1 Emissão:2026/12/16 10:30:00", "Protocolo de Autorização: " + m.group(1) })
			assertTrue(esperado + "\n----\n" + danfe, danfe.contains(esperado));
		// The QR query runs from chNFe= to the end of its line and holds the 44-digit key,
		// nVersao=100 and tpAmb=2.
		assertEquals("chNFe=43261212345678000199650010000001231000001230&nVersao=100&tpAmb=2",
				danfe.substring(danfe.indexOf("chNFe="), danfe.indexOf("\n", danfe.indexOf("chNFe="))));

		// Width 40 yields an empty DANFE, and so does an XML whose Id attribute was removed.
		assertEquals("", f.ImprimirNF_GNE(xml, 40, resposta[0]).toString());
		assertEquals("", f.ImprimirNF_GNE(xml.replaceFirst(" Id=\"NFe\\d+\"", ""), 48, resposta[0]).toString());
	}

	@Test
	public void parametroEmBrancoOuMd5ErradoFalham() throws Exception {
		String[] resposta = new String[1];
		TelleviaMobile f = fachada("FALSE");
		// A blank company and an MD5 of different text each return -1, and resposta[0] stays null.
		assertEquals(-1, f.wsEnviarCupomNFCe(xml, " ", "PDV01", md5(xml), "1.00", 1, resposta));
		assertEquals(-1, f.wsEnviarCupomNFCe(xml, "EMPRESA", "PDV01", md5(xml + " "), "1.00", 1, resposta));
		assertNull(resposta[0]);
		TelleviaMobile g = fachada("TRUE");
		// With TRATAEXCECAO=TRUE the same kinds of failure throw TelleviaWebServiceException, an
		// empty PDV included.
		assertThrows(TelleviaWebServiceException.class, () -> g.wsEnviarCupomNFCe(xml, "EMPRESA", "", md5(xml), "1.00", 1, resposta));
		assertThrows(TelleviaWebServiceException.class,
				() -> g.wsEnviarCupomNFCe(xml, "EMPRESA", "PDV01", md5("outro"), "1.00", 1, resposta));
	}
}
