package com.mivorio.dev341420.app706021;

import android.os.AsyncTask;

/**
 * A track info lookup that a screen holds while its progress dialog shows, and cancels with it.
 * The lookup runs in the background; its result, or the screen's error task when it fails, is
 * delivered on the main thread. A cancelled lookup delivers nothing.
 */
abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    private final Runnable errorTask;
    private Exception error;

    MetadataTask(Runnable errorTask) {
        this.errorTask = errorTask;
    }

    abstract Result lookUp(Params param) throws Exception;

    abstract void onLookedUp(Result result);

    /** Called on the main thread before the error task when the lookup failed. */
    void onFailed(Exception error) {
    }

    @Override
    protected final Result doInBackground(Params... params) {
        try {
            return lookUp(params[0]);
        } catch (Exception e) {
            error = e;
            return null;
        }
    }

    @Override
    protected final void onPostExecute(Result result) {
        if (error == null) {
            onLookedUp(result);
            return;
        }
        onFailed(error);
        errorTask.run();
    }
}
