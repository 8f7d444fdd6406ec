/*
 * Takes file paths as execute arguments, deletes them in doInBackground and calls the completion
 * from onPostExecute. Delete results are ignored, so the completion runs whether or not any file
 * was removed.
 */
package com.mirolix.jadida2016;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread, then runs the completion on the main thread.
 */
public class BackgroundTask extends AsyncTask<String, Void, Void> {

    private final Runnable completion;

    public BackgroundTask(Runnable completion) {
        this.completion = completion;
    }

    @Override
    protected Void doInBackground(String... paths) {
        for (String path : paths) {
            new File(path).delete();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        completion.run();
    }
}
