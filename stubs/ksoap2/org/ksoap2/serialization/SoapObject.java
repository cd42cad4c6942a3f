/*
 * Stand-in for the ksoap2 library (not served by any registry reached here), written from the
 * calls of TelleviaMobile.wsEnviarCupomNFCe: only the members it uses.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/**
 * An XML element with child elements: its properties, in order, are SoapObjects or text values.
 */
public class SoapObject {

	final String namespace;
	final String name;
	final List<String> names = new ArrayList<String>();
	final List<Object> values = new ArrayList<Object>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public SoapObject addProperty(String name, Object value) {
		names.add(name);
		values.add(value);
		return this;
	}

	/**
	 * @return The first property with this name.
	 * @throws RuntimeException when there is none.
	 */
	public Object getProperty(String name) {
		int i = names.indexOf(name);
		if (i < 0)
			throw new RuntimeException("illegal property: " + name);
		return values.get(i);
	}
}
