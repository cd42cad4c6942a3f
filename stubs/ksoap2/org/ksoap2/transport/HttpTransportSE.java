/*
 * Stand-in for the ksoap2 library (not served by any registry reached here), written from the
 * calls of TelleviaMobile.wsEnviarCupomNFCe: only the members it uses.
 */
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapSerializationEnvelope;

/**
 * Posts a SOAP envelope over HTTP(S) with the JDK's HTTP client and reads the reply into it.
 */
public class HttpTransportSE {

	private final String url;

	public HttpTransportSE(String url) {
		this.url = url;
	}

	/**
	 * Posts the envelope's request to the URL with this SOAPAction and parses the reply into the
	 * envelope.
	 * 
	 * @throws IOException on a connection or HTTP error, a reply that is not SOAP, or a SOAP Fault.
	 */
	public void call(String soapAction, SoapEnvelope envelope) throws IOException {
		SoapSerializationEnvelope env = (SoapSerializationEnvelope) envelope;
		HttpRequest requisicao = HttpRequest.newBuilder(URI.create(url))
				.header("Content-Type", "text/xml; charset=utf-8")
				.header("SOAPAction", "\"" + soapAction + "\"")
				.POST(HttpRequest.BodyPublishers.ofString(env.escreverRequisicao(), StandardCharsets.UTF_8))
				.build();
		HttpResponse<InputStream> resposta;
		try {
			resposta = HttpClient.newHttpClient().send(requisicao, HttpResponse.BodyHandlers.ofInputStream());
		} catch (InterruptedException e) {
			throw new IOException("Chamada interrompida.", e);
		}
		int status = resposta.statusCode();
		// SOAP 1.1 sends a Fault with status 500: it is read, and raised, before the status is.
		if (status != 200 && status != 500)
			throw new IOException("HTTP " + status);
		try (InputStream corpo = resposta.body()) {
			env.lerResposta(corpo);
		}
		if (status != 200)
			throw new IOException("HTTP " + status);
	}
}
