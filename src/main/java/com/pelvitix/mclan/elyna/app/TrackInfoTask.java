/*
 * Wraps AsyncTask for loaders that take one input. doInBackground passes the first argument given
 * to execute to load, and onPostExecute forwards the result to deliver. Both framework methods are
 * final, so subclasses supply only load and deliver.
 */
package com.pelvitix.mclan.elyna.app;

import android.os.AsyncTask;

/**
 * Common base of the tasks that load a track's details for the track info dialog. The work runs
 * on a background thread with the first parameter given to execute; the result reaches the
 * subclass's deliver on the main thread, and never once the task has been cancelled.
 */
@SuppressWarnings("deprecation")
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    @Override
    @SuppressWarnings("unchecked")
    protected final R doInBackground(P... params) {
        // A missing or empty argument array gives load a null; any arguments after the first are
        // ignored.
        P param = params != null && params.length > 0 ? params[0] : null;
        return load(param);
    }

    @Override
    protected final void onPostExecute(R result) {
        if (!isCancelled()) {
            deliver(result);
        }
    }

    /** Runs on the background thread. */
    protected abstract R load(P param);

    /** Runs on the main thread unless the task was cancelled. */
    protected abstract void deliver(R result);
}
