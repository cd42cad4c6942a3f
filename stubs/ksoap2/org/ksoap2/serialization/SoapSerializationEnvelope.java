/*
 * Stand-in for the ksoap2 library (not served by any registry reached here), written from the
 * calls of TelleviaMobile.wsEnviarCupomNFCe: only the members it uses.
 */
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.Namespace;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.XMLOutputter;
import org.ksoap2.SoapEnvelope;

/**
 * Writes a SoapObject tree as the Body of a SOAP 1.1 envelope and reads the reply's Body back as
 * a tree: elements with child elements become SoapObjects, text elements SoapPrimitives.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {

	private static final Namespace SOAP = Namespace.getNamespace("soap", ENV);

	/** .NET style: child elements are written in their parent's namespace, not unqualified */
	public boolean dotNet;

	private SoapObject bodyOut;

	private SoapObject bodyIn;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(SoapObject request) {
		this.bodyOut = request;
	}

	/**
	 * @return The first child of the reply's Body element, or null when it has none.
	 */
	public Object getResponse() {
		return (bodyIn == null || bodyIn.values.isEmpty()) ? null : bodyIn.values.get(0);
	}

	/**
	 * @return The request as a SOAP 1.1 envelope.
	 */
	public String escreverRequisicao() {
		Element envelope = new Element("Envelope", SOAP);
		Element body = new Element("Body", SOAP);
		envelope.addContent(new Element("Header", SOAP)).addContent(body);
		Namespace ns = Namespace.getNamespace(bodyOut.namespace);
		body.addContent(escrever(bodyOut.name, bodyOut, ns));
		return new XMLOutputter().outputString(new Document(envelope));
	}

	private Element escrever(String nome, SoapObject obj, Namespace ns) {
		Element el = new Element(nome, ns);
		Namespace nsFilhos = dotNet ? ns : Namespace.NO_NAMESPACE;
		for (int i = 0; i < obj.names.size(); i++) {
			Object valor = obj.values.get(i);
			if (valor instanceof SoapObject)
				el.addContent(escrever(obj.names.get(i), (SoapObject) valor, nsFilhos));
			else
				el.addContent(new Element(obj.names.get(i), nsFilhos).setText(String.valueOf(valor)));
		}
		return el;
	}

	/**
	 * Reads a SOAP reply.
	 * 
	 * @throws IOException when the reply is not a SOAP envelope or its Body holds a Fault.
	 */
	public void lerResposta(InputStream resposta) throws IOException {
		Element envelope;
		try {
			envelope = new SAXBuilder().build(resposta).getRootElement();
		} catch (JDOMException e) {
			throw new IOException("Resposta SOAP inválida: " + e.getMessage(), e);
		}
		Element body = envelope.getChild("Body", envelope.getNamespace());
		if (!envelope.getName().equals("Envelope") || body == null || body.getChildren().isEmpty())
			throw new IOException("Resposta SOAP sem Body.");
		Element resp = body.getChildren().get(0);
		if (resp.getName().equals("Fault"))
			throw new IOException("SOAP Fault: " + resp.getChildText("faultcode") + " - " + resp.getChildText("faultstring"));
		bodyIn = (SoapObject) ler(resp);
	}

	private static Object ler(Element el) {
		if (el.getChildren().isEmpty())
			return new SoapPrimitive(el.getText());
		SoapObject obj = new SoapObject(el.getNamespaceURI(), el.getName());
		for (Element filho : el.getChildren())
			obj.addProperty(filho.getName(), ler(filho));
		return obj;
	}
}
