/*
 * Mutable holder for an upload batch: counts and byte sizes for all, done and failed files, a
 * progress size, a finished flag and the current file. Every setter overwrites its field. Only
 * addProgressSize adds to the stored value. toString prints each field under an m-prefixed label
 * such as mTotalCount.
 */
package com.ixvoza.cloud.service.content.upload;

import com.ixvoza.cloud.model.UploadEntry;

public class UploadProgress {
    private int totalCount;
    private long totalSize;
    private int doneCount;
    private long doneSize;
    private long progressSize;
    private int failedCount;
    private long failedSize;
    private boolean finished;
    /**
     * Starts as an entry built from null instead of null itself, so getCurrentFile returns an
     * object until setCurrentFile is given null.
     */
    private UploadEntry currentFile = new UploadEntry(null);

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int mTotalCount) {
        this.totalCount = mTotalCount;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long mTotalSize) {
        this.totalSize = mTotalSize;
    }

    public int getDoneCount() {
        return doneCount;
    }

    public void setDoneCount(int mDoneCount) {
        this.doneCount = mDoneCount;
    }

    public long getDoneSize() {
        return doneSize;
    }

    public void setDoneSize(long mDoneSize) {
        this.doneSize = mDoneSize;
    }

    public long getProgressSize() {
        return progressSize;
    }

    public void setProgressSize(long mProgressSize) {
        this.progressSize = mProgressSize;
    }

    /**
     * Adds l to the running total instead of replacing it, so 300 then 200 gives 500 over a start
     * of 0, and a negative l lowers it.
     */
    public void addProgressSize(long l) {
        progressSize += l;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean mFinished) {
        this.finished = mFinished;
    }

    public UploadEntry getCurrentFile() {
        return currentFile;
    }

    public void setCurrentFile(UploadEntry mCurrentFile) {
        this.currentFile = mCurrentFile;
    }

    @Override
    public String toString() {
        return "UploadProgress [mTotalCount=" + totalCount + ", mTotalSize=" + totalSize + ", mDoneCount=" + doneCount + ", mDoneSize=" + doneSize
                + ", mProgressSize=" + progressSize + ", mFailedCount=" + failedCount + ", mFailedSize=" + failedSize + ", mCurrentFile=" + currentFile
                + ", mFinished=" + finished + "]";
    }
}
