package com.lorrolia.laguthomasaryamp3;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates kept as UTC text in one format, which sorts in time order as text.
 */
final class DateUtil
{
    private static final String FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    private static SimpleDateFormat format()
    {
        SimpleDateFormat format = new SimpleDateFormat(FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    static String getNowUtcString()
    {
        return format().format(new Date());
    }

    // Null for text that is not in the format.
    static Date parseDate(String text)
    {
        try
        {
            return format().parse(text);
        }
        catch (ParseException e)
        {
            return null;
        }
    }
}
