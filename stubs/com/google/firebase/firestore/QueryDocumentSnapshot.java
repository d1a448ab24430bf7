/* Stand-in for firebase-firestore's query result document, which always exists. */
package com.google.firebase.firestore;

import java.util.Map;

public class QueryDocumentSnapshot extends DocumentSnapshot {
  QueryDocumentSnapshot(FirebaseFirestore store, String path, Map<String, Object> data) { super(store, path, data); }
}
