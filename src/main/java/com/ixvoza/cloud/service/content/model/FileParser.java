/*
 * Turns a folder reference from the server into a FolderEntry tagged with the given local
 * revision. name, parentPath, repository, size and versionCreated are required. A missing one
 * throws JSONException, and a bad number or date throws NumberFormatException or ParseException.
 * @totalCount and client attributes are optional; the client attributes may come as one object or
 * an array.
 */
package com.ixvoza.cloud.service.content.model;

import com.ixvoza.cloud.model.FolderEntry;
import com.ixvoza.cloud.utils.DateUtils2;

import java.text.ParseException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileParser {

    public static FolderEntry parseFile(JSONObject reference, long newRevision) throws ParseException, JSONException {
        FolderEntry entry = new FolderEntry();
        entry.setLocalRevision(newRevision);
        entry.setName(reference.getJSONObject("name").getString("$"));
        entry.setPath(reference.getJSONObject("parentPath").getString("$"));
        entry.setRepository(reference.getJSONObject("repository").getString("$"));
        entry.setByteSize(Long.parseLong(reference.getJSONObject("size").getString("$")));
        entry.setTimestamp(DateUtils2.parseIsoDate(reference.getJSONObject("versionCreated").getString("$")).getTime());

        if (reference.has("@totalCount")) {
            // @totalCount is a plain string attribute, not a "$"-wrapped object, so it is read
            // directly.
            entry.setItemCount(Long.parseLong(reference.getString("@totalCount")));
        }

        if (reference.has("clientAttribute")) {
            Object temp = reference.get("clientAttribute");

            if (temp.getClass() == JSONArray.class) {
                JSONArray clientArray = (JSONArray) temp;
                for (int i = 0; i < clientArray.length(); i++) {
                    parseDeviceAttribute(clientArray.optJSONObject(i), entry);
                }
            } else if (temp.getClass() == JSONObject.class) {
                parseDeviceAttribute((JSONObject) temp, entry);
            }
        }

        return entry;
    }

    /**
     * Copies the devicetype and deviceid client attributes onto the folder and ignores null
     * elements and other names.
     */
    private static void parseDeviceAttribute(JSONObject deviceAttribute, FolderEntry folder) throws JSONException {
        if (deviceAttribute != null) {
            String name = deviceAttribute.optString("@name");
            if (name != null) {
                if (name.equals("devicetype")) {
                    folder.setDeviceType(deviceAttribute.getString("$"));
                } else if (name.equals("deviceid")) {
                    folder.setDeviceId(deviceAttribute.getString("$"));
                }
            }
        }
    }

}
