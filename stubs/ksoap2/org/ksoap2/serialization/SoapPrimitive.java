/*
 * Stand-in for the ksoap2 library (not served by any registry reached here), written from the
 * calls of TelleviaMobile.wsEnviarCupomNFCe: only the members it uses.
 */
package org.ksoap2.serialization;

/**
 * An XML element that holds text only; toString gives the text.
 */
public class SoapPrimitive {

	private final String value;

	SoapPrimitive(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
