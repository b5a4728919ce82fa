/*
 * Stand-in for a Cloud Firestore collection reference (com.google.firebase:firebase-firestore),
 * because the Firebase SDK can't be had here. See FirebaseFirestore.
 */
package com.google.firebase.firestore;

public class CollectionReference {

    private final FirebaseFirestore firestore;
    private final String path;

    CollectionReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(firestore, path + "/" + documentPath);
    }

}
