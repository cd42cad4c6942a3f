/*
 * Stand-in fiscal printer (ECF) for the project's runs and tests: the device is not rebuilt here,
 * this only answers over TCP the way TelleviaMobile expects a printer to answer.
 *  - A fiscal frame (char 28, the type letter, the command char, the parameters, then the three
 *    chars of TelleviaMobile.checkSum) is checked and answered with "<command>:<status>" + CR: status
 *    "0000000" when the checksum is right, "0002000" (error code 20) when it is not.
 *  - The status poll (chars 29 and 6) is answered with a reply whose char at offset 6 is 30, + CR.
 *  - Anything else (barcodes, text) is taken as printed: shown on the standard output, no reply.
 * Start: java stubs/impressora/ImpressoraSimulada.java <porta>
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

public class ImpressoraSimulada {

	/** Pause (ms) after which the bytes read so far are taken as one whole message */
	private static final int PAUSA = 150;

	public static void main(String[] args) throws IOException {
		ServerSocket servidor = abrir(Integer.parseInt(args[0]));
		System.out.println("Impressora simulada na porta " + servidor.getLocalPort());
		atenderSempre(servidor);
	}

	/** Opens the printer's port on loopback; 0 takes a free port. */
	public static ServerSocket abrir(int porta) throws IOException {
		return new ServerSocket(porta, 50, InetAddress.getLoopbackAddress());
	}

	/** Serves each connection on its own thread until the server socket is closed. */
	public static void atenderSempre(ServerSocket servidor) {
		try {
			while (true) {
				Socket conexao = servidor.accept();
				Thread t = new Thread(() -> atender(conexao));
				t.setDaemon(true);
				t.start();
			}
		} catch (IOException fechado) {
		}
	}

	private static void atender(Socket conexao) {
		try (Socket s = conexao) {
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			int primeiro;
			while ((primeiro = in.read()) >= 0) {
				byte[] msg = lerMensagem(s, in, primeiro);
				String resposta = responder(new String(msg, StandardCharsets.ISO_8859_1));
				if (resposta != null) {
					out.write((resposta + (char) 13).getBytes(StandardCharsets.ISO_8859_1));
					out.flush();
				}
			}
		} catch (IOException e) {
			System.out.println("Conexão encerrada: " + e.getMessage());
		}
	}

	/** Reads the rest of a message: every byte that follows without a pause. */
	private static byte[] lerMensagem(Socket s, InputStream in, int primeiro) throws IOException {
		ByteArrayOutputStream msg = new ByteArrayOutputStream();
		msg.write(primeiro);
		s.setSoTimeout(PAUSA);
		try {
			int c;
			while ((c = in.read()) >= 0)
				msg.write(c);
		} catch (SocketTimeoutException pausa) {
		} finally {
			s.setSoTimeout(0);
		}
		return msg.toByteArray();
	}

	/** @return The reply to a message, or null for data that is only printed. */
	static String responder(String msg) {
		if (msg.length() >= 6 && msg.charAt(0) == 28) {
			String corpo = msg.substring(0, msg.length() - 3);
			String status = checkSum(corpo).equals(msg.substring(msg.length() - 3)) ? "0000000" : "0002000";
			System.out.println("Comando " + msg.charAt(1) + (int) msg.charAt(2) + " status " + status);
			return String.format("%03d:%s", (int) msg.charAt(2), status);
		}
		if (msg.equals("" + (char) 29 + (char) 6))
			return "STATUS" + (char) 30;
		StringBuilder impresso = new StringBuilder();
		for (char c : msg.toCharArray())
			impresso.append(c >= 32 && c < 127 || c == '\n' ? String.valueOf(c) : String.format("<%d>", (int) c));
		System.out.println("Impresso: " + impresso);
		return null;
	}

	/** XOR of all chars, then 13 when it is 27, 28, 29 or 0 (else 0), then 0. */
	private static String checkSum(String s) {
		int xor = 0;
		for (char c : s.toCharArray())
			xor = (xor ^ c) & 0xFF;
		boolean especial = xor == 0x1B || xor == 0x1C || xor == 0x1D || xor == 0;
		return "" + (char) xor + (char) (especial ? 13 : 0) + (char) 0;
	}
}
