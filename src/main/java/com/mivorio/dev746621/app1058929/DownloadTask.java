/*
 * Lets one thread ask a download to stop, and lets the download's loop check for that request.
 */
package com.mivorio.dev746621.app1058929;

interface DownloadTask {
    void cancel();

    boolean isCancelled();
}
