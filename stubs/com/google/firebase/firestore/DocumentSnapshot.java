/* Stand-in for firebase-firestore's document snapshot: a copy of the document at read time. */
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.util.Map;

public class DocumentSnapshot {
  final FirebaseFirestore store; final String path; final Map<String, Object> data; final boolean fromCache;

  DocumentSnapshot(FirebaseFirestore store, String path, Map<String, Object> data) { this(store, path, data, false); }

  DocumentSnapshot(FirebaseFirestore store, String path, Map<String, Object> data, boolean fromCache) { this.store = store; this.path = path; this.data = data; this.fromCache = fromCache; }

  public boolean exists() { return data != null; }

  public String getId() { return path.substring(path.lastIndexOf('/') + 1); }

  public DocumentReference getReference() { return new DocumentReference(store, path); }

  public SnapshotMetadata getMetadata() { return new SnapshotMetadata(fromCache); }

  public Map<String, Object> getData() { return data; }

  /**
   * Dotted names are literal keys here, while firebase-firestore reads them as nested paths.
   */
  public Object get(String field) { return data == null ? null : data.get(field); }

  /**
   * Other types give null here, while firebase-firestore's typed getters throw.
   */
  public String getString(String field) { Object v = get(field); return v instanceof String ? (String) v : null; }

  public Boolean getBoolean(String field) { Object v = get(field); return v instanceof Boolean ? (Boolean) v : null; }

  public Long getLong(String field) { Object v = get(field); return v instanceof Number ? ((Number) v).longValue() : null; }

  public Double getDouble(String field) { Object v = get(field); return v instanceof Number ? ((Number) v).doubleValue() : null; }

  public Timestamp getTimestamp(String field) { Object v = get(field); return v instanceof Timestamp ? (Timestamp) v : null; }
}
