// Stand-in for the host's date helper: an XML Schema date-time in UTC.
package com.ibm.rfidic.utils.globalization;

import java.util.Date;

public class DateGlobalizationHelper {

    public static String formatToXMLDateTime(Date date) {
        return date.toInstant().toString();
    }
}
