package com.renvafen.umtafsir2018;

import android.os.AsyncTask;

/**
 * The common type of the tasks that get a track's info, so the activity can keep and cancel any of them.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
