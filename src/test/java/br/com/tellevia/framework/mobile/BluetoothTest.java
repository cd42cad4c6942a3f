/*
 * Drives the facade's Bluetooth link on Robolectric's shadow adapter, devices and sockets. The
 * three shadows installed through @Config let a test refuse discovery, make the RFCOMM connect
 * fail, or capture the socket the library creates. Their static flags outlive each test, so the
 * @Before method resets them and bonds two named devices. Tests play the printer's side by reading
 * what the library wrote to the captured socket and feeding bytes into its input. The link must
 * therefore be opened before recebido or responde are called, because both work on that static
 * socket.
 */
package br.com.tellevia.framework.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import br.com.tellevia.framework.mobile.exception.TelleviaComunicacaoException;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** The Bluetooth link and the bonded device list, on Robolectric's Bluetooth. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { BluetoothTest.DispositivoComSocket.class, BluetoothTest.AdaptadorSemDescoberta.class,
		BluetoothTest.SocketForaDeAlcance.class })
public class BluetoothTest {

	/** Hands the RFCOMM socket that the library creates over to the test. */
	@Implements(BluetoothDevice.class)
	public static class DispositivoComSocket extends ShadowBluetoothDevice {
		/**
		 * Static because Robolectric, not the test, creates the shadow instance. Volatile so that
		 * the test thread sees a write made on another thread. It holds the most recently created
		 * socket, so each test reaches the one its own iniciarComunicacao made.
		 */
		static volatile BluetoothSocket socket;
		@RealObject
		private BluetoothDevice real;

		@Implementation
		protected BluetoothSocket createRfcommSocket(int canal) {
			// Goes through the @Direct reflector to the framework's own createRfcommSocket, so
			// this shadow does not call itself, then keeps the result for the test.
			socket = reflector(Rfcomm.class, real).createRfcommSocket(canal);
			return socket;
		}
	}

	/** Refuses discovery when asked, as Android does without the scan permission. */
	@Implements(BluetoothAdapter.class)
	public static class AdaptadorSemDescoberta extends ShadowBluetoothAdapter {
		static volatile boolean recusa;

		@Implementation
		protected boolean startDiscovery() {
			// When recusa is set, the && short-circuits: super.startDiscovery is never called and
			// false is returned.
			return !recusa && super.startDiscovery();
		}
	}

	/** Fails the RFCOMM connect when asked, as with a device out of range. */
	@Implements(BluetoothSocket.class)
	public static class SocketForaDeAlcance extends ShadowBluetoothSocket {
		static volatile boolean foraDeAlcance;

		@Implementation
		protected void connect() throws IOException {
			// Throwing before super.connect leaves the socket unconnected.
			// conexaoQueFalhaOuQueOEcfEncerraFechaOSocket then checks that the library closed it.
			if (foraDeAlcance)
				throw new IOException("fora de alcance");
			super.connect();
		}
	}

	// Reflector interface whose @Direct method reaches the unshadowed createRfcommSocket of
	// BluetoothDevice.
	@ForType(BluetoothDevice.class)
	interface Rfcomm {
		@Direct
		BluetoothSocket createRfcommSocket(int canal);
	}

	private BluetoothAdapter adaptador;

	@Before
	public void pareiaDispositivos() {
		AdaptadorSemDescoberta.recusa = false;
		SocketForaDeAlcance.foraDeAlcance = false;
		adaptador = BluetoothAdapter.getDefaultAdapter();
		adaptador.enable();
		// Only these two addresses are bonded. Tests connect to the ECF one by ADDRESS or by NAME,
		// and use 00:00:00:00:00:01 as the address that is not bonded.
		BluetoothDevice ecf = adaptador.getRemoteDevice("00:11:22:33:44:55");
		BluetoothDevice outro = adaptador.getRemoteDevice("66:77:88:99:AA:BB");
		shadowOf(ecf).setName("ECF");
		shadowOf(outro).setName("FONE");
		shadowOf(adaptador).setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(ecf, outro)));
	}

	private static String recebido(int tamanho) throws Exception {
		// Bytes the library writes to the socket come out of this sink.
		InputStream sink = shadowOf(DispositivoComSocket.socket).getOutputStreamSink();
		byte[] b = new byte[tamanho];
		// A single read may return fewer bytes than asked, so the loop keeps reading until tamanho
		// bytes arrive. It blocks if fewer are ever written.
		for (int lidos = 0; lidos < tamanho;)
			lidos += sink.read(b, lidos, tamanho - lidos);
		// ISO-8859-1 maps each byte to one char from 0 to 255, so a byte such as 200 comes back as
		// char 200 and can be compared with the expected frame.
		return new String(b, StandardCharsets.ISO_8859_1);
	}

	private static void responde(String resposta) throws Exception {
		// The trailing carriage return ends the reply. idaEVoltaPeloEnderecoEPeloNome expects it
		// left out of the buffer and the unused slots filled with spaces.
		shadowOf(DispositivoComSocket.socket).getInputStreamFeeder().write((resposta + "\r").getBytes(StandardCharsets.ISO_8859_1));
	}

	@Test
	public void listaOsDispositivosPareados() {
		// Each entry reads "address [name]". Sets are compared because the bonded set has no fixed
		// order.
		assertEquals(new HashSet<String>(Arrays.asList("00:11:22:33:44:55 [ECF]", "66:77:88:99:AA:BB [FONE]")),
				new HashSet<String>(TelleviaMobile.retornaDispositivosBluetooth()));
		shadowOf(adaptador).setBondedDevices(new HashSet<BluetoothDevice>());
		// With no bonded devices the list is null, not empty.
		assertNull(TelleviaMobile.retornaDispositivosBluetooth());
	}

	@Test
	public void idaEVoltaPeloEnderecoEPeloNome() throws Exception {
		// The second key pairs an unbonded ADDRESS with NAME=ECF. The connection is still expected
		// to succeed, so the bonded device is found by its name.
		for (String chave : new String[] { "ADDRESS=00:11:22:33:44:55", "ADDRESS=00:00:00:00:00:01;NAME=ECF" }) {
			TelleviaMobile f = TelleviaMobile.inicializar("@FRAMEWORK(TRATAEXCECAO=TRUE)@BLUETOOTH(" + chave + ";TIMEOUT=2;ATTEMPTS=3)");
			// Status is -1 before start and after close, and 0 while the link is open.
			assertEquals(-1, f.retornarStatusConexao());
			assertEquals(0, f.iniciarComunicacao());
			assertEquals(0, f.retornarStatusConexao());
			assertEquals(0, f.enviarComando("PING"));
			assertEquals("PING", recebido(4));
			responde("PONG");
			char[] retorno = new char[6];
			assertEquals(0, f.respostaComando(retorno));
			// The 4-char reply in a 6-slot buffer comes back padded with two spaces.
			assertEquals("PONG  ", new String(retorno));
			assertEquals(0, f.fecharComunicacao());
			assertEquals(-1, f.retornarStatusConexao());
		}
	}

	@Test
	public void frameFiscalChegaByteAByte() throws Exception {
		TelleviaMobile f = TelleviaMobile.inicializar("@FRAMEWORK(TRATAEXCECAO=TRUE)@BLUETOOTH(NAME=ECF;TIMEOUT=2)");
		f.iniciarComunicacao();
		// The reply is fed before the command is sent. It waits in the socket's input until the
		// library reads it.
		responde("200:0000000");
		assertEquals(0, f.enviarComando_FS_F("200\u00e7", new char[20]));
		// The frame is FS (char 28), the type letter, the command's first three digits as one char
		// (200), then the rest. The ç must travel as a single byte.
		String frame = (char) 28 + "F" + (char) 200 + "\u00e7";
		// checkSum appends three chars, hence the frame length plus 3.
		assertEquals(frame + f.checkSum(frame), recebido(frame.length() + 3));
		f.fecharComunicacao();
	}

	@Test
	public void enderecoDesconhecidoESemRespostaFalham() throws Exception {
		TelleviaMobile f = TelleviaMobile.inicializar("@FRAMEWORK(TRATAEXCECAO=FALSE)@BLUETOOTH(ADDRESS=00:00:00:00:00:01;TIMEOUT=1)");
		// The address is not bonded: with TRATAEXCECAO=FALSE start returns -1, and with TRUE it
		// throws.
		assertEquals(-1, f.iniciarComunicacao());
		TelleviaMobile g = TelleviaMobile.inicializar("@FRAMEWORK(TRATAEXCECAO=TRUE)@BLUETOOTH(ADDRESS=00:00:00:00:00:01;TIMEOUT=1)");
		assertThrows(TelleviaComunicacaoException.class, g::iniciarComunicacao);

		TelleviaMobile h = TelleviaMobile.inicializar("@FRAMEWORK(TRATAEXCECAO=FALSE)@BLUETOOTH(ADDRESS=00:11:22:33:44:55;TIMEOUT=1)");
		assertEquals(0, h.iniciarComunicacao());
		// Nothing is fed, so the read runs out its short TIMEOUT. It returns -1, and the link is
		// then reported closed.
		assertEquals(-1, h.respostaComando(new char[5]));
		assertEquals(-1, h.retornarStatusConexao());
		TelleviaMobile i = TelleviaMobile.inicializar("@FRAMEWORK(TRATAEXCECAO=TRUE)@BLUETOOTH(ADDRESS=00:11:22:33:44:55;TIMEOUT=1)");
		i.iniciarComunicacao();
		assertThrows(TelleviaComunicacaoException.class, () -> i.respostaComando(new char[5]));
	}

	/** Runs a call in its own thread, so that a call that never returns fails the test. */
	private static <T> T emAte5s(Callable<T> chamada) throws Exception {
		FutureTask<T> tarefa = new FutureTask<T>(chamada);
		new Thread(tarefa).start();
		// get throws TimeoutException after 5 s if the call hangs. The worker thread is left
		// running.
		return tarefa.get(5, TimeUnit.SECONDS);
	}

	@Test
	public void descobertaRecusadaNaoTrava() throws Exception {
		AdaptadorSemDescoberta.recusa = true;
		// With discovery refused, listing still returns both bonded devices in time, and
		// connecting by NAME still succeeds.
		assertEquals(2, emAte5s(TelleviaMobile::retornaDispositivosBluetooth).size());
		TelleviaMobile f = TelleviaMobile.inicializar("@FRAMEWORK(TRATAEXCECAO=TRUE)@BLUETOOTH(NAME=ECF;TIMEOUT=1)");
		assertEquals(0, (int) emAte5s(f::iniciarComunicacao));
		f.fecharComunicacao();
	}

	@Test
	public void conexaoQueFalhaOuQueOEcfEncerraFechaOSocket() throws Exception {
		SocketForaDeAlcance.foraDeAlcance = true;
		TelleviaMobile f = TelleviaMobile.inicializar("@FRAMEWORK(TRATAEXCECAO=FALSE)@BLUETOOTH(NAME=ECF;TIMEOUT=1)");
		// After the failed connect returns -1, the socket the library created must already be
		// closed. Connecting it again with the flag cleared fails with "socket closed".
		assertEquals(-1, f.iniciarComunicacao());
		SocketForaDeAlcance.foraDeAlcance = false;
		assertEquals("socket closed", assertThrows(IOException.class, DispositivoComSocket.socket::connect).getMessage());

		assertEquals(0, f.iniciarComunicacao());
		// Closing the feeder ends the socket's input stream. The loop polls for up to 100 × 20 ms
		// = 2 s for the library to notice without any read from the test.
		shadowOf(DispositivoComSocket.socket).getInputStreamFeeder().close();
		for (int i = 0; i < 100 && f.retornarStatusConexao() == 0; i++)
			Thread.sleep(20);
		assertEquals(-1, f.retornarStatusConexao());
	}
}
