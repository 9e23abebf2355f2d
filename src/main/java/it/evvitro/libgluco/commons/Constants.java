/*
 * Two lookup tables filled once in the static block: TYPES maps a result type code to its label,
 * and FLAGS maps a meter's two-digit flag code to an activity name. Any other code gives null from
 * get.
 */
package it.evvitro.libgluco.commons;

import java.util.HashMap;
import java.util.Map;

public class Constants {

	/**
	 * Etichetta di ogni tipo di risultato, come la stampano gli SMS
	 */
	public static final Map<String, String> TYPES = new HashMap<String, String>();

	/**
	 * Codice a due cifre del flag dei glucometri e nome dell'attività corrispondente
	 */
	public static final Map<String, String> FLAGS = new HashMap<String, String>();

	static {
		TYPES.put("Glu", "Glicemia");
		TYPES.put("Ket", "Chetoni");

		FLAGS.put("03", "PRE_MEAL");
		FLAGS.put("04", "POST_MEAL");
		FLAGS.put("05", "EXERCISE");
		FLAGS.put("06", "MARK");
		FLAGS.put("07", "BED");
	}
}
