/*
 * Static helpers: parsing a date string into a Calendar, giving a TextView the regular or bold
 * font from the app's assets, showing a long toast and zero-padding a number to two digits.
 */
package dk.dalvidex.util;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class AppUtils {

    // Returns null when the text cannot be parsed with the given format
    public static Calendar parseDate(final String dateString, final String format) {
        // The pattern is read in the default locale, which governs month and day names.
        final SimpleDateFormat aFormat = new SimpleDateFormat(format, Locale.getDefault());
        Date aDate = null;

        try {
            // DateFormat.parse only needs a matching start, so text after a parsed date is
            // ignored.
            aDate = aFormat.parse(dateString);
        }
        catch (ParseException e) {
            e.printStackTrace();
            return null;
        }

        final Calendar aCalendar = Calendar.getInstance();

        if (aDate != null) {
            aCalendar.setTime(aDate);
        }

        return aCalendar;
    }

    public static void setPoliceFont(final Context aContext, final TextView field) {
        // A new Typeface is built from the asset on every call.
        Typeface typeFace = Typeface.createFromAsset(aContext.getAssets(), "fonts/dalvidex.ttf");
        field.setTypeface(typeFace);
    }

    public static void setPoliceBoldFont(final Context aContext, final TextView field) {
        Typeface typeFace = Typeface.createFromAsset(aContext.getAssets(), "fonts/dalvidex_bold.ttf");
        field.setTypeface(typeFace);
    }

    public static void showToast(final Context aContext, final String message) {
        Toast.makeText(aContext, message, Toast.LENGTH_LONG).show();
    }

    public static String formatTwoDigits(final int digit) {
        // Pads to at least two digits: 5 gives "05", 123 stays "123"; digits follow the default
        // locale.
        return String.format(Locale.getDefault(), "%02d", digit);
    }
}
