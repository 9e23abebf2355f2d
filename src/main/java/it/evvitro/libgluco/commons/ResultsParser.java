package it.evvitro.libgluco.commons;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.LinkedList;

/**
 * Classe usata per parsare i risultati del Gluco.
 * Accetta una stringa in ingresso contenente il FileContent e restituisce una lista di oggetti Result contenenti i singoli risultati formattati.
 *
 */
public class ResultsParser {

	
	/**
	 * Counts case-sensitive, non-overlapping occurrences of each tag anywhere in the text. Ctl
	 * rows are counted here although parse() drops them, so the total can exceed the parsed list
	 * size.
	 */
	public static Integer getCountTot(String fileContent)
	{
			Integer count = 0;
			int lastIdx = 0;
			
			while (lastIdx != -1) {
				lastIdx = fileContent.indexOf("Glu", lastIdx);

				if(lastIdx != -1){
				    count ++;
				    // Moving past the match keeps indexOf from finding the same position again and
				    // looping forever.
				    lastIdx += "Glu".length();
				}
			}
			
			lastIdx = 0;
			
			while (lastIdx != -1) {
				lastIdx = fileContent.indexOf("Ket", lastIdx);

				if(lastIdx != -1){
				    count ++;
				    lastIdx += "Ket".length();
				}
			}
			lastIdx = 0;
			
			while (lastIdx != -1) {
				lastIdx = fileContent.indexOf("Ctl", lastIdx);

				if(lastIdx != -1){
				    count ++;
				    lastIdx += "Ctl".length();
				}
			}
			
			return count;
			
	}
		
	/**
	 * Parsa una stringa contenente il FileContent e restituisce la lista dei risultati formattati 
	 */
	public static LinkedList<Result> parse(String fileContent) {
		LinkedList<Result> resultArray = new LinkedList<Result>();
		BufferedReader br = new BufferedReader(new StringReader(fileContent));
		String strLine = null;
		String [] lineArray = null;
		String date = "",time = "";
		
		try {
			while ((strLine = br.readLine()) != null) {
			
				if(!(strLine.equals("[")||strLine.equals("]")||strLine.length()<5))
				{
					       // Commas preceded by a backslash do not split. Rows with fewer than six
					       // fields throw ArrayIndexOutOfBoundsException, which is not caught
					       // here.
					       lineArray = strLine.split("(?<!\\\\),");
					
					if(!lineArray[0].trim().equalsIgnoreCase("Ctl")){
						
						// Rows whose flag field is "01" are left out of the list entirely.
						if(!lineArray[3].trim().equalsIgnoreCase("01")){
							String  tipo = lineArray[0].trim();
							// Data
							date = Utils.getFormattedDate(lineArray[4].trim());
							// Hora
							time = Utils.getFormattedTime(lineArray[5].trim());
							// Risultato
							String res = lineArray[1].trim();
							// Unita
							String um = lineArray[2].trim();
							//Flag
							String flag = Constants.FLAGS.get(lineArray[3].trim());
		
							//Aggiungiamo l'oggetto alla collezione
							resultArray.add(new Result(tipo, res, um, flag, date, time));
						}
					}
				}
			}
		} catch (IOException e) {
			
			// Reading from a StringReader, so the results gathered so far are still returned.
			e.printStackTrace();
		}
		
		return resultArray;
	}
	


}
