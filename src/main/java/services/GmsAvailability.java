package services;

/** Whether Google's services (Firebase, Play Billing) are in this build. */
public final class GmsAvailability {

    private GmsAvailability() {
    }

    public static boolean isAvailable() {
        return present("com.google.firebase.FirebaseApp");
    }

    static boolean present(String className) {
        try {
            Class.forName(className, false, GmsAvailability.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
