/*
 * Stand-in for a Cloud Firestore document reference (com.google.firebase:firebase-firestore),
 * because the Firebase SDK can't be had here. set() replaces the document held in memory and
 * returns a completed Task.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class DocumentReference {

    private final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public Task<Void> set(Object data) {
        synchronized (firestore) {
            firestore.documents.put(path, new HashMap<String, Object>((Map<String, Object>) data));
        }
        return Tasks.forResult(null);
    }

}
