/* Stand-in for firebase-firestore's listener handle. */
package com.google.firebase.firestore;

public interface ListenerRegistration { void remove(); }
