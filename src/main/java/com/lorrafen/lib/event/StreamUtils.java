/*
 * Reads a whole InputStream into one String, then closes it.
 */
package com.lorrafen.lib.event;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;

public final class StreamUtils {

    /**
     * With no charset given, InputStreamReader decodes with the platform default. Closing the
     * reader also closes the stream.
     */
    public static String readToString(InputStream is) throws IOException {
        final char[] buf = new char[8192];
        InputStreamReader reader = new InputStreamReader(is);
        StringWriter writer = new StringWriter();
        int i;

        // read returns the number of chars filled, or -1 at the end, so only that many chars of
        // buf are written.
        while (-1 != (i = reader.read(buf))) {
            writer.write(buf, 0, i);
        }

        reader.close();

        return writer.toString();
    }
}
