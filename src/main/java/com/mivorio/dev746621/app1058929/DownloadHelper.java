/*
 * Opens HTTP connections that must answer with a 2xx status, checks their content type against a
 * deny list, and copies their bodies to a file. While copying it reports progress to a callback
 * that can stop the copy. openConnection has already read the status, so the other two methods
 * take the connection it returns, and downloadToFile disconnects that connection in a finally
 * block.
 */
package com.mivorio.dev746621.app1058929;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

final class DownloadHelper {

    /**
     * getBufferSize sets how many bytes pass between progress reports; it is not the size of the
     * read buffer.
     */
    interface DownloadCallback {
        int getBufferSize();

        // Returns true when the download is to stop.
        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    private DownloadHelper() {
    }

    // Opens a connection that has answered with a 2xx status; throws otherwise (FileNotFoundException for a 404).
    static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent, int connectTimeoutMillis, int readTimeoutMillis) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeoutMillis);
        connection.setReadTimeout(readTimeoutMillis);
        // HttpURLConnection follows redirects only within the same protocol; any other redirect
        // comes back as a 3xx status and throws below.
        connection.setInstanceFollowRedirects(true);
        if (acceptHeader != null)
            connection.setRequestProperty("Accept", acceptHeader);
        if (userAgent != null)
            connection.setRequestProperty("User-Agent", userAgent);
        // getResponseCode sends the request and waits for the status, so timeouts and network
        // errors surface here as IOException.
        int code = connection.getResponseCode();
        if (code < 200 || code >= 300) {
            connection.disconnect();
            throw code == HttpURLConnection.HTTP_NOT_FOUND ? new FileNotFoundException("HTTP " + code + " " + url) : new IOException("HTTP " + code + " " + url);
        }
        return connection;
    }

    static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> unacceptableMimeTypes) {
        String contentType = connection.getContentType();
        if (contentType == null)
            return false;
        // Drops any parameters before comparing. Example: "text/html; charset=UTF-8" becomes
        // text/html, which is then compared ignoring case.
        String mimeType = contentType.split(";")[0].trim();
        for (String unacceptable : unacceptableMimeTypes) {
            if (mimeType.equalsIgnoreCase(unacceptable))
                return true;
        }
        return false;
    }

    // Copies the connection's body into the file; a callback that asks to stop leaves no file behind.
    static void downloadToFile(HttpURLConnection connection, File file, DownloadCallback callback) throws IOException {
        // getContentLength is -1 when the server sends no length. In that case done never equals
        // total, and progress is reported only at each bufferSize step.
        long total = connection.getContentLength();
        if (callback != null)
            callback.setTotalBytes(total);
        File parent = file.getParentFile();
        if (parent != null)
            parent.mkdirs();
        boolean stopped = false;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            // The callback's size is only a reporting step; each read still fills at most the
            // 8192-byte buffer.
            int bufferSize = callback != null ? callback.getBufferSize() : buffer.length;
            long done = 0;
            long reported = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                done += n;
                // Example: with bufferSize 65536 and a 100000-byte body, the first report comes at
                // the read that brings done to 65536 or more, and the last at 100000 because done
                // equals total. A bufferSize of 0 or less reports after every read.
                if (callback != null && (done - reported >= bufferSize || done == total)) {
                    reported = done;
                    if (callback.onProgress(done)) {
                        stopped = true;
                        break;
                    }
                }
            }
        } finally {
            // Disconnects on success, on a stop and on an exception alike.
            connection.disconnect();
        }
        if (stopped)
            file.delete();
    }
}
