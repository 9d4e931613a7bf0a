/*
 * Shows one of three states in a progress bar and two text lines: upload progress while the bound
 * UploadService reports an unfinished batch, and otherwise either the storage usage or, in
 * all-files mode, the key given to init. The work is split by thread. BackupStatusTask calls
 * loadStatus in the background, which builds a StatusInfo and stores it in status, and updateView
 * then copies it onto the views on the UI thread. startUpdates binds the service and stopUpdates
 * unbinds and drops it, so progress can show only between those two calls.
 */
package com.ixvoza.cloud.views;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixvoza.cloud.R;
import com.ixvoza.cloud.model.UploadEntry;
import com.ixvoza.cloud.service.content.upload.UploadProgress;
import com.ixvoza.cloud.service.content.upload.UploadService;
import com.ixvoza.cloud.ui.ViewMode;
import com.ixvoza.cloud.ui.files.FileUtils;

/**
 * Status strip of the main screens: while the upload service runs it shows the upload progress,
 * otherwise the storage usage, or the screen's own footer text (all-files mode).
 */
public class BackupStatusView extends LinearLayout {

    /**
     * Read by loadStatus, where null means the idle state shows; stopUpdates sets it back to null
     * together with bound.
     */
    UploadService service;
    boolean bound;

    private final BackupServiceConnection connection = new BackupServiceConnection(this);
    private final ProgressBar progressBar;
    private final TextView primaryView;
    private final TextView secondaryView;
    private ViewMode mode = ViewMode.DEFAULT;
    private String key;
    private StatusInfo status;
    /**
     * True only while a bind has succeeded and not been undone, so unbindService is called only
     * after a successful bindService.
     */
    private boolean bindRequested;

    public BackupStatusView(Context context) {
        this(context, null);
    }

    public BackupStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        primaryView = new TextView(context);
        secondaryView = new TextView(context);
        addView(progressBar);
        addView(primaryView);
        addView(secondaryView);
        // status is still null here, so the bar and both lines start hidden.
        updateView();
    }

    /**
     * Sets what the screen shows: its view mode and a mode specific key (the footer text in
     * all-files mode), then reloads the status.
     */
    public void init(ViewMode mode, String key) {
        this.mode = mode;
        this.key = key;
        refresh();
    }

    public void refresh() {
        new BackupStatusTask(this, this).execute();
    }

    /** Binds the upload service if it runs; the connection refreshes the view. */
    public void startUpdates() {
        if (!bindRequested) {
            // Flags 0 leave out BIND_AUTO_CREATE, so this bind never creates the service.
            bindRequested = getContext().bindService(new Intent(getContext(), UploadService.class), connection, 0);
        }
        refresh();
    }

    public void stopUpdates() {
        if (bindRequested) {
            getContext().unbindService(connection);
            bindRequested = false;
        }
        bound = false;
        service = null;
    }

    /** Runs in the background (BackupStatusTask). */
    void loadStatus() {
        StatusInfo info = new StatusInfo(this);
        UploadProgress progress = service != null ? service.getUploadProgress() : null;
        // Progress shows only for an unfinished batch with at least one file. A zero total size
        // leaves progress unset here, while the counts still show.
        if (progress != null && !progress.isFinished() && progress.getTotalCount() > 0) {
            if (progress.getTotalSize() > 0) {
                // The percentage counts bytes, including the partial bytes of the current file:
                // 300 done, 50 in progress and a total of 1000 give 35. The division truncates.
                info.progress = (int) ((progress.getDoneSize() + progress.getProgressSize()) * 100
                        / progress.getTotalSize());
            }
            info.primaryText = getContext().getString(R.string.backup_status_uploaded_text,
                    progress.getDoneCount(), progress.getTotalCount());
            UploadEntry current = progress.getCurrentFile();
            info.secondaryText = current != null ? current.getFileName() : null;
        } else {
            // -1 is the idle marker that updateView reads to hide the progress bar.
            info.progress = -1;
            if (mode == ViewMode.ALLFILES_MODE) {
                info.primaryText = key;
            } else {
                // Idle: the storage usage of the last usage call (USAGE_RETRIEVED_SUCCESSFUL refreshes it).
                info.primaryText = getContext().getString(R.string.backup_status_storage_info);
                info.secondaryText = getContext().getString(R.string.backup_status_used,
                        FileUtils.getStorageUsagePercent());
            }
        }
        // The finished StatusInfo replaces the previous one in a single assignment.
        status = info;
    }

    /** Runs on the UI thread after loadStatus. */
    void updateView() {
        StatusInfo info = status;
        boolean uploading = info != null && info.progress >= 0;
        progressBar.setVisibility(uploading ? View.VISIBLE : View.GONE);
        if (uploading) {
            progressBar.setProgress(info.progress);
        }
        setText(primaryView, info != null ? info.primaryText : null);
        setText(secondaryView, info != null ? info.secondaryText : null);
    }

    private static void setText(TextView view, String text) {
        view.setText(text);
        // Null or empty text collapses the line, so an idle status without secondary text shows a
        // single line.
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }
}
