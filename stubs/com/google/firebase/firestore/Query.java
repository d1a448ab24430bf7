/*
 * Stand-in for firebase-firestore's query: equality and range filters, ordering by fields or the
 * document id in either direction, limit and startAfter, evaluated over the in-memory store.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class Query {
  public enum Direction { ASCENDING, DESCENDING }

  final FirebaseFirestore store; final String path;
  final List<Object[]> filters = new ArrayList<>(), orders = new ArrayList<>();
  long limit = -1; DocumentSnapshot after;

  Query(FirebaseFirestore store, String path) { this.store = store; this.path = path; }

  private Query copy() {
    Query q = new Query(store, path);
    q.filters.addAll(filters); q.orders.addAll(orders); q.limit = limit; q.after = after;
    return q;
  }

  private Query filter(String field, String op, Object value) {
    Query q = copy(); q.filters.add(new Object[]{field, op, FirebaseFirestore.resolve(value)}); return q;
  }

  public Query whereEqualTo(String field, Object value) { return filter(field, "==", value); }

  public Query whereGreaterThan(String field, Object value) { return filter(field, ">", value); }

  public Query whereGreaterThanOrEqualTo(String field, Object value) { return filter(field, ">=", value); }

  public Query orderBy(String field) { return orderBy(field, Direction.ASCENDING); }

  public Query orderBy(String field, Direction direction) { Query q = copy(); q.orders.add(new Object[]{field, direction}); return q; }

  public Query orderBy(FieldPath field) { return orderBy(field, Direction.ASCENDING); }

  public Query orderBy(FieldPath field, Direction direction) { Query q = copy(); q.orders.add(new Object[]{field, direction}); return q; }

  /**
   * Any count is accepted here, while firebase-firestore throws IllegalArgumentException for a
   * limit that is not positive.
   */
  public Query limit(long count) { Query q = copy(); q.limit = count; return q; }

  public Query startAfter(DocumentSnapshot snapshot) { Query q = copy(); q.after = snapshot; return q; }

  /** Values of one kind compare naturally; numbers compare by value. Other pairs do not compare. */
  static Integer compare(Object a, Object b) {
    // Numbers compare as doubles here, so 2^53 and 2^53+1 come out equal, while Firestore compares
    // 64-bit integers exactly.
    if (a instanceof Number && b instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
    if (a instanceof Timestamp && b instanceof Timestamp) return ((Timestamp) a).compareTo((Timestamp) b);
    if (a instanceof String && b instanceof String) return ((String) a).compareTo((String) b);
    if (a instanceof Boolean && b instanceof Boolean) return Boolean.compare((Boolean) a, (Boolean) b);
    return null;
  }

  private static Object value(DocumentSnapshot d, Object field) { return field instanceof FieldPath ? d.getId() : d.get((String) field); }

  /** The explicit orders, then the document id in the direction of the last one, as Firestore does. */
  private Comparator<DocumentSnapshot> order() {
    List<Object[]> all = new ArrayList<>(orders);
    Direction last = all.isEmpty() ? Direction.ASCENDING : (Direction) all.get(all.size() - 1)[1];
    all.add(new Object[]{FieldPath.DOCUMENT_ID, last});
    return (x, y) -> {
      for (Object[] o : all) {
        // Values of different types fall through to the next order here, while Firestore sorts
        // them by a fixed type order.
        Integer c = compare(value(x, o[0]), value(y, o[0]));
        if (c != null && c != 0) return o[1] == Direction.DESCENDING ? -c : c;
      }
      return 0;
    };
  }

  private boolean matches(DocumentSnapshot d) {
    for (Object[] f : filters) {
      Integer c = compare(d.get((String) f[0]), f[2]);
      if (c == null || ("==".equals(f[1]) ? c != 0 : ">".equals(f[1]) ? c <= 0 : c < 0)) return false;
    }
    for (Object[] o : orders) if (o[0] instanceof String && d.get((String) o[0]) == null) return false;
    return true;
  }

  public Task<QuerySnapshot> get() {
    List<QueryDocumentSnapshot> found = new ArrayList<>();
    synchronized (store) {
      for (Map.Entry<String, Map<String, Object>> e : store.documents.entrySet()) {
        String key = e.getKey();
        if (!key.startsWith(path + "/") || key.indexOf('/', path.length() + 1) >= 0) continue;
        QueryDocumentSnapshot d = new QueryDocumentSnapshot(store, key, new java.util.LinkedHashMap<>(e.getValue()));
        if (matches(d)) found.add(d);
      }
    }
    Comparator<DocumentSnapshot> order = order();
    found.sort(order);
    if (after != null) found.removeIf(d -> order.compare(d, after) <= 0);
    if (limit >= 0 && found.size() > limit) found = new ArrayList<>(found.subList(0, (int) limit));
    return Tasks.forResult(new QuerySnapshot(found));
  }

  /**
   * The source is ignored, as in DocumentReference.get(Source).
   */
  public Task<QuerySnapshot> get(Source source) { return get(); }
}
