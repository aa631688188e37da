// A plain stand-in for Firebase's FirebaseApp (the real library is not served): initializing does nothing.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    public static FirebaseApp initializeApp(Context context) {
        return new FirebaseApp();
    }
}
