/*
 * Holds one meter reading as display-ready strings and renders it either as a two-line SMS entry,
 * with the type code mapped through Constants.TYPES, or as a single line. Glucose values can be
 * shown in a preferred unit, which Utils converts between mg/dL and mmol/L.
 */
package it.evvitro.libgluco.commons;

public class Result {

	public String type;
	public String value;
	public String um;
	public String flag;
	public String date;
	public String time;
	
	public Result(String type, String value, String um, String flag, String date, String time)
	{
		super();
		this.type = type;
		this.value = value;
		this.um = um;
		this.flag = flag;
		this.date = date;
		this.time = time;
	}

	
	/**
	 * Da il risultato formattato per un SMS, nell'unità preferita
	 */
	public String printSMSFormatted(String preferedUm) {
		return Constants.TYPES.get(type)+" "+date+" "+time+"\n"+getValueUm(preferedUm)+" "+flag;
	}
	
	public String print(String preferedUm) {
		return type+" "+date+" "+time+" "+getValueUm(preferedUm)+" "+flag;
	}
	
	public String getValueUm(String preferedUm) {
		return getValueUm(preferedUm, true);
	}
	/**
	 * Only type "Glu" is converted: a stored "mg/dL" value shown as "mmol/L" goes through
	 * Utils.mgToMmol ("180" becomes "10"), the reverse pair through Utils.mmolToMg, and any other
	 * pair keeps the value but is labelled with the preferred unit. Other types keep the stored
	 * value and unit. The local um hides the field, so the source unit is read as this.um.
	 */
	public String getValueUm(String preferedUm, boolean appendUm) {
		String vau = value;
		String um = "";
		
		if (type.equals("Glu")) {
			if (this.um.equals("mg/dL") && preferedUm.equals("mmol/L"))
				vau = Utils.mgToMmol(this.value);
			else if (this.um.equals("mmol/L") && preferedUm.equals("mg/dL"))
				vau = Utils.mmolToMg(this.value);
			else 
				vau = this.value;
			
			um = preferedUm;
		} else {
			um = this.um;
			vau = this.value;
		}
		
		return vau + ( appendUm ? " "+um : "");
	}

}
