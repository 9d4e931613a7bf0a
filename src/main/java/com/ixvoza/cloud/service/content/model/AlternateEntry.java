/*
 * Parses one JSON alternate entry: the source URI from "$", the alternateUid query value cut out
 * of it, the mime type, the byte size, and the optional width and height. id, fileId and
 * mimeTypeId keep -1 until a caller assigns them; toString prints every field except source.
 */
package com.ixvoza.cloud.service.content.model;

import org.json.JSONException;
import org.json.JSONObject;

public class AlternateEntry {
    public long id = -1;
    public long fileId = -1;
    public String alternateUid = null;
    public String mimeType = null;
    public long byteSize = -1;
    public long width = -1;
    public long height = -1;
    public long mimeTypeId = -1;
    public String source = null;
    
    public AlternateEntry(JSONObject entry) throws JSONException  {
        final String source = entry.getString("$");
        // the alternateUid query parameter runs up to the next '&' or the end of the URI
        int p1 = source.indexOf("alternateUid=");
        // Example: for "x?alternateUid=ab&y=1", p1 is 2 and p2 is 15, the '&' puts p3 at 17, and
        // the uid is "ab".
        int p2 = "alternateUid=".length() + p1;
        int p3 = source.indexOf("&", p2);
        if (p3 < 0) {
            p3 = source.length();
        }
        
        this.source = source;
        alternateUid = source.substring(p2, p3);
        mimeType = entry.getString("@a:mimeType");
        byteSize = Long.parseLong(entry.getString("@a:size"));
        // Absent width or height parse from "-1", which matches the field defaults.
        width = Long.parseLong(entry.optString("@a:width", "-1"));
        height = Long.parseLong(entry.optString("@a:height", "-1"));
    }

    @Override
    public String toString() {
        return "BridatoAlternate [mId=" + id + ", mFileId=" + fileId + ", mAlternateUid=" + alternateUid + ", mMimeType="
                + mimeType + ", mByteSize=" + byteSize + ", mWidth=" + width + ", mHeight=" + height + ", mMimeTypeId="
                + mimeTypeId + "]";
    }
}
