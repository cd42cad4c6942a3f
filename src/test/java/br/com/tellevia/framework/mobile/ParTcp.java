package br.com.tellevia.framework.mobile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

/**
 * The test's own loopback peer: records every byte it receives and answers each message read
 * with the next scripted reply, followed by CR.
 */
class ParTcp implements AutoCloseable {

	private final ServerSocket servidor;
	private final ByteArrayOutputStream recebido = new ByteArrayOutputStream();
	private final Deque<String> respostas;
	volatile int conexoes;

	ParTcp(String... respostas) throws IOException {
		this.respostas = new ArrayDeque<String>(Arrays.asList(respostas));
		servidor = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			try {
				while (true) {
					Socket s = servidor.accept();
					conexoes++;
					atender(s);
				}
			} catch (IOException fechado) {
			}
		});
		t.setDaemon(true);
		t.start();
	}

	private void atender(Socket s) {
		try (Socket c = s) {
			InputStream in = c.getInputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				String resposta;
				synchronized (this) {
					recebido.write(buf, 0, n);
					resposta = respostas.poll();
				}
				if (resposta != null)
					c.getOutputStream().write((resposta + (char) 13).getBytes(StandardCharsets.ISO_8859_1));
			}
		} catch (IOException e) {
		}
	}

	int porta() {
		return servidor.getLocalPort();
	}

	/** Waits up to 5 s for at least tamanho bytes and returns all received, one char per byte. */
	String recebido(int tamanho) throws InterruptedException {
		for (int i = 0; i < 100 && recebido.size() < tamanho; i++)
			Thread.sleep(50);
		synchronized (this) {
			return new String(recebido.toByteArray(), StandardCharsets.ISO_8859_1);
		}
	}

	@Override
	public void close() throws IOException {
		servidor.close();
	}
}
