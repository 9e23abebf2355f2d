/*
 * Turns the meter's line-based text into ResultAero objects. Each line is split into comma fields,
 * and the numeric flag field is expanded to a binary string whose four low bits become marker
 * labels.
 */
package it.evvitro.libgluco.commons;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.LinkedList;

public class ResultParserAero {
	
	public static LinkedList<ResultAero> parseAero(String fileContent) {
		LinkedList<ResultAero> resultArray = new LinkedList<ResultAero>();
		BufferedReader br = new BufferedReader(new StringReader(fileContent));
		String strLine = null;
		String [] lineArray = null;
		String date = "",time = "";
		
		try {
			while ((strLine = br.readLine()) != null) {
			
				// Bracket lines and any line shorter than five characters are skipped. A kept line
				// needs at least six fields, because indexes 0 to 5 are read and a shorter line
				// throws an exception that is not caught here.
				if(!(strLine.equals("[")||strLine.equals("]")||strLine.length()<5))
				{
					       // Commas preceded by a backslash do not split fields.
					       lineArray = strLine.split("(?<!\\\\),");
					
					if(!lineArray[0].trim().equalsIgnoreCase("Ctl")){
						String  tempFlag ="";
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
					     tempFlag = convertiFlagtoBynary(lineArray[3].trim());
					     
					     String Check = "";
					     String Fish =  "";
					     String FishBone = "";
					     String Exercise = "";
					     
					     // With the string padded to four digits, index 3 is bit value 1, index 2
					     // is 2, index 1 is 4 and index 0 is 8. Flag "5" gives "0101", which sets
					     // Check and FishBone.
					     if(tempFlag.substring(3, 4).equals("1"))
					    	 Check = "CHECK_MARK";
					     if(tempFlag.substring(2, 3).equals("1"))
					    	 Fish =  "PRE_MEAL";
					     if(tempFlag.substring(1, 2).equals("1"))
					    	 FishBone =  "POST_MEAL";
					     if(tempFlag.substring(0, 1).equals("1"))
					    	 Exercise =  "EXERCISE";
					    	 
						//Aggiungiamo l'oggetto alla collezione
						resultArray.add(new ResultAero(tipo, res, um,Check,Fish,FishBone,Exercise, date, time));
				
					}
				}
			}
		} catch (IOException e) {
			
			e.printStackTrace();
		}
		
		return resultArray;
	}



	/**
	 * A non-numeric flag throws NumberFormatException. Values 0 to 15 are left-padded to four
	 * digits, while larger values give longer strings that are not padded.
	 */
	public static String convertiFlagtoBynary(String FlagAero) {
		String binarystring = Integer.toBinaryString( Integer.parseInt(FlagAero.trim()));
		
		if(binarystring.length() == 2)
			binarystring="00"+binarystring;
		if(binarystring.length() == 3)
			binarystring="0"+binarystring;
		if(binarystring.length() == 1)
			binarystring="000"+binarystring;
		if(binarystring.length() == 0)
			binarystring="0000"+binarystring;
		
		
		return binarystring;
	
	}
}
