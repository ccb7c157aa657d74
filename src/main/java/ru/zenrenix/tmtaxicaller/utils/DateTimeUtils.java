package ru.zenrenix.tmtaxicaller.utils;

public class DateTimeUtils
{
    /**
     * Minutes as "25 min", or "1 h 05 min" from an hour on.
     */
    public static String formatTimeSpan(int minutes)
    {
        // E.g. 65 gives "1 h 05 min"; a negative count such as -65 gives "-65 min".
        int hours = minutes / 60;
        return hours > 0 ? String.format("%d h %02d min", hours, minutes % 60) : String.format("%d min", minutes);
    }
}
