/*
 * Holds one reading produced by ResultParserAero and formats it for SMS or plain text. Each of the
 * four marker fields (Check, Fish, FishBone, Exercise) holds either an empty string or a fixed
 * label taken from a flag bit. Unit handling matches Result: only "Glu" values are converted
 * between mg/dL and mmol/L.
 */
package it.evvitro.libgluco.commons;

public class ResultAero {
	
	public String type;
	public String value;
	public String um;
	public String Check;
	public String Fish;
	public String FishBone;
	public String Exercise;
	public String date;
	public String time;
	
	
	
	public ResultAero(String type, String value, String um, String check,
			String fish, String fishBone, String exercise, String date,String time) {
		super();
		this.type = type;
		this.value = value;
		this.um = um;
		this.Check = check;
		this.Fish = fish;
		this.FishBone = fishBone;
		this.Exercise = exercise;
		this.date = date;
		this.time = time;
	}

	
	/**
	 * Da il risultato formattato per un SMS, nell'unità preferita
	 */
	public String printSMSFormatted(String preferedUm) {
		// The markers are joined with single spaces even when empty, so unset markers leave
		// trailing spaces.
		return Constants.TYPES.get(type)+" "+date+" "+time+"\n"+getValueUm(preferedUm)+" "+Check+" "+Fish+" "+FishBone+" "+Exercise;
	}
	
	public String print(String preferedUm) {
		return type+" "+date+" "+time+" "+getValueUm(preferedUm)+" "+Check+" "+Fish+" "+FishBone+" "+Exercise;
	}
	
	public String getValueUm(String preferedUm) {
		return getValueUm(preferedUm, true);
	}
	/**
	 * For "Glu" this returns the preferred unit, converting only when the stored and preferred
	 * units are the pair mg/dL and mmol/L. Other types keep the stored value and unit. When
	 * appendUm is false, the unit and its leading space are dropped.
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
