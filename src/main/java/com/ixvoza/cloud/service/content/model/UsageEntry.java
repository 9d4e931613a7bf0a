/*
 * Reads a repository root's name, total usage and last-modified time from JSON and upserts it as a
 * folder row. The constructor sets folderId from its argument, while parentId stays -1.
 */
package com.ixvoza.cloud.service.content.model;

import android.database.sqlite.SQLiteDatabase;

import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.database.FolderDao;
import com.ixvoza.cloud.utils.DateUtils2;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class UsageEntry {
    public String name = null;
    public long totalUsage = -1;
    public long lastModified = -1;
    public long parentId = -1;
    public long folderId = -1;

    public UsageEntry(JSONObject json, long id) throws ParseException, JSONException {
        folderId = id;
        name = json.getJSONObject("name").getString("$");
        // The usage must be a decimal long string, or NumberFormatException is thrown.
        // lastModified is converted from an ISO date to epoch milliseconds.
        totalUsage = Long.parseLong(json.getJSONObject("totalUsage").getString("$"));
        lastModified = DateUtils2.parseIsoDate(json.getJSONObject("lastModified").getString("$")).getTime();
    }

    /**
     * Returns the value of FolderDao.upsertRepositoryRoot for this entry.
     */
    public long save() {
        SQLiteDatabase db = CloudApplication.getInstance().getSessionManager().getReadableDatabase();
        return FolderDao.upsertRepositoryRoot(db, this);
    }
}
