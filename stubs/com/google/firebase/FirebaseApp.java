// Stand-in for Firebase's FirebaseApp (firebase-common): one configured app, by name and app id.
package com.google.firebase;

public final class FirebaseApp {
    public final String name;
    public final String applicationId;

    public FirebaseApp(String name, String applicationId) {
        this.name = name;
        this.applicationId = applicationId;
    }
}
