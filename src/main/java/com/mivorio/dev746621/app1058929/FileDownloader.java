/*
 * Downloads a URL to a local file for each start intent and reports each stage through local
 * broadcasts: downloading, progress, downloaded, error and cancelled. onHandleIntent runs on the
 * IntentService worker thread; it reads the request extras into the shared fromUri and timestamp
 * fields and calls downloadFile, which holds a Wi-Fi lock and streams through DownloadHelper with
 * a ProgressListener. Cancel intents are acted on in onStartCommand before queuing, by setting the
 * volatile cancelled flags on the service and on the current listener. Every broadcast relies on
 * broadcastManager, which onCreate sets.
 */
package com.mivorio.dev746621.app1058929;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    //region Inner Types

    private final class ProgressListener implements DownloadHelper.DownloadCallback {

        /**
         * Set from onStartCommand or onDestroy on another thread, hence volatile; once true,
         * progress broadcasts stop and onProgress returns true to DownloadHelper.
         */
        volatile boolean cancelled;
        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;

        ProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.originalIntent = intent;
        }

        @Override
        public final int getBufferSize() {
            // Five percent of the total size, with a floor of 2 MiB: 100,000,000 bytes gives
            // 5,000,000, but 10,000,000 gives 500,000, so 2,097,152 is used; the floor also
            // applies while totalBytes is still 0.
            return Math.max((int) (this.totalBytes * 0.05), 1024 * 1024 * 2);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!this.cancelled)
                FileDownloader.this.sendProgressBroadcast(this.fromUri, progressBytes, this.totalBytes, this.originalIntent);
            return this.cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    //endregion

    //region Fields

    LocalBroadcastManager broadcastManager;
    /**
     * Set by a matching cancel request or by onDestroy; onHandleIntent checks it after
     * downloadFile returns, so a cancelled run reports CANCELLED even if a file came back.
     */
    private volatile boolean cancelled;
    // Set when onStartCommand broadcasts the cancellation itself.
    private volatile boolean cancelBroadcast;
    /**
     * Written for each request on the worker thread and read in onStartCommand to decide whether a
     * cancel request targets the running download.
     */
    private volatile String fromUri;
    volatile ProgressListener progressListener;
    private volatile long timestamp;

    //endregion

    //region Constructors

    public FileDownloader() {
        super("FileDownloader");
    }

    //endregion

    //region Methods

    private File downloadFile(String url, String path, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        // Returns null without any broadcast, so onHandleIntent reports nothing for this request.
        if (url == null || path == null)
            return null;
        WifiManager.WifiLock wifiLock = null;
        File file = new File(path);
        // A directory path gets a file name guessed from the URL, so a URL ending in report.pdf
        // with a directory path downloads to that directory's report.pdf.
        if (file.isDirectory()) {
            String fileName = URLUtil.guessFileName(url, null, null);
            if (fileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, fileName);
        }
        // Reusing an existing file skips the DOWNLOADING broadcast, but onHandleIntent still sends
        // DOWNLOADED for it.
        if (!overwrite && file.exists()) {
            // Return existing file if overwrite is false
            return file;
        }
        // Keep the Wi-Fi radio awake while downloading
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                // Without reference counting, the single release in the finally block frees the
                // lock whatever happened here.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // A failed acquire is only logged, and the download continues without the
                    // lock.
                    e.printStackTrace();
                }
            }

            // Send status broadcast
            File toFile = file;
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev746621.app1058929.FileDownloader.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null)
                intent.putExtras(originalIntent.getExtras());
            intent.putExtra("com.mivorio.dev746621.app1058929.extra.FROM_URI", url);
            intent.putExtra("com.mivorio.dev746621.app1058929.extra.TO_PATH", toFile.getAbsolutePath());
            this.broadcastManager.sendBroadcast(intent);

            // Perform download
            this.progressListener = new ProgressListener(url, new Intent(originalIntent));
            ProgressListener listener = this.progressListener;
            HttpURLConnection connection = DownloadHelper.openConnection(url, acceptHeader, null, 30000, 60000);
            if (connection != null) {
                // The FileNotFoundException is caught below as an IOException, so a rejected
                // content type becomes an ERROR broadcast with that message.
                if (unacceptableMimeTypes != null && DownloadHelper.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                    connection.disconnect();
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                DownloadHelper.downloadToFile(connection, toFile, listener);
            }

        } catch (IOException e) {
            e.printStackTrace();
            // Returning null after the error broadcast means onHandleIntent sends no DOWNLOADED
            // broadcast for this failure.
            sendErrorBroadcast(url, e.getMessage(), originalIntent);
            return null;
        } finally {
            // Runs on every exit, including the early null return after an error.
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }
        return file;
    }

    private void sendCancelledBroadcast(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev746621.app1058929.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Extras are copied first, so FROM_URI below replaces any extra with the same key.
        if (originalIntent != null && originalIntent.getExtras() != null)
            intent.putExtras(originalIntent.getExtras());
        intent.putExtra("com.mivorio.dev746621.app1058929.extra.FROM_URI", fromUri);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void sendErrorBroadcast(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev746621.app1058929.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null && originalIntent.getExtras() != null)
            intent.putExtras(originalIntent.getExtras());
        intent.putExtra("com.mivorio.dev746621.app1058929.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev746621.app1058929.extra.ERROR_MESSAGE", errorMessage);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void sendDownloadedBroadcast(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev746621.app1058929.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent.getExtras());
        intent.putExtra("com.mivorio.dev746621.app1058929.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev746621.app1058929.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void sendProgressBroadcast(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev746621.app1058929.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent.getExtras());
        intent.putExtra("com.mivorio.dev746621.app1058929.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev746621.app1058929.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("com.mivorio.dev746621.app1058929.extra.TOTAL_BYTES", totalBytes);
        this.broadcastManager.sendBroadcast(intent);
    }


    //region Overrides

    @Override
    public void onCreate() {
        super.onCreate();
        // Every send method uses this manager, so nothing may broadcast before onCreate.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the running listener, so an active download stops reporting
        // progress and is reported as cancelled.
        this.cancelled = true;
        if (this.progressListener != null)
            this.progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL intents still reach this queue after onStartCommand has handled them, so they are
        // dropped here.
        if ("com.mivorio.dev746621.app1058929.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return; // Cancelling is handled in onStartCommand
        this.fromUri = intent.getStringExtra("com.mivorio.dev746621.app1058929.extra.FROM_URI");
        this.timestamp = intent.getLongExtra("com.mivorio.dev746621.app1058929.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev746621.app1058929.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev746621.app1058929.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev746621.app1058929.extra.UNACCEPTABLE_MIME_TYPES");
        // A missing OVERWRITE extra means an existing file is replaced.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev746621.app1058929.extra.OVERWRITE", true);
        // A missing source URL or target path sends ERROR with the localized message and never
        // starts a download.
        if (this.fromUri == null || toPath == null) {
            sendErrorBroadcast(this.fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File file = downloadFile(this.fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        if (this.cancelled) {
            // Skips a second CANCELLED broadcast when onStartCommand has already sent one for this
            // cancellation.
            if (!this.cancelBroadcast)
                sendCancelledBroadcast(this.fromUri, intent);
        } else if (file != null) {
            sendDownloadedBroadcast(this.fromUri, file.getAbsolutePath(), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel can reach a download
        // the worker is still running.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev746621.app1058929.FileDownloader.action.CANCEL")) {
                // Handle cancellation
                String requestedUri = intent.getStringExtra("com.mivorio.dev746621.app1058929.extra.FROM_URI");
                long cancellationTimestamp = intent.getLongExtra("com.mivorio.dev746621.app1058929.extra.TIMESTAMP", 0);
                // Ignore cancel requests older than the current download
                boolean isNewer = cancellationTimestamp == 0 || this.timestamp == 0 || cancellationTimestamp >= this.timestamp;
                // A cancel without FROM_URI stops whatever is running; an empty URI never matches;
                // otherwise it must equal the current URI and be newer.
                if (requestedUri == null || (requestedUri.length() > 0 && requestedUri.equals(this.fromUri) && isNewer)) {
                    this.cancelBroadcast = true;
                    this.cancelled = true;
                    if (this.progressListener != null)
                        this.progressListener.cancelled = true;
                    sendCancelledBroadcast(this.fromUri, intent);
                    stopSelf();
                }
            }
        }
        // The intent is queued for onHandleIntent in every case, including cancel intents, which
        // it then ignores.
        return super.onStartCommand(intent, flags, startId);
    }

    //endregion

    //endregion
}
