package com.syvivel.djdemikoe;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread. The result is true when every file was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteListener {
        void onFinished(boolean result);
    }

    private final DeleteListener listener;

    public FileDeleteTask(DeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = true;
        for (String path : paths) {
            result &= new File(path).delete();
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        listener.onFinished(result);
    }
}
