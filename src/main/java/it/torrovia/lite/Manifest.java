/*
 * Holds the two permission name strings, READ and WRITE, as constants.
 */
package it.torrovia.lite;

public final class Manifest {
    public static final class permission {
        public static final String READ="sharingdb.android.lite.permission.READ";
		public static final String WRITE="editdb.android.lite.permission.WRITE";
    }
}
