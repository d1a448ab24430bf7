/* Stand-in for firebase-firestore's read source. Every read here comes from the one store. */
package com.google.firebase.firestore;

public enum Source { DEFAULT, SERVER, CACHE }
