package com.mivorio.dev746621.app1058929;

// A running track info task, which the screen cancels when it goes.
interface TrackInfoTask {
    /**
     * This matches AsyncTask.cancel, so an AsyncTask implements it with no further code.
     */
    boolean cancel(boolean mayInterruptIfRunning);
}
