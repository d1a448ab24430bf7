/* Stand-in for firebase-firestore's metadata-change option: INCLUDE also reports the cached copy before the store confirms it. */
package com.google.firebase.firestore;

public enum MetadataChanges { EXCLUDE, INCLUDE }
