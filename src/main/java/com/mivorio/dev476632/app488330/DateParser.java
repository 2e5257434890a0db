package com.mivorio.dev476632.app488330;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates of podcast feeds: RFC 822 (RSS pubDate) and ISO 8601 forms.
 */
public final class DateParser {
    private static final String[] FORMATS = {
            "EEE, d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm:ss zzz", "d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm Z", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"
    };

    /**
     * @return the date, or null when the text is in no known form
     */
    public static Date parse(String text) {
        if (text != null) {
            for (String format : FORMATS) {
                try {
                    return new SimpleDateFormat(format, Locale.US).parse(text.trim());
                } catch (ParseException ignored) {
                }
            }
        }
        return null;
    }
}
