package com.synoza.util;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * The language the user chose for the app (preference lang); without one the system's applies.
 */
public class LocaleManager {

    /**
     * Applies the saved language to the context's resources and returns a context in it; the
     * context itself when no language is saved.
     */
    public static Context setLocale(Context context) {
        String lang = Config.getActivityPreferences(context).getString("lang", "");
        if (lang.equals("")) {
            return context;
        }
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
        return context.createConfigurationContext(config);
    }

    public static void saveLang(Context context, String lang) {
        Config.getActivityPreferences(context).edit().putString("lang", lang).apply();
    }

    /** The string in the saved language. */
    public static String getResourceString(Context context, int id) {
        return setLocale(context).getString(id);
    }
}
