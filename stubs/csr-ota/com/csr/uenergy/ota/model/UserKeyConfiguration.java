// Stand-in for the CSR uEnergy OTA update library (a device's update protocol, not served by any registry): the user keys
// that say how an update goes, read from a file of "name=value" lines ('#' starts a comment):
//   confirmation_method=1
//   upgrade_behaviour=1
// A missing or unreadable value counts as 0.
package com.csr.uenergy.ota.model;

import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class UserKeyConfiguration {

    private static final String TAG = "UserKeyConfiguration";

    private int confirmationMethod;
    private int upgradeBehaviour;

    public void load(String path) {
        try (InputStream in = new FileInputStream(path)) {
            load(in);
        } catch (IOException e) {
            Log.w(TAG, "Cannot read " + path, e);
        }
    }

    public void load(InputStream in) {
        Properties keys = new Properties();
        try {
            keys.load(in);
        } catch (IOException e) {
            Log.w(TAG, "Cannot read the user keys", e);
        }
        confirmationMethod = intValue(keys, "confirmation_method");
        upgradeBehaviour = intValue(keys, "upgrade_behaviour");
    }

    public int getConfirmationMethod() {
        return confirmationMethod;
    }

    public int getUpgradeBehaviour() {
        return upgradeBehaviour;
    }

    private static int intValue(Properties keys, String name) {
        try {
            return Integer.parseInt(keys.getProperty(name, "0").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
