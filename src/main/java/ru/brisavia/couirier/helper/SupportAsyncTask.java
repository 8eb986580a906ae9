package ru.brisavia.couirier.helper;

import android.os.AsyncTask;

/**
 * Base of the app's background tasks: doInBackground runs on the executor given to
 * executeOnExecutor, onPostExecute on the main thread.
 */
public abstract class SupportAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
