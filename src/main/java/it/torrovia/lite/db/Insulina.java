/*
 * Names the t_insulina table and its description column, plus the BaseColumns names.
 */
package it.torrovia.lite.db;

import android.provider.BaseColumns;

/**
 * Interface for Database INSULINA
 */
public interface Insulina extends BaseColumns{
    String TABLE_NAME = "t_insulina";
    String DESC_INSULINA = "desc_insulina";
}
