/*
 * Holds totals for a set of uploads: the count and byte size of all files and of those done, plus
 * a progress value. Nothing here derives one figure from another, so callers must set each one and
 * keep them consistent.
 */
package com.ixvoza.cloud.model;

public class UploadSummary {

    private int countTotal;

    private long sizeTotal;

    private int countDone;

    private long sizeDone;

    /**
     * progress is stored as given; its scale, whether a percentage or a byte count, is not fixed
     * by this class.
     */
    private long progress;

    public int getCountTotal() {
        return countTotal;
    }

    public void setCountTotal(int aCountTotal) {
        countTotal = aCountTotal;
    }

    public void setSizeTotal(long aSizeTotal) {
        sizeTotal = aSizeTotal;
    }

    public long getSizeTotal() {
        return sizeTotal;
    }

    public void setCountDone(int aCountDone) {
        countDone = aCountDone;
    }

    public void setSizeDone(long aSizeDone) {
        sizeDone = aSizeDone;
    }

    public int getCountDone() {
        return countDone;
    }

    public long getSizeDone() {
        return sizeDone;
    }

    public void setProgress(long aProgress) {
        progress = aProgress;
    }

    public long getProgress() {
        return progress;
    }

    @Override
    public String toString() {
        return "UploadSummary [mCountTotal=" + countTotal + ", mSizeTotal=" + sizeTotal
                + ", mCountDone=" + countDone + ", mSizeDone=" + sizeDone + ", mProgress="
                + progress + "]";
    }

}
