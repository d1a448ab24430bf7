/*
 * Stand-in for com.google.firebase:firebase-firestore, which is not served here. One in-memory
 * document store per process: documents under slash paths with sub-collections, server timestamps,
 * queries, snapshot listeners and transactions. Results and listener events reach the main thread,
 * as the real client delivers them.
 */
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseFirestore {
  private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();
  final TreeMap<String, Map<String, Object>> documents = new TreeMap<>();
  final List<Object[]> watches = new CopyOnWriteArrayList<>();

  public static FirebaseFirestore getInstance() { return INSTANCE; }

  public void setFirestoreSettings(FirebaseFirestoreSettings settings) {}

  public CollectionReference collection(String path) { return new CollectionReference(this, path); }

  /** Runs the function under the store lock; its writes apply only if it returns normally. */
  public <T> Task<T> runTransaction(Transaction.Function<T> function) {
    synchronized (this) {
      Transaction transaction = new Transaction(this);
      try {
        T result = function.apply(transaction);
        for (Map.Entry<String, Map<String, Object>> write : transaction.writes.entrySet()) write(write.getKey(), write.getValue());
        return Tasks.forResult(result);
      } catch (Exception e) {
        return Tasks.forException(e);
      }
    }
  }

  /** Removes every document and listener, as a fresh backend would be. */
  public synchronized void clearForTests() { documents.clear(); watches.clear(); }

  synchronized DocumentSnapshot read(String path) {
    Map<String, Object> data = documents.get(path);
    return new DocumentSnapshot(this, path, data == null ? null : new LinkedHashMap<>(data));
  }

  synchronized void write(String path, Map<String, Object> data) {
    documents.put(path, resolve(data));
    DocumentSnapshot now = read(path);
    for (Object[] watch : watches) if (path.equals(watch[0])) deliver(watch, now);
  }

  @SuppressWarnings("unchecked")
  static void deliver(Object[] watch, DocumentSnapshot snapshot) {
    new Handler(Looper.getMainLooper()).post(() -> {
      if (watch[2] == null) ((EventListener<DocumentSnapshot>) watch[1]).onEvent(snapshot, null);
    });
  }

  /** Server timestamps become the write time; whole numbers are stored as 64-bit, as Firestore does. */
  @SuppressWarnings("unchecked")
  static <T> T resolve(T value) {
    Object out = value;
    if (value == FieldValue.SERVER_TIMESTAMP) out = Timestamp.now();
    else if (value instanceof Integer || value instanceof Short || value instanceof Byte) out = ((Number) value).longValue();
    else if (value instanceof Float) out = ((Float) value).doubleValue();
    else if (value instanceof Map) {
      Map<String, Object> copy = new LinkedHashMap<>();
      for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) copy.put(String.valueOf(e.getKey()), resolve(e.getValue()));
      out = copy;
    } else if (value instanceof List) {
      List<Object> copy = new ArrayList<>();
      for (Object o : (List<?>) value) copy.add(resolve(o));
      out = copy;
    }
    return (T) out;
  }
}
