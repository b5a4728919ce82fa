/*
 * Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore), because the Firebase SDK
 * and its servers can't be had here. Documents are kept in memory for the life of the process;
 * writes complete at once. Written from the app's calls only.
 */
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.Map;

public class FirebaseFirestore {

    private static FirebaseFirestore instance;

    /** Documents by path "collection/document". */
    final Map<String, Map<String, Object>> documents = new HashMap<String, Map<String, Object>>();

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
        }
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

}
