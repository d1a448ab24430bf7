/* Stand-in for firebase-firestore's collection reference over the in-memory store. */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.Map;

public class CollectionReference extends Query {
  private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
  private static final SecureRandom RANDOM = new SecureRandom();

  CollectionReference(FirebaseFirestore store, String path) { super(store, path); }

  public DocumentReference document(String id) { return new DocumentReference(store, path + "/" + id); }

  /** Stores the data under a new 20-character id, as the real client names added documents. */
  public Task<DocumentReference> add(Map<String, Object> data) {
    StringBuilder id = new StringBuilder();
    for (int i = 0; i < 20; i++) id.append(ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length())));
    DocumentReference reference = document(id.toString());
    store.write(reference.path, data);
    return Tasks.forResult(reference);
  }
}
