/*
 * Turns one row of an upload table, read through an Android Cursor, into a record of one file
 * upload: its id, location, checksum, size, content token, offset, state and whether it is marked
 * manual. The constructor pulls every column by UploadFileColumn ordinal, getStatus maps the
 * stored int back to FileUploadState, and equals and hashCode compare all nine fields.
 */
package com.ixvoza.cloud.model;

import android.database.Cursor;

import com.ixvoza.cloud.application.database.UploadFileColumn;
import com.ixvoza.cloud.application.database.FileUploadState;

public class UploadEntry {

    private long fileId;

    private String checksum;

    private String fileName;

    private String filePath;

    private String contentToken;

    private long size;

    private int status;

    private long offset;

    private boolean manual;

    /**
     * Reads the row the cursor currently points at, so the caller must have moved it onto a row
     * first or the cursor getters throw. Column indexes are the enum ordinals, so the query must
     * return columns in exactly UploadFileColumn's order; a reordered projection fills fields from
     * the wrong columns without any error. With a null cursor every field keeps its default: 0,
     * null or false.
     */
    public UploadEntry(Cursor cursor) {
        if (cursor != null) {
            fileId = cursor.getLong(UploadFileColumn.ID.ordinal());
            filePath = cursor.getString(UploadFileColumn.FILE_DIR_PATH.ordinal());
            fileName = cursor.getString(UploadFileColumn.FILE_NAME.ordinal());
            checksum = cursor.getString(UploadFileColumn.CHECKSUM.ordinal());
            size = cursor.getLong(UploadFileColumn.SIZE.ordinal());
            contentToken = cursor.getString(UploadFileColumn.CONTENT_TOKEN.ordinal());
            offset = cursor.getLong(UploadFileColumn.OFFSET.ordinal());
            status = cursor.getInt(UploadFileColumn.UPLOAD_STATUS.ordinal());
            // manual is true only when the stored value is exactly 1; 0, 2 or -1 all give false.
            manual = !(cursor.getInt(UploadFileColumn.IS_MANUAL.ordinal()) != 1);
        }
    }

    public String getFilePath() {
        return filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public long getFileId() {
        return fileId;
    }

    public void setFileId(long aFileId) {
        fileId = aFileId;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String aChecksum) {
        checksum = aChecksum;
    }

    public String getContentToken() {
        return contentToken;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long aSize) {
        size = aSize;
    }

    /**
     * The stored int indexes FileUploadState.values(), so a value outside the enum's range throws
     * ArrayIndexOutOfBoundsException. Reordering FileUploadState changes what already stored values
     * mean.
     */
    public FileUploadState getStatus() {
        // An entry built from a null cursor has status 0 and so reports the first FileUploadState
        // constant.
        return FileUploadState.values()[status];
    }

    public long getOffset() {
        return offset;
    }

    public void setOffset(long aOffset) {
        offset = aOffset;
    }

    public boolean isManual() {
        return manual;
    }

    @Override
    public String toString() {
        return "UploadEntry [mFileId=" + fileId + ", mChecksum=" + checksum + ", mFileName=" + fileName
                + ", mFilePath=" + filePath + ", mContentToken=" + contentToken + ", mSize=" + size
                + ", mStatus=" + status + ", mOffset=" + offset + ", mManual=" + manual + "]";
    }

    /**
     * Covers the same nine fields as equals. Each long is folded to an int by xoring its high and
     * low halves, e.g. fileId 1L << 32 becomes 0x100000001 and then 1; manual adds 1231 or 1237.
     * setFileId, setChecksum, setSize and setOffset change the hash, so an entry must not be
     * mutated while it sits in a hash-based collection.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((checksum == null) ? 0 : checksum.hashCode());
        result = prime * result + ((contentToken == null) ? 0 : contentToken.hashCode());
        result = prime * result + (int) (fileId ^ (fileId >>> 32));
        result = prime * result + ((fileName == null) ? 0 : fileName.hashCode());
        result = prime * result + ((filePath == null) ? 0 : filePath.hashCode());
        result = prime * result + (manual ? 1231 : 1237);
        result = prime * result + (int) (offset ^ (offset >>> 32));
        result = prime * result + (int) (size ^ (size >>> 32));
        result = prime * result + status;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        UploadEntry other = (UploadEntry) obj;
        if (checksum == null) {
            if (other.checksum != null)
                return false;
        } else if (!checksum.equals(other.checksum))
            return false;
        if (contentToken == null) {
            if (other.contentToken != null)
                return false;
        } else if (!contentToken.equals(other.contentToken))
            return false;
        if (fileId != other.fileId)
            return false;
        if (fileName == null) {
            if (other.fileName != null)
                return false;
        } else if (!fileName.equals(other.fileName))
            return false;
        if (filePath == null) {
            if (other.filePath != null)
                return false;
        } else if (!filePath.equals(other.filePath))
            return false;
        if (manual != other.manual)
            return false;
        if (offset != other.offset)
            return false;
        if (size != other.size)
            return false;
        if (status != other.status)
            return false;
        return true;
    }

}
