/*
 * Stand-in NFC-e web service for the project's runs and tests: the real service can't be reached
 * here. Written from what TelleviaMobile.wsEnviarCupomNFCe sends and reads, on the JDK's HTTP server.
 * It takes the SOAP 1.1 request Execute > Recepcaows > InvoiCy (Cabecalho EmpPK, EmpCK, EmpCO and
 * Dados > DadosItem > Documento), checks that EmpCK is the MD5 (hex) of the Documento and that the
 * Documento is an NFC-e (it holds infNFe), and answers ExecuteResponse > Resposta > Retorno >
 * RetornoItem with Codigo and Descricao. On acceptance RetornoItem also holds Documento: an XML
 * fragment whose first element has, as its sixth child, the authorization protocol issued here (a
 * new one per document) and, as its seventh, the QR-code text built from the access key.
 * Start: java stubs/nfce/ServicoNFCeSimulado.java <porta>   (URLWSNFCE=http://127.0.0.1:<porta>/)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ServicoNFCeSimulado {

	private static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";

	/** Sequence of the protocols issued by this service */
	private static final AtomicLong protocolos = new AtomicLong();

	public static void main(String[] args) throws IOException {
		HttpServer servidor = iniciar(Integer.parseInt(args[0]));
		System.out.println("Serviço NFC-e simulado em http://127.0.0.1:" + servidor.getAddress().getPort() + "/");
	}

	/** Starts the service on loopback; 0 takes a free port. */
	public static HttpServer iniciar(int porta) throws IOException {
		HttpServer servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), porta), 0);
		servidor.createContext("/", ServicoNFCeSimulado::atender);
		servidor.start();
		return servidor;
	}

	private static void atender(HttpExchange troca) throws IOException {
		int status = 200;
		String resposta;
		try {
			if (!troca.getRequestMethod().equals("POST"))
				throw new IllegalArgumentException("Use POST.");
			resposta = executar(parse(troca.getRequestBody().readAllBytes()));
		} catch (Exception e) {
			status = 500;
			resposta = envelope(falha(e.getMessage()));
		}
		byte[] corpo = resposta.getBytes(StandardCharsets.UTF_8);
		troca.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		troca.sendResponseHeaders(status, corpo.length);
		try (OutputStream out = troca.getResponseBody()) {
			out.write(corpo);
		}
	}

	private static String executar(Document req) throws Exception {
		String empPK = texto(req.getDocumentElement(), "EmpPK");
		String empCK = texto(req.getDocumentElement(), "EmpCK");
		String empCO = texto(req.getDocumentElement(), "EmpCO");
		String documento = texto(req.getDocumentElement(), "Documento");
		if (empPK.isBlank() || empCO.isBlank())
			return envelope(retorno("401", "EmpPK e EmpCO são obrigatórios.", null));
		String md5 = String.format("%032x", new BigInteger(1,
				MessageDigest.getInstance("MD5").digest(documento.getBytes(StandardCharsets.UTF_8))));
		if (!md5.equalsIgnoreCase(empCK.trim()))
			return envelope(retorno("402", "EmpCK não confere com o MD5 do Documento.", null));
		Element infNFe;
		try {
			infNFe = (Element) parse(documento.getBytes(StandardCharsets.UTF_8)).getElementsByTagNameNS("*", "infNFe").item(0);
		} catch (Exception e) {
			infNFe = null;
		}
		if (infNFe == null)
			return envelope(retorno("403", "Documento não é uma NFC-e (sem infNFe).", null));
		String chave = infNFe.getAttribute("Id").replaceAll("\\D", "");
		if (chave.length() != 44)
			return envelope(retorno("404", "Chave de acesso (Id de infNFe) inválida.", null));
		String cUF = texto(infNFe, "cUF");
		String dhEmi = texto(infNFe, "dhEmi");
		String protocolo = String.format("%2s%2s%011d", cUF, dhEmi.length() >= 4 ? dhEmi.substring(2, 4) : "00",
				protocolos.incrementAndGet()).replace(' ', '0');
		String[][] campos = { { "DocModelo", texto(infNFe, "mod") }, { "DocNumero", texto(infNFe, "nNF") },
				{ "DocSerie", texto(infNFe, "serie") }, { "DocChaAcesso", chave }, { "DocSitCodigo", "100" },
				{ "DocProtocolo", protocolo },
				{ "DocQrCode", "chNFe=" + chave + "&nVersao=100&tpAmb=" + texto(infNFe, "tpAmb") } };
		Document doc = novo();
		Element raiz = (Element) doc.appendChild(doc.createElement("Documento"));
		for (String[] c : campos)
			raiz.appendChild(doc.createElement(c[0])).setTextContent(c[1]);
		System.out.println("NFC-e " + chave + " autorizada, protocolo " + protocolo);
		return envelope(retorno("100", "Autorizado o uso da NFC-e.", escrever(doc, true)));
	}

	/** @return The text of the first element with this local name, or "". */
	private static String texto(Element el, String nome) {
		NodeList nl = el.getElementsByTagNameNS("*", nome);
		return nl.getLength() == 0 ? "" : nl.item(0).getTextContent();
	}

	private static Document parse(byte[] xml) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
	}

	private static Document novo() {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String escrever(Document doc, boolean semDeclaracao) {
		try {
			StringWriter sw = new StringWriter();
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, semDeclaracao ? "yes" : "no");
			t.transform(new DOMSource(doc), new StreamResult(sw));
			return sw.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Retorno > RetornoItem with Codigo, Descricao and, when given, Documento. */
	private static Element retorno(String codigo, String descricao, String documento) {
		Document doc = novo();
		Element resposta = doc.createElementNS("NFCe", "Resposta");
		Element item = (Element) resposta.appendChild(doc.createElementNS("NFCe", "Retorno"))
				.appendChild(doc.createElementNS("NFCe", "RetornoItem"));
		item.appendChild(doc.createElementNS("NFCe", "Codigo")).setTextContent(codigo);
		item.appendChild(doc.createElementNS("NFCe", "Descricao")).setTextContent(descricao);
		if (documento != null)
			item.appendChild(doc.createElementNS("NFCe", "Documento")).setTextContent(documento);
		Element exec = doc.createElementNS("NFCe", "ExecuteResponse");
		exec.appendChild(resposta);
		return exec;
	}

	private static Element falha(String mensagem) {
		Element fault = novo().createElementNS(SOAP, "soap:Fault");
		fault.appendChild(fault.getOwnerDocument().createElement("faultcode")).setTextContent("soap:Client");
		fault.appendChild(fault.getOwnerDocument().createElement("faultstring")).setTextContent(String.valueOf(mensagem));
		return fault;
	}

	private static String envelope(Element corpo) {
		Document doc = novo();
		Element env = (Element) doc.appendChild(doc.createElementNS(SOAP, "soap:Envelope"));
		Element body = (Element) env.appendChild(doc.createElementNS(SOAP, "soap:Body"));
		body.appendChild(doc.importNode(corpo, true));
		return escrever(doc, false);
	}
}
