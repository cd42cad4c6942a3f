/*
 * Exemplo de uso da biblioteca, contra a impressora e o serviço NFC-e simulados de stubs/: abre o
 * link TCP, envia um comando fiscal, imprime um código de barras, envia uma NFC-e ao Web Service,
 * mostra o DANFE montado com a resposta e fecha o link. Rodar com: bash exemplo/rodar.sh
 */
import br.com.tellevia.framework.mobile.TelleviaMobile;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;

public class Exemplo {

	public static void main(String[] args) throws Exception {
		// args: porta da impressora, porta do serviço NFC-e
		TelleviaMobile ecf = TelleviaMobile.inicializar("@FRAMEWORK(TRATAEXCECAO=TRUE;URLWSNFCE=http://127.0.0.1:"
				+ args[1] + "/)@SOCKET(HOST=127.0.0.1;PORT=" + args[0] + ";TIMEOUT=5000)");
		ecf.iniciarComunicacao();

		char[] retorno = new char[20];
		int ret = ecf.enviarComando_FS_F("200ABC", retorno);
		System.out.println("Comando fiscal [" + ret + "] status: " + new String(retorno).trim());
		System.out.println("Código de barras [" + ecf.ImprimeCodBarras("EAN13", "789123456789", "", "H|3|60|S") + "]");

		// EmpCK é o MD5 do documento
		String xml = new String(Files.readAllBytes(Paths.get("exemplo/nfce.xml")), StandardCharsets.UTF_8);
		String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(xml.getBytes(StandardCharsets.UTF_8))));
		String[] resposta = new String[1];
		System.out.println("NFC-e [" + ecf.wsEnviarCupomNFCe(xml, "EMPRESA", "PDV01", md5, "1.00", 1, resposta) + "]: " + resposta[0]);

		// O DANFE vai para a impressora; aqui é mostrado sem as sequências de controle (ESC ...).
		StringBuffer danfe = ecf.ImprimirNF_GNE(xml, 48, resposta[0]);
		System.out.println(danfe.toString().replaceAll("\u001b(j.|\u0081....|.)", ""));
		ecf.fecharComunicacao();
	}
}
