// Stand-in for a Cloud Firestore document reference: what add answers; the code reads nothing of it.
package com.google.firebase.firestore;

public class DocumentReference {
    DocumentReference() {
    }
}
