/*
 * Holds the content token, checksum and size read from a JSON reply for one upload, and can write
 * the token to the block-upload table. The fields keep -1 or null only if construction fails.
 */
package com.ixvoza.cloud.service.content.model;

import android.database.sqlite.SQLiteDatabase;

import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.database.BlockUploadTable;

import org.json.JSONException;
import org.json.JSONObject;

public class FileInfo {
    public long fileId = -1;
    public String contentToken = null;
    public String checksum = null;
    public int size = -1;

    /**
     * Each value comes from the "$" key of a nested object. A missing key throws JSONException,
     * and a non-integer size throws NumberFormatException.
     */
    public FileInfo(JSONObject json, long id) throws JSONException {
        fileId = id;
        contentToken = json.getJSONObject("contentToken").getString("$");
        checksum = json.getJSONObject("checksum").getString("$");
        size = Integer.parseInt(json.getJSONObject("size").getString("$"));
    }

    /**
     * Writes only the content token, stamped with the current time. It returns whatever the table
     * update returns.
     */
    public boolean save() {
        SQLiteDatabase db = CloudApplication.getInstance().getSessionManager().getWritableDatabase();
        return BlockUploadTable.updateContentToken(db, fileId, contentToken, System.currentTimeMillis());
    }
}
