package dk.dalvidex.borgerapp.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;

import dk.dalvidex.network.ClientConfig;
import dk.dalvidex.borgerapp.R;

public final class AppPrefs {

    /**
     * ARGB_8888 uses 4 bytes per pixel. RGB_565 uses 2 bytes per pixel and has no alpha channel.
     */
    public static final Bitmap.Config HIGH_QUALITY_CONFIG = Bitmap.Config.ARGB_8888;
    public static final Bitmap.Config LOW_QUALITY_CONFIG = Bitmap.Config.RGB_565;
    public static final int sdkVersion = Build.VERSION.SDK_INT;

    /**
     * Both keys live in the "dk.dalvidex.borgerapp" preferences file, opened in private mode (0).
     */
    private static final String PREF_KREDS = "dk.dalvidex.borgerapp.kreds";
    private static final String PREF_KREDSTMP = "dk.dalvidex.borgerapp.kredstmp";

    /**
     * Retrieves the district ID from the shared preferences
     *
     * @param ctx Caller context
     * @return District ID, or -1 if none is saved
     */
    public static int getKreds(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("dk.dalvidex.borgerapp", Context.MODE_PRIVATE);
        // -1 means no district has been saved; callers must handle it.
        return prefs.getInt(PREF_KREDS, -1);
    }

    /**
     * Saves the district ID to the shared preferences
     *
     * @param ctx Caller context
     * @param id  District ID
     */
    public static void setKreds(Context ctx, int id) {
        SharedPreferences prefs = ctx.getSharedPreferences("dk.dalvidex.borgerapp", Context.MODE_PRIVATE);
        // commit() writes synchronously on the calling thread, and its success result is ignored
        // here.
        prefs.edit().putInt(PREF_KREDS, id).commit();
    }

    /**
     * Retrieves the district ID saved temporarily in the shared preferences
     *
     * @param ctx Caller context
     * @return District ID, or -1 if none is saved
     */
    public static int getKredsTmp(Context ctx) {
        // Kept under its own key, so writing it never changes what getKreds returns.
        SharedPreferences prefs = ctx.getSharedPreferences("dk.dalvidex.borgerapp", Context.MODE_PRIVATE);
        return prefs.getInt(PREF_KREDSTMP, -1);
    }

    /**
     * Saves the district ID temporarily to the shared preferences
     *
     * @param ctx Caller context
     * @param id  District ID
     */
    public static void setKredsTmp(Context ctx, int id) {
        SharedPreferences prefs = ctx.getSharedPreferences("dk.dalvidex.borgerapp", Context.MODE_PRIVATE);
        prefs.edit().putInt(PREF_KREDSTMP, id).commit();
    }

    /**
     * The client always uses the production base URL from resources. The readTestSetFlag results
     * are discarded, so the stored test set never affects the config.
     */
    public static ClientConfig createApiClient(final Context ctx) {
        readTestSetFlag(ctx);
        String key = "YOUR_API_KEY";

        // Read api_url from the resources
        String url = ctx.getString(R.string.api_url_base_prod);
        readTestSetFlag(ctx);
        readTestSetFlag(ctx);

        return new ClientConfig(key, url);
    }

    // Reads the stored test set, but always returns 0
    private static int readTestSetFlag(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("dk.dalvidex.borgerapp", Context.MODE_PRIVATE);
        prefs.getInt("dk.dalvidex.borgerapp.testSet", 0);
        return 0;
    }
}
