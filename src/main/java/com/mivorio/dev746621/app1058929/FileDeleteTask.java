/*
 * Deletes the given files on an AsyncTask background thread, then hands the combined result to the
 * callback on the main thread.
 */
package com.mivorio.dev746621.app1058929;

import android.os.AsyncTask;

import java.io.File;

final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface Callback {
        void onResult(boolean success);
    }

    private final Callback callback;

    FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // Using &= rather than && keeps deleting the other files after a failure. The result
            // is false if any delete failed, and true when no paths are given.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onResult(success);
    }
}
