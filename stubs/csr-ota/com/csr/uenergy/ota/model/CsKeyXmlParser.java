// Stand-in for the CSR uEnergy OTA update library (a device's update protocol, not served by any registry): reads the CS keys
// of one firmware build from the CS key database, an XML file of this form:
//   <cskeys>
//     <build id="12">
//       <key name="bdaddr" id="1" offset="0" length="3"/>
//       ...
//     </build>
//   </cskeys>
package com.csr.uenergy.ota.model;

import android.os.Environment;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class CsKeyXmlParser {

    /** A database on storage, used instead of the one bundled with the app when present. */
    public static final String CSKEY_XML_FILE =
            new File(Environment.getExternalStorageDirectory(), "cskey_db.xml").getPath();

    /**
     * The keys of build buildId, or of the first build in the file when buildId is 0; an empty
     * list when the file has no such build.
     */
    public List<CskeyItem> parse(InputStream in, int buildId) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, null);
        List<CskeyItem> keys = new ArrayList<>();
        boolean inBuild = false;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG && parser.getName().equals("build")) {
                inBuild = buildId == 0 || Integer.parseInt(parser.getAttributeValue(null, "id")) == buildId;
            } else if (event == XmlPullParser.START_TAG && parser.getName().equals("key") && inBuild) {
                keys.add(new CskeyItem(parser.getAttributeValue(null, "name"),
                        intAttribute(parser, "id"), intAttribute(parser, "offset"), intAttribute(parser, "length")));
            } else if (event == XmlPullParser.END_TAG && parser.getName().equals("build") && inBuild) {
                break;
            }
        }
        return keys;
    }

    private static int intAttribute(XmlPullParser parser, String name) throws XmlPullParserException {
        String value = parser.getAttributeValue(null, name);
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new XmlPullParserException("Bad " + name + " \"" + value + "\"", parser, e);
        }
    }
}
