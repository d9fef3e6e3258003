// Stand-in for Firebase Storage: resolves paths against the base URL in the system property
// "firebase.storage.url" (read on each getInstance call), default the real storage host.
package com.google.firebase.storage;

public class FirebaseStorage {

    private static final String DEFAULT_URL = "https://firebasestorage.googleapis.com/";

    private final String baseUrl;

    private FirebaseStorage(String baseUrl) {
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
    }

    /**
     * This makes a new instance per call, unlike the SDK's shared one.
     */
    public static FirebaseStorage getInstance() {
        return new FirebaseStorage(System.getProperty("firebase.storage.url", DEFAULT_URL));
    }

    /** The root of the bucket. */
    public StorageReference getReference() {
        return new StorageReference(baseUrl, "");
    }
}
