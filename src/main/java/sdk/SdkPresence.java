package sdk;

/**
 * Whether an ad network's SDK is part of this build: its entry class can be loaded.
 */
final class SdkPresence {

    private SdkPresence() {
    }

    static boolean has(String className) {
        try {
            Class.forName(className, false, SdkPresence.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }
}
