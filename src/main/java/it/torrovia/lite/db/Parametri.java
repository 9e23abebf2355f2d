/*
 * Names the t_parametri table and its columns: personal details, the day period names, glucose
 * levels and unit, and a set of settings. DiarioListAdapter reads LIVELLO_BASSO, LIVELLO_ALTO and
 * UM_GLICEMIA from the first row and expects UM_GLICEMIA to hold "1" or "2".
 */
package it.torrovia.lite.db;

import android.provider.BaseColumns;

/**
 * Interface for Database scheme
 */
public interface Parametri extends BaseColumns {
    String TABLE_NAME = "t_parametri";
    String NOME = "nome";
    String DATA_NASCITA = "data_nascita";
    String MAIL_MEDICO = "mail_medico";
    String SESSO = "sesso";
    String COGNOME = "cognome";
    /**
     * These six values equal the period names that DiarioListAdapter compares against the result
     * of Utility.getperiodforDiario.
     */
    String DIGIUNO = "digiuno";
    String MATTINO = "mattino";
    String PRIMO_POMERIGGIO = "primo_pomeriggio";
    String TARDO_POMERIGGIO = "tardo_pomeriggio";
    String SERA = "sera";
    String NOTTE = "notte";
    /**
     * These four values are the period names that DiarioListAdapter maps onto its custom7riga to
     * custom10riga cells.
     */
    String PERIODOCUSTOMS1 = "periodocustoms1";
    String PERIODOCUSTOMS2 = "periodocustoms2";
    String PERIODOCUSTOMS3 = "periodocustoms3";
    String PERIODOCUSTOMS4 = "periodocustoms4";
    String LIVELLO_BASSO = "livello_basso";
    String LIVELLO_ALTO = "livello_alto";
    String UM_GLICEMIA = "um_glicemia";
    String UM_CARBOIDRATI = "um_carboidrati";
    String SHOW_DELETE = "show_delete";
    String WEB_SERVER = "web_server";
    String WEB_SERVER_AUTO = "web_server_auto";
    String CHETONI = "chetoni";
    String SHEALTH = "shealth";
    String INSULINA = "insulina";
    String BARCODE_AREO = "barcode_areo";
    String AREO_NFC_BT = "areo_nfc_bt";
    String METER = "meter";
    String PID = "PID";
    String NOAREO_BT_BTLE = "noareo_bt_btle";

}
