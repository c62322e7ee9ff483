package com.fenvetor.newjersey;

import android.content.Context;

/**
 * The app's name, for share texts.
 */
final class AppUtils {

    private AppUtils() {
    }

    /** The string resource of the app's name, 0 when it has none. */
    static int getAppId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getAppName(Context context, int appId) {
        return appId > 0 ? context.getString(appId)
                : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
