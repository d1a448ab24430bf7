/* Stand-in for firebase-firestore's snapshot callback. */
package com.google.firebase.firestore;

public interface EventListener<T> { void onEvent(T value, FirebaseFirestoreException error); }
