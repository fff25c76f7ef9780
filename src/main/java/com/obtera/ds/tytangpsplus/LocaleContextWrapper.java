/*
 * Wraps a Context so that its resources use a chosen language. The selected language sets the JVM
 * default locale and the configuration's locale. On API 17 and later a new configuration context
 * is created; before that the existing resources are updated in place. An empty string leaves the
 * context unchanged but still wrapped.
 */
package com.obtera.ds.tytangpsplus;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

public class LocaleContextWrapper extends ContextWrapper {
    public LocaleContextWrapper(Context base) {
        super(base);
    }

    public static ContextWrapper wrapContextWithLocale(Context context, String selectedLanguage) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();

        // The language must not be null, or equals throws; an empty string skips every locale
        // change.
        if (!selectedLanguage.equals("")) {
            Locale locale = new Locale(selectedLanguage);
            // Changes the default Locale for the whole process, not just for this context.
            Locale.setDefault(locale);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                setConfigurationLocale(configuration, locale);
            } else {
                setConfigurationLocaleLegacy(configuration, locale);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                configuration.setLayoutDirection(locale);
                // A new context built from the configuration replaces the one passed in; the older
                // branch changes the shared resources instead.
                context = context.createConfigurationContext(configuration);
            } else {
                resources.updateConfiguration(configuration, resources.getDisplayMetrics());
            }
        }
        return new LocaleContextWrapper(context);
    }

    @TargetApi(Build.VERSION_CODES.N)
    public static void setConfigurationLocale(Configuration configuration, Locale locale) {
        configuration.setLocale(locale);
    }

    @SuppressWarnings("deprecation")
    public static void setConfigurationLocaleLegacy(Configuration configuration, Locale locale) {
        configuration.locale = locale;
    }
}
