// Stand-in for Firebase Storage's StorageReference: a path in the bucket whose download URL is
// base URL + path, checked with one HEAD request on a background thread.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.net.HttpURLConnection;
import java.net.URL;

public class StorageReference {

    private static final int TIMEOUT_MS = 5000;

    private final String baseUrl;
    private final String path;

    StorageReference(String baseUrl, String path) {
        this.baseUrl = baseUrl;
        this.path = path;
    }

    /** The reference to path below this one, joined with "/". */
    public StorageReference child(String childPath) {
        String child = childPath;
        while (child.startsWith("/")) {
            child = child.substring(1);
        }
        while (child.endsWith("/")) {
            child = child.substring(0, child.length() - 1);
        }
        if (path.isEmpty()) {
            return new StorageReference(baseUrl, child);
        }
        return new StorageReference(baseUrl, path + "/" + child);
    }

    /**
     * Succeeds with the download URL when the object exists (HTTP 200 to a HEAD request), fails
     * otherwise. Listeners added without an executor run on the main thread.
     */
    public Task<Uri> getDownloadUrl() {
        final TaskCompletionSource<Uri> source = new TaskCompletionSource<>();
        // The path is joined raw. The SDK's download URLs encode the path and carry an access
        // token.
        final String url = baseUrl + path;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("HEAD");
                    connection.setConnectTimeout(TIMEOUT_MS);
                    connection.setReadTimeout(TIMEOUT_MS);
                    int code = connection.getResponseCode();
                    if (code == HttpURLConnection.HTTP_OK) {
                        source.setResult(Uri.parse(url));
                    } else {
                        // A plain Exception here, where the SDK fails with a StorageException.
                        source.setException(new Exception("Object does not exist at location: " + path));
                    }
                } catch (Exception e) {
                    source.setException(e);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }, "StorageReference-getDownloadUrl");
        thread.setDaemon(true);
        thread.start();
        return source.getTask();
    }
}
