/*
 * Holds the Application in a volatile static so every thread sees the latest value;
 * setApplicationIfAbsent keeps the first one stored, while setApplication overwrites it.
 */
package app.lifecycle;

import android.app.Application;

public abstract class AppHolder {

    private static volatile Application application;

    public static void setApplicationIfAbsent(Application app) {
        if (application == null) {
            application = app;
        }
    }

    public static Application getApplication() {
        return application;
    }

    public static void setApplication(Application application) {
        AppHolder.application = application;
    }
}
