/*
 * A DownloadTask with one volatile flag, so a cancel from any thread is seen by a worker that
 * polls isCancelled().
 */
package com.mivorio.dev746621.app1058929;

final class CancelSignal implements DownloadTask {

    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
