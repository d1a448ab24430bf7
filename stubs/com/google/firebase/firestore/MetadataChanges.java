/* Stand-in for firebase-firestore's metadata-change option; the store has no cache, so both act alike. */
package com.google.firebase.firestore;

public enum MetadataChanges { EXCLUDE, INCLUDE }
