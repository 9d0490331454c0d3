// Stand-in for the Facebook SDK's app events logger, which no registry serves: it records nothing.
package com.facebook;

import android.content.Context;

public class AppEventsLogger {
    public static void activateApp(Context context) {
    }

    public static void deactivateApp(Context context) {
    }
}
