/* Stand-in for firebase-firestore's transaction: reads see the store, writes wait for the commit. */
package com.google.firebase.firestore;

import java.util.LinkedHashMap;
import java.util.Map;

public class Transaction {
  public interface Function<T> { T apply(Transaction transaction) throws FirebaseFirestoreException; }

  final FirebaseFirestore store;
  final Map<String, Map<String, Object>> writes = new LinkedHashMap<>();

  Transaction(FirebaseFirestore store) { this.store = store; }

  /**
   * Reads after writes are allowed here, while firebase-firestore's transactions reject them.
   */
  public DocumentSnapshot get(DocumentReference reference) throws FirebaseFirestoreException { return store.read(reference.path); }

  public Transaction set(DocumentReference reference, Map<String, Object> data) { writes.put(reference.path, data); return this; }
}
