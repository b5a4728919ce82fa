/*
 * Stand-in for Firebase In-App Messaging (com.google.firebase:firebase-inappmessaging-display),
 * because the Firebase SDK and its servers can't be had here. It only keeps the suppression flag;
 * no campaign is ever shown. Written from the app's calls only.
 */
package com.google.firebase.inappmessaging;

public class FirebaseInAppMessaging {

    private static FirebaseInAppMessaging instance;

    private boolean messagesSuppressed;

    public static synchronized FirebaseInAppMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseInAppMessaging();
        }
        return instance;
    }

    public void setMessagesSuppressed(Boolean suppressed) {
        this.messagesSuppressed = suppressed;
    }

}
