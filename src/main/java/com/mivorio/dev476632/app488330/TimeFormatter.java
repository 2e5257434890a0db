package com.mivorio.dev476632.app488330;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

public final class TimeFormatter {
    /** "m:ss", or "h:mm:ss" from an hour on; a negative time reads as 0:00. */
    public static String formatSeconds(int seconds) {
        seconds = Math.max(seconds, 0);
        int hours = seconds / 3600;
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    public static String formatMillis(int millis) {
        return formatSeconds(millis / 1000);
    }

    /** format with the two sizes as its first and second arguments, e.g. "1.2 MB of 3.4 MB". */
    public static String formatByteProgress(Context context, long progressBytes, long totalBytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, progressBytes),
                Formatter.formatShortFileSize(context, totalBytes));
    }

    public static String formatByteCount(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    public static int toKilobytes(long bytes) {
        return (int) (bytes / 1024);
    }
}
