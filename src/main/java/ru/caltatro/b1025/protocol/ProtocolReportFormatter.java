/*
 * Turns microseconds into signed, rounded milliseconds with root-locale digits; for example 1500
 * gives "+2" and -400 gives "0".
 */
package ru.caltatro.b1025.protocol;

import java.util.Locale;

/** Locale-stable numeric fragments for report assembly. */
final class ProtocolReportFormatter {
    private ProtocolReportFormatter() {}

    static String signedMillis(long micros) {
        long millis = Math.round(micros / 1000.0);
        if (millis == 0L) return "0";
        return String.format(Locale.ROOT, "%+d", millis);
    }
}
