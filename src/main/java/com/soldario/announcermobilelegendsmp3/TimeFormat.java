package com.soldario.announcermobilelegendsmp3;

import java.util.Locale;

public class TimeFormat {

    /**
     * Formats milliseconds as m:ss, or h:mm:ss from one hour on.
     */
    public static String format(int milliseconds) {
        // Truncated to whole seconds. For example, 95999 gives "1:35" and 3723000 gives "1:02:03".
        int seconds = milliseconds / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
