/*
 * Builds the XML message sent to the server. A "message" root with version "2" receives patient
 * and meter sections read from the "Torrovia" shared preferences, followed by a results section
 * built from ResultsParser.parse. The document is then serialized to an indented string without an
 * XML declaration. Every helper appends to doc.getDocumentElement(), so the root must exist before
 * any helper runs. Calling createBody again produces a new independent document.
 */
package it.evvitro.libgluco.utils;

import android.content.Context;
import android.content.SharedPreferences;

import it.evvitro.libgluco.commons.Result;
import it.evvitro.libgluco.commons.ResultsParser;

import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.LinkedList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Classe usata per generare il messaggio XML contenente tutti i dati anagrafici, del glucometro e i risultati
 *
 */
public class GlucoXMLBuilder {
	
	private SharedPreferences preferences;
	
	/**
	 * Parses a reading's date and time joined with no separator, i.e. day-month-year followed by
	 * hour:minute. Both formatters use the default time zone, so a local wall time round-trips
	 * unchanged.
	 */
	SimpleDateFormat sdf_parse = new SimpleDateFormat("dd-MM-yyyyHH:mm");
	
	/**
	 * Renders the parsed instant in ISO-like form with seconds always ":00". Both formatters are
	 * instance state shared by every call, and SimpleDateFormat is not synchronized, so one
	 * builder should be used by one thread at a time.
	 */
	SimpleDateFormat sdf_format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	
	public GlucoXMLBuilder(Context context) {
		preferences = context.getSharedPreferences("Torrovia", Context.MODE_PRIVATE);
	}

	/**
	 * Genera la parte di XML dei risultati
	 */
	private void createResultsXml(Document doc, LinkedList<Result> results) {
		// Each result gets type, value, um and flag children in that order, with raw values and no
		// unit conversion. A DOMException stops the loop but keeps the results already appended.
		Element resultsE = doc.createElement("results");
		doc.getDocumentElement().appendChild(resultsE);

		Element tempE, resultE;
		try {
			for (Result result : results) {
				resultE = doc.createElement("result");
				resultsE.appendChild(resultE);

				tempE = doc.createElement("type");
				tempE.setTextContent(result.type);// Tipo
				resultE.appendChild(tempE);

				tempE = doc.createElement("value");
				tempE.setTextContent(result.value);//Valore
				resultE.appendChild(tempE);

				tempE = doc.createElement("um");
				tempE.setTextContent(result.um);//Unita'
				resultE.appendChild(tempE);

				tempE = doc.createElement("flag");
				tempE.setTextContent(result.flag);//Flag
				resultE.appendChild(tempE);
								
				// A date or time that fails to parse leaves ts at 0, and any parse exception is
				// swallowed.
				long ts = 0;
	            
	            try {
	            	ts = sdf_parse.parse(result.date+result.time)
	                        .getTime();
	            }catch(Exception e)
	            {}
				
				// senza data valida il timestamp viene omesso
				if (ts == 0)
					continue;
				
				// When ts is 0 the loop continues before this point, so that result keeps its
				// other four children but gets no timestamp.
				tempE = doc.createElement("timestamp");
				tempE.setTextContent(sdf_format.format(Long.valueOf(ts)));// Data
				resultE.appendChild(tempE);
				

			}
		} catch (DOMException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Genera la stringa contenente l'XML
	 */
	public String DOM2String(Document doc) throws TransformerException {
	    // Output uses the transformer's default encoding and indentation amount. Only the XML
	    // declaration is suppressed.
	    Transformer transformer = TransformerFactory.newInstance().newTransformer();
	    transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
	    transformer.setOutputProperty(OutputKeys.INDENT, "yes");
	    StringWriter writer = new StringWriter();
	    StreamResult result = new StreamResult(writer);
	    DOMSource source = new DOMSource(doc);
	    transformer.transform(source, result);
	    return writer.toString();
		
	
	}

	/**
	 * Genera il corpo del messaggio XML, con parametro la stringa contenete il FileContent del gluco
	 */
	public String createBody(String fileContent)
			throws ParserConfigurationException, TransformerException,
			DOMException, IOException {


		// The parser already drops "Ctl" rows and rows whose flag is "01", so those never reach
		// the results section.
		LinkedList<Result> results = ResultsParser.parse(fileContent);

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.newDocument();
		// The version attribute is a fixed "2" written on every message.
		Element messageE = doc.createElement("message");
		messageE.setAttribute("version", "2");
		doc.appendChild(messageE);
		
		// The call order here fixes the element order in the output: patient, then meter, then
		// results.
		createPatientPrefsXML(doc);
		createMeterPrefsXML(doc);
		createResultsXml(doc, results);		
		return DOM2String(doc);
	}

	/**
	 * Genera la parte di XMl relativa ai dati del misuratore di glicemia.
	 */
	private void createMeterPrefsXML(Document doc) throws ParserConfigurationException, TransformerException{
		// Every missing preference becomes an element with empty text, so the four meter children
		// are always present.
		Element meterE = doc.createElement("meter");
		doc.getDocumentElement().appendChild(meterE);
		
		Element   tempE;
		tempE = doc.createElement("btSerial");
		tempE.setTextContent(preferences.getString("btSerial", ""));
		meterE.appendChild(tempE);
		
		tempE = doc.createElement("model");
		tempE.setTextContent(preferences.getString("model", ""));
		meterE.appendChild(tempE);	
		
		tempE = doc.createElement("serial");
		tempE.setTextContent(preferences.getString("serial", ""));
		meterE.appendChild(tempE);
		
		tempE = doc.createElement("swVersion");
		tempE.setTextContent(preferences.getString("swVersion", ""));
		meterE.appendChild(tempE);		
		
	}
	/**
	 * Genera la parte di XML relativa ai dati anagrafici del paziente
	 */
	private void createPatientPrefsXML(Document doc) throws ParserConfigurationException, TransformerException{
			
		// The four patient children are always written, with an empty string for any preference
		// not set.
		Element patientE = doc.createElement("patient");
		doc.getDocumentElement().appendChild(patientE);				
		
		Element   tempE;
		
		tempE = doc.createElement("pid");
		tempE.setTextContent(preferences.getString("pid", ""));
		patientE.appendChild(tempE);
		
		tempE = doc.createElement("name");
		tempE.setTextContent(preferences.getString("name", ""));
		patientE.appendChild(tempE);	
		
		tempE = doc.createElement("surname");
		tempE.setTextContent(preferences.getString("surname", ""));
		patientE.appendChild(tempE);
		
		tempE = doc.createElement("dateOfBirth");
		tempE.setTextContent(preferences.getString("dateOfBirth", ""));
		patientE.appendChild(tempE);		
		
	}
	
}
