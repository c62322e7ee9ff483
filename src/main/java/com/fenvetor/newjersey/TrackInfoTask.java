package com.fenvetor.newjersey;

import android.os.AsyncTask;

/**
 * Common base of the track-info tasks (StreamInfoTask, AssetInfoTask, MetadataTask), the type of
 * the activities' task field. The callbacks run in onPostExecute, which AsyncTask skips once the
 * task is cancelled: after cancel(true) no callback fires.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
