/*
 * Runs Adjust.onCreate off the UI thread via AsyncTask, using the first AdjustConfig passed to
 * execute and logging, then swallowing, any exception it throws.
 */
package com.galratix.games.oshirore.gpcommon.kpi;

import android.os.AsyncTask;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;

class AdjustTask extends AsyncTask<AdjustConfig, Void, Void>
{
    private static final String TAG = AdjustTask.class.getSimpleName();

    @Override
    protected  void onPreExecute() {

    }

    @Override
    protected Void doInBackground(AdjustConfig... args)
    {
        try {
            // Any extra configs are ignored; calling execute with none raises an index exception,
            // which the catch below absorbs.
            Adjust.onCreate(args[0]);
        } catch (Exception e) {
            Log.d(TAG, "Error AdjustTask doInBackground:" + e.getMessage());
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result)
    {

    }
}
