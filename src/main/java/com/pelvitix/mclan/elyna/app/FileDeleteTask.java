package com.pelvitix.mclan.elyna.app;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute, then reports onComplete(success) on the main
 * thread. A file that is already gone counts as a failure.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onComplete(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(final FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        if (paths == null || paths.length == 0 || paths[0] == null || paths[0].length() == 0) {
            return Boolean.FALSE;
        }
        return Boolean.valueOf(new File(paths[0]).delete());
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        if (callback != null) {
            callback.onComplete(success != null && success.booleanValue());
        }
    }
}
