/*
 * Loads backup status off the main thread, then updates the view on the main thread, so loadStatus
 * always finishes before updateView runs.
 */
package com.ixvoza.cloud.views;

import android.os.AsyncTask;

class BackupStatusTask extends AsyncTask<Void, Void, Void>
{
    final BackupStatusView view;
    private final BackupStatusView statusView;

    public BackupStatusTask(BackupStatusView view, BackupStatusView statusView)
    {
        this.view = view;
        this.statusView = statusView;
    }

    @Override
    protected Void doInBackground( Void... nothing )
    {
        statusView.loadStatus();
        return null;
    }

    @Override
    protected void onPostExecute(Void nothing)
    {
        super.onPostExecute( nothing );
        statusView.updateView();
    }
}
