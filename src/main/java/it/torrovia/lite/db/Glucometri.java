/*
 * Names the t_glucometri table and its columns, on top of the _id and _count names inherited from
 * BaseColumns.
 */
package it.torrovia.lite.db;

import android.provider.BaseColumns;

/**
 * Interface for Database GLUCOMETRI
 */
public interface Glucometri extends BaseColumns {
    String TABLE_NAME = "t_glucometri";
    String SERIAL = "serial";
    String LAST_DW_INDEX = "last_dw_index";
    String LAST_DW_INDEX_KET = "last_dw_index_ket";
    String LAST_DW_DATA = "data";
    String LAST_DW_ORA = "ora";
    String LAST_DW_RISULTATO = "risultato";

}
