/* Stand-in for firebase-firestore's document reference over the in-memory store. */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;
import java.util.Map;

public class DocumentReference {
  final FirebaseFirestore store; final String path;

  DocumentReference(FirebaseFirestore store, String path) { this.store = store; this.path = path; }

  public String getId() { return path.substring(path.lastIndexOf('/') + 1); }

  public CollectionReference collection(String name) { return new CollectionReference(store, path + "/" + name); }

  public Task<DocumentSnapshot> get() { return Tasks.forResult(store.read(path)); }

  /**
   * The source is ignored here, while a Source.CACHE read in firebase-firestore fails when nothing
   * is cached.
   */
  public Task<DocumentSnapshot> get(Source source) { return get(); }

  /** Replaces the whole document. */
  public Task<Void> set(Map<String, Object> data) { store.write(path, data); return Tasks.forResult(null); }

  public Task<Void> update(Map<String, Object> fields) {
    synchronized (store) {
      Map<String, Object> old = store.documents.get(path);
      if (old == null) return Tasks.forException(new FirebaseFirestoreException("No document to update: " + path, FirebaseFirestoreException.Code.NOT_FOUND));
      // Dotted keys stay literal here, while firebase-firestore's update treats them as nested
      // field paths.
      Map<String, Object> merged = new LinkedHashMap<>(old); merged.putAll(fields);
      store.write(path, merged);
      return Tasks.forResult(null);
    }
  }

  /** Pairs of field and value, as the real client takes them. */
  public Task<Void> update(String field, Object value, Object... more) {
    Map<String, Object> fields = new LinkedHashMap<>(); fields.put(field, value);
    // An odd trailing field is dropped here, while firebase-firestore throws
    // IllegalArgumentException.
    for (int i = 0; i + 1 < more.length; i += 2) fields.put((String) more[i], more[i + 1]);
    return update(fields);
  }

  public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) { return addSnapshotListener(MetadataChanges.EXCLUDE, listener); }

  /** With INCLUDE, as the real client, the first event is the local cache's copy and the next one the store's confirmation. */
  public ListenerRegistration addSnapshotListener(MetadataChanges changes, EventListener<DocumentSnapshot> listener) {
    Object[] watch = {path, listener, null};
    synchronized (store) {
      store.watches.add(watch); DocumentSnapshot now = store.read(path);
      if (changes == MetadataChanges.INCLUDE) FirebaseFirestore.deliver(watch, new DocumentSnapshot(store, path, now.data, true));
      FirebaseFirestore.deliver(watch, now);
    }
    return () -> { watch[2] = Boolean.TRUE; store.watches.remove(watch); };
  }
}
