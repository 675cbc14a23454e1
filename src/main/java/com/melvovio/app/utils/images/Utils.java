package com.melvovio.app.utils.images;

import android.util.Patterns;

public class Utils {

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /** A new unique id for a row the app creates itself. */
    public static String generateId() {
        return java.util.UUID.randomUUID().toString();
    }
}
