/*
 * Stand-in for the ksoap2 library (not served by any registry reached here), written from the
 * calls of TelleviaMobile.wsEnviarCupomNFCe: only the members it uses.
 */
package org.ksoap2;

/**
 * A SOAP envelope of the given version.
 */
public class SoapEnvelope {

	/** SOAP 1.1, the only version written here */
	public static final int VER11 = 110;

	/** Namespace of the SOAP 1.1 envelope */
	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	public final int version;

	public SoapEnvelope(int version) {
		this.version = version;
	}
}
