/*
 * Static helpers that reformat the meter's compact date and time strings and convert glucose
 * values between mg/dL and mmol/L. "LO" and "HI" are passed through unchanged.
 */
package it.evvitro.libgluco.commons;

import java.text.DecimalFormat;

public class Utils {
	
	public static String getFormattedDate(String filecontentdate)
	{
		if(filecontentdate == null || filecontentdate.length()<6)		
			return "";
	
		String date = "";// "dia mese anno"
		// Six characters are read as two-character pairs, year-month-day: "abcdef" becomes
		// "ef-cd-20ab".
		date = filecontentdate.substring(4, 6)+"-"+filecontentdate.substring(2, 4)+"-20"+filecontentdate.substring(0, 2);
		return date;
	}
	
	public static String getFormattedTime(String filecontentime)
	{
		if(filecontentime == null || filecontentime.length()<4)
			return "";
	
		StringBuffer t = new StringBuffer(filecontentime);
		
		// The colon goes after the hour pair: "1430" gives "14:30".
		t.insert(2, ':');
		
		return t.toString();
	}
	
	public static String mgToMmol(String s_mg) {
		if (s_mg.equals("LO") || s_mg.equals("HI"))
			return s_mg;
		
		DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(2);

    	// An input of "100" gives 5.56, and the decimal separator follows the default locale.
    	double mmol = Double.parseDouble(s_mg) / 18.0;
    	return ""+df.format(mmol);
	}
	public static String mmolToMg(String s_mmol) {
		if (s_mmol.equals("LO") || s_mmol.equals("HI"))
			return s_mmol;
		
    	// "5.5" gives 99.
    	float mg = Float.parseFloat(s_mmol) * 18f;
    	return ""+Math.round(mg);
	}

}
