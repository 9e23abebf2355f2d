package it.evvitro.libgluco.utils;

import android.content.Context;
import android.content.SharedPreferences;

import it.evvitro.libgluco.commons.Result;
import it.evvitro.libgluco.commons.ResultsParser;

import java.util.Calendar;
import java.util.LinkedList;

public class GlucoSMSBuilder {
	
	
	String pid_label;
	String birth_label;
	
	private SharedPreferences preferences;
	
	/**
	 * Mode 0 is private. The "Torrovia" file is the same one GlucoXMLBuilder reads.
	 */
	public GlucoSMSBuilder(Context context, String pid_label, String birth_label) {
		
		this.pid_label = pid_label;
		this.birth_label = birth_label;
		preferences = context.getSharedPreferences("Torrovia", Context.MODE_PRIVATE);
		
	}
	
	/**
	 * Genera l'header contenente dati anagrafici.
	 */
	public String createSMSHeader() {
		String resp= "";
		resp += pid_label+" "+preferences.getString("pid", "")+"\n";
		resp += preferences.getString("surname", "")+" "+preferences.getString("name", "")+"\n";
		resp += birth_label+" "+preferences.getString("dateOfBirth", "");
		return resp;
	}
	
	/**
	 * Genera una LinkedList di String dove ogni posizione rappresenta un SMS senza header.
	 * Da solo i risultati il cui giorno (riferito alle 12:00) cade tra from e to
	 * @param from Inizio dell'intervallo in millisecondi
	 * @param to Fine dell'intervallo in millisecondi
	 */
	public LinkedList<String> createSMSResults(String fileContent, long from, long to) {
		LinkedList<Result> results = ResultsParser.parse(fileContent);
		LinkedList<String> ret = new LinkedList<String>();
		
		for (Result r : results) {
			
			
			// scarta i risultati fuori dall'intervallo
			long mills = getResultMillis(r.date);
			if (mills > to)
				continue;
			
			if (mills < from)
				continue;
			
			ret.add(r.printSMSFormatted(preferences.getString("preferedUm", "mg/dL")));
		}
		
		return ret;
	}

	
	// parsa la data del tipo dd-mm-yyyy e restituisce i millis di un suo riferimento
	private long getResultMillis(String dateStr) {
		Calendar d = Calendar.getInstance();
		// Month is zero-based, hence -1. Seconds and milliseconds are left from the current time,
		// and noon is in the default time zone.
		d.set(Integer.parseInt(dateStr.substring(6, 10)), Integer.parseInt(dateStr.substring(3, 5))-1, Integer.parseInt(dateStr.substring(0, 2)), 12, 0); 
		
		return d.getTimeInMillis();
		
	}
	
}
