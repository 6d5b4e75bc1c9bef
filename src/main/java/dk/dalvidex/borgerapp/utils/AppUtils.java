/*
 * Static helpers that share no mutable state, only the two weekday tables. The header builders
 * hand out a new map on each call, which callers may extend. formatWeekdays turns each token into
 * a day with parseWeekday, marks it in a seven-slot array and then writes runs of days.
 * isAllDayRange reads both ends with parseMinutes. collapse and expand animate the view's layout
 * height. The keyboard helper walks the view tree recursively. The plate and frame helpers all
 * clean their input with normalize first.
 */
package dk.dalvidex.borgerapp.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import dk.dalvidex.borgerapp.api.DeviceData;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Helpers shared by the requests and the screens: request headers, the device info every request
 * body carries, opening-hour text, show/hide animations, the soft keyboard and how plate and frame
 * numbers are shown.
 */
public final class AppUtils {

    /**
     * Monday first, so an index here is the same as parseWeekday's 0-6 result and the open array's
     * slot in formatWeekdays.
     */
    private static final String[] WEEKDAYS = {"Man", "Tir", "Ons", "Tor", "Fre", "Lør", "Søn"};
    /**
     * Matched by prefix in parseWeekday and kept lowercase to match the lowercased input; the
     * order must stay the same as WEEKDAYS.
     */
    private static final String[] WEEKDAY_NAMES = {"mandag", "tirsdag", "onsdag", "torsdag", "fredag", "lørdag", "søndag"};

    /**
     * Headers of the JSON requests: the body is sent as UTF-8 JSON and JSON is expected back.
     */
    public static Map<String, String> getBaseHeaders() {
        // A new map on every call, so getAppHeaders can add to it without changing the headers
        // another caller got.
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json; charset=utf-8");
        headers.put("Accept", "application/json");
        return headers;
    }

    /**
     * Headers of the news service: the JSON headers, asking for the answer in UTF-8 as well.
     */
    public static Map<String, String> getAppHeaders() {
        // Adds to getBaseHeaders' new map, so the result holds three entries.
        Map<String, String> headers = getBaseHeaders();
        headers.put("Accept-Charset", "utf-8");
        return headers;
    }

    /**
     * The device info sent with every request: platform "Android" and the OS version.
     */
    public static DeviceData.DeviceInfo buildClientInfo(Context ctx) {
        DeviceData.DeviceInfo info = new DeviceData.DeviceInfo();
        info.platform = "Android";
        info.osVersion = Build.VERSION.RELEASE;
        return info;
    }

    /**
     * Turns the weekdays of an opening-hour row into short day names. The days may be given as
     * numbers (1 is Monday, 7 Sunday) or as Danish day names, separated by anything else. Three or
     * more days in a row become a span, e.g. "1,2,3,4,5,7" gives "Man-Fre, Søn,". Every entry is
     * followed by a comma, so the text always ends in one comma that callers cut off.
     */
    public static String formatWeekdays(Context ctx, String days) {
        // One flag per weekday, Monday at 0; a day given twice only sets its flag again, so
        // "1,mandag" gives "Man,".
        boolean[] open = new boolean[7];
        if (days != null) {
            // Lowercased with the root locale so the Danish names match whatever the device's
            // language is. Splitting on runs of anything but letters and digits turns "man. - fre"
            // into "man" and "fre": those are two single days, not a span. A leading separator
            // yields an empty first token, which parseWeekday rejects.
            for (String part : days.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
                int day = parseWeekday(part);
                if (day >= 0) {
                    open[day] = true;
                }
            }
        }

        StringBuilder text = new StringBuilder();
        int day = 0;
        while (day < 7) {
            if (!open[day]) {
                day++;
                continue;
            }
            // Stretches last to the end of the run of open days. Runs never wrap from Sunday to
            // Monday, so "6,7,1" gives "Man, Lør, Søn,".
            int last = day;
            while (last + 1 < 7 && open[last + 1]) {
                last++;
            }
            if (text.length() > 0) {
                text.append(' ');
            }
            // Only three or more days in a row become a span; two in a row are written singly,
            // e.g. "1,2" gives "Man, Tir,".
            if (last - day >= 2) {
                text.append(WEEKDAYS[day]).append('-').append(WEEKDAYS[last]).append(',');
            } else {
                for (int d = day; d <= last; d++) {
                    text.append(d > day ? " " : "").append(WEEKDAYS[d]).append(',');
                }
            }
            // The day after a run is closed or past Sunday, so the next run starts no earlier than
            // this.
            day = last + 1;
        }

        // With no recognised day (null, empty or unknown text) the result is a lone ",", so
        // callers that cut off the last character get "" rather than an exception.
        return text.length() > 0 ? text.toString() : ",";
    }

    // Index 0-6 (Monday first) of one weekday, or -1 when the text names none
    private static int parseWeekday(String part) {
        // Empty tokens come from a separator at the start of the text.
        if (part.length() == 0) {
            return -1;
        }
        // Only a single digit 1-7 counts; "0", "8" or "12" fall through to the name check, match
        // no name and give -1.
        if (part.matches("[1-7]")) {
            return Integer.parseInt(part) - 1;
        }
        for (int i = 0; i < 7; i++) {
            // At least three letters are needed, so "man", "mand" and "mandag" all give 0, "ma"
            // gives -1, and text longer than the full name (e.g. "mandagen") gives -1.
            if (WEEKDAY_NAMES[i].startsWith(part) && part.length() >= 3) {
                return i;
            }
        }
        return -1;
    }

    /**
     * True when a "from-to" range spans the whole day: both ends the same time (e.g.
     * "00:00-00:00") or midnight to the end of the day ("00:00-23:59", "00:00-24:00").
     */
    public static boolean isAllDayRange(String range) {
        // Splits at the first '-'. A null range throws NullPointerException here.
        int split = range.indexOf('-');
        if (split < 0) {
            return false;
        }
        int from = parseMinutes(range.substring(0, split));
        int to = parseMinutes(range.substring(split + 1));
        // If either end can't be read, the range is not treated as all day.
        if (from < 0 || to < 0) {
            return false;
        }
        // 23 * 60 + 59 is 1439, so "00:00-23:59" (1439) and "00:00-24:00" (1440) pass, while
        // "00:00-23:58" (1438) does not; from == to covers "08:00-08:00".
        return from == to || (from == 0 && to >= 23 * 60 + 59);
    }

    // Minutes after midnight of "HH", "HH:mm" or "HH:mm:ss" (also with '.'), or -1
    private static int parseMinutes(String time) {
        // Splitting on ':' or '.' lets "8.30" give 510; any seconds part is ignored. An empty end
        // gives [""], whose parseInt throws and so yields -1.
        String[] parts = time.trim().split("[:.]");
        try {
            int hours = Integer.parseInt(parts[0]);
            // Neither part is range-checked: "24:00" gives 1440, which isAllDayRange relies on.
            int minutes = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
            return hours * 60 + minutes;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Shrinks the view to nothing over ms milliseconds and then hides it (GONE).
     */
    public static void collapse(final View view, int ms) {
        // The height measured at the last layout pass. A view never laid out measures 0 and then
        // only disappears at the end.
        final int initialHeight = view.getMeasuredHeight();

        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // On the last frame the view goes GONE and gets WRAP_CONTENT back, so a later
                // expand or a plain VISIBLE shows it at its natural size.
                if (interpolatedTime >= 1) {
                    view.setVisibility(View.GONE);
                    view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                } else {
                    // Linear shrink: 200 px at 0.25 gives 200 - 50 = 150.
                    view.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                }
                // A changed layout height only takes effect after a layout request.
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // Without a duration the animation would finish at once; interpolatedTime follows the
        // default interpolator.
        animation.setDuration(ms);
        view.startAnimation(animation);
    }

    /**
     * Shows the view and grows it from (almost) nothing to its natural height over ms milliseconds.
     */
    public static void expand(final View view, int ms) {
        // Measures against the parent's current width so wrapping content gets its real height.
        // Without a parent, or with a parent not yet laid out (width 0), the width is
        // unconstrained.
        View parent = (View) view.getParent();
        int widthSpec = parent != null && parent.getWidth() > 0
                ? View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // An unspecified height lets the view report the full height of its content.
        view.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = view.getMeasuredHeight();

        // One pixel rather than 0: a view of height 0 may never be drawn, so its animation would
        // not run.
        view.getLayoutParams().height = 1;
        // Made visible only after the height is 1, so it does not flash at full height before the
        // first frame.
        view.setVisibility(View.VISIBLE);

        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // A target of 300 gives 150 at 0.5 and max(1, 0) = 1 at 0.001. The last frame
                // switches to WRAP_CONTENT so later content changes still resize the view.
                view.getLayoutParams().height = interpolatedTime >= 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : Math.max(1, (int) (targetHeight * interpolatedTime));
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        animation.setDuration(ms);
        view.startAnimation(animation);
    }

    /**
     * Hides the soft keyboard from the focused view of the activity (or its window).
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // With nothing focused, the decor view still supplies the window token needed below.
        View focused = activity.getCurrentFocus();
        if (focused == null) {
            focused = activity.getWindow().getDecorView();
        }
        imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
    }

    /**
     * Touching the view, or any view inside it that is not a text field, hides the keyboard. The
     * touch itself still goes on to the view.
     */
    public static void setupHideKeyboardOnTouch(final Activity activity, View view) {
        // Text fields keep their own touch handling, so tapping one can still bring the keyboard
        // up.
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideKeyboard(activity);
                    // Returning false leaves the event unconsumed, so clicks and scrolling still
                    // reach the view.
                    return false;
                }
            });
        }

        // Covers only the views present now; views added later get no listener. Any touch listener
        // already set on a view is replaced.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setupHideKeyboardOnTouch(activity, group.getChildAt(i));
            }
        }
    }

    /**
     * 0 for a Danish registration plate (two letters and up to five digits, e.g. "AB12345"), 1 for
     * a frame number (VIN: 17 letters and digits without I, O and Q), -1 for anything else. Spaces
     * and case are ignored.
     */
    public static int detectFormat(String number) {
        // Null becomes "", which matches neither pattern and gives -1.
        String plain = normalize(number);
        // "ab 123" is cleaned to "AB123" and gives 0. A plate is at most 7 characters, so it can
        // never also pass the 17-character check below.
        if (plain.matches("[A-ZÆØÅ]{2}[0-9]{1,5}")) {
            return 0;
        }
        // The class skips I, O and Q; a 17-character string containing any of them gives -1.
        if (plain.matches("[A-HJ-NPR-Z0-9]{17}")) {
            return 1;
        }
        return -1;
    }

    /**
     * A registration plate as shown on the plate: "ab12345" gives "AB 12 345".
     */
    public static String formatPlate(String number) {
        // Expects a value detectFormat reported as 0; fewer than two characters throws
        // StringIndexOutOfBoundsException.
        String plain = normalize(number);
        String letters = plain.substring(0, 2);
        String digits = plain.substring(2);
        // The last three digits are split off: "AB12345" gives "AB 12 345", "AB1234" gives "AB 1
        // 234" and "AB123" stays "AB 123".
        if (digits.length() > 3) {
            digits = digits.substring(0, digits.length() - 3) + " " + digits.substring(digits.length() - 3);
        }
        return letters + " " + digits;
    }

    /**
     * A frame number in upper case without spaces.
     */
    public static String formatFrameNumber(String number) {
        return normalize(number);
    }

    /**
     * Removes all whitespace, not only at the ends, and upper-cases with the root locale so the
     * result does not depend on the device's language.
     */
    private static String normalize(String number) {
        return number == null ? "" : number.replaceAll("\\s+", "").toUpperCase(Locale.ROOT);
    }
}
