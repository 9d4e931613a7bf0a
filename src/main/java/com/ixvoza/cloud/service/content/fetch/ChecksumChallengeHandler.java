/*
 * Turns a server reply to a content-checksum query into one outcome per pending file. The caller's
 * map of file ID to checksum is the shared worklist: each file gets a content token, a challenge
 * answer or an error, and is removed from the map once it is reported. onSuccess first matches
 * "content" entries to files by checksum. It then answers each "contentChallenge" by hashing a
 * block of the local file, sends all answers to the listener in one batch, and finally reports
 * every file still pending with a null token.
 */
package com.ixvoza.cloud.service.content.fetch;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.database.FileUploadTable;
import com.ixvoza.cloud.application.database.UploadFileColumn;
import com.ixvoza.cloud.service.content.ContentException;
import com.ixvoza.cloud.service.content.EntryListener;
import com.ixvoza.cloud.service.network.NetworkUtils;
import com.ixvoza.cloud.transfer.TimedResponseHandler;
import com.ixvoza.cloud.utils.AppLogger;
import com.ixvoza.cloud.utils.CursorUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChecksumChallengeHandler extends TimedResponseHandler {
    private final EntryListener callback;
    //Map of file ID to checksum
    private final Map<Long, String> pendingIds;

    /**
     * Keeps a reference to the caller's map, not a copy, so every removal made by this handler
     * also shrinks the caller's map.
     */
    public ChecksumChallengeHandler(
            EntryListener callback, Map<Long, String> mapChecksumToFileId) {
        this.callback = callback;
        this.pendingIds = mapChecksumToFileId;
        AppLogger.warn("MapChecksumToFileId 1: size" + pendingIds.size());
    }

    /**
     * Synchronized because every step reads and removes entries of the one shared pendingIds map.
     * The order is content matches, then challenges, then leftovers, so a file that got a token or
     * an answer is never also reported as tokenless.
     */
    @Override
    public synchronized void onSuccess(String content) {
        try {
            final JSONObject contents = new JSONObject(content).getJSONObject("contents");
            if (contents.has("content")) {
                final Object object = contents.get("content");
                // The server sends one item as a bare object and several as an array. The exact
                // class check sends any other JSON type past both branches, so it is silently
                // ignored.
                if (object.getClass() == JSONObject.class) {
                    handleContent((JSONObject) object);
                } else if (object.getClass() == JSONArray.class) {
                    final JSONArray array = (JSONArray) object;
                    for (int i = 0; i < array.length(); ++i) {
                        handleContent(array.getJSONObject(i));
                    }
                }
            }
            if (contents.has("contentChallenge")) {
                // Both maps are new for each response. They are only filled by handleChallenge.
                Map<String, String> contentTokenToAnswer = new HashMap<>();
                Map<Long, String> fileIdToChecksum = new HashMap<>();

                final Object object = contents.get("contentChallenge");
                if (object.getClass() == JSONObject.class) {
                    handleChallenge((JSONObject) object, contentTokenToAnswer, fileIdToChecksum);
                } else if (object.getClass() == JSONArray.class) {
                    final JSONArray array = (JSONArray) object;
                    for (int i = 0, max = array.length(); i < max; ++i) {
                        final JSONObject obj = array.getJSONObject(i);
                        handleChallenge(obj, contentTokenToAnswer, fileIdToChecksum);
                    }
                }
                // The listener hears about challenges only when at least one answer was computed.
                // If every challenge failed or matched no file, it is not called.
                if (contentTokenToAnswer.size() > 0) {
                    callback.onMapChanged(contentTokenToAnswer, fileIdToChecksum);
                }
            }
            // Report the remaining files without a content token
            Iterator<Map.Entry<Long, String>> entrySetIterator = pendingIds.entrySet().iterator();
            // After a successful parse this loop empties pendingIds. For example, three pending
            // files where one got a token and one got an answer leaves one file, which is reported
            // here with a null token.
            while (entrySetIterator.hasNext()) {
                Map.Entry<Long, String> entry = entrySetIterator.next();
                callback.onEntryAdded(entry.getKey(), null);
                entrySetIterator.remove();
            }
        } catch (Exception e) {
            // Any JSON, number-parsing or listener exception lands here. Files already reported
            // and removed before the failure are not told about the error; only those still in the
            // map are, and the map is emptied.
            AppLogger.error("Unparseable response " + content, e);
            final ContentException error = ContentException.fromThrowable(e, content);
            Iterator<Map.Entry<Long, String>> entrySetIterator = pendingIds.entrySet().iterator();
            while (entrySetIterator.hasNext()) {
                Map.Entry<Long, String> entry = entrySetIterator.next();
                callback.onEntryError(error, entry.getKey());
                entrySetIterator.remove();
            }
        }
    }

    /**
     * Every pending file gets the same exception. Unlike the success path, the entries are left in
     * the map.
     */
    @Override
    public synchronized void onFailure(Throwable error, String content) {
        AppLogger.debug("Content challenge failed:" + content);
        final ContentException exception = ContentException.fromThrowable(error, content);
        for (Map.Entry<Long, String> entry : pendingIds.entrySet()) {
            callback.onEntryError(exception, entry.getKey());
        }
    }

    /**
     * Values are read from the "$" key of nested objects. Only the first pending file whose
     * checksum matches is given the token and removed. If two files share a checksum, the second
     * stays pending and later gets a null token.
     */
    private void handleContent(JSONObject respContent) throws JSONException {
        final String checksum = respContent.getJSONObject("checksum").getString("$");
        final String token = respContent.getJSONObject("contentToken").getString("$");
        Iterator<Map.Entry<Long, String>> entrySetIterator = pendingIds.entrySet().iterator();
        while (entrySetIterator.hasNext()) {
            Map.Entry<Long, String> entry = entrySetIterator.next();
            if (entry.getValue().equals(checksum)) {
                callback.onEntryAdded(entry.getKey(), token);
                entrySetIterator.remove();
                return;
            }
        }
    }

    //Content token to answer hash obtained from the file with the given ID
    private void handleChallenge(JSONObject respChallenge, Map<String, String> contentTokenToFileId,
                                 //file ID to checksum mapping
                                 Map<Long, String> fidToChecksum
    ) throws JSONException {
        // Challenge fields are "@"-prefixed attribute strings. A non-numeric offset or length
        // throws NumberFormatException, which aborts the whole response into onSuccess's error
        // path.
        final String checksum = respChallenge.getString("@checksum");
        final String token = respChallenge.getString("@token");
        final long offset = Long.parseLong(respChallenge.getString("@offset"));
        int size = Integer.parseInt(respChallenge.getString("@length"));
        Long fileId = null;

        // Picks the first pending file with this checksum. A challenge that matches no pending
        // file is skipped without any report.
        for (Map.Entry<Long, String> entry : pendingIds.entrySet()) {
            if (checksum.equals(entry.getValue())) {
                fileId = entry.getKey();
                break;
            }
        }
        if (fileId != null) {

            SQLiteDatabase db = CloudApplication.getInstance().getSessionManager().getReadableDatabase();
            Cursor fileCursor = null;
            try {
                fileCursor = FileUploadTable.getFileUploadCursor(db, fileId);
                // If the upload row is missing, nothing is recorded and the file stays pending, so
                // it ends up reported with a null token.
                if (fileCursor != null && fileCursor.moveToFirst()) {

                    String fileName = fileCursor.getString(UploadFileColumn.FILE_NAME.ordinal());
                    String filePath = fileCursor.getString(UploadFileColumn.FILE_DIR_PATH.ordinal());
                    final File file = new File(filePath, fileName);
                    // The requested block is clamped to the file's real length. With a length of
                    // 100, offset 80 and size 50 give size 20, and offset 120 gives 0. Offset 100
                    // passes this test but the next one sets size to 100 - 100 = 0.
                    if (offset > file.length()) {
                        //The requested block starts beyond the end of the file: hash an empty block.
                        size = 0;
                    } else if ((offset + size) > file.length()) {
                        //The requested block runs past the end of the file: hash only the available data.
                        size = (int) (file.length() - offset);
                    }
                    try {
                        // The answer is computed from the chosen file block together with the
                        // challenge token.
                        final String answer = NetworkUtils.computeSaltedHash(file, token, offset, size);

                        // The first map is keyed by challenge token and holds the computed answer,
                        // whatever its parameter name suggests.
                        contentTokenToFileId.put(token, answer);
                        fidToChecksum.put(fileId, checksum);

                        // Removing the file here keeps it out of the tokenless report at the end
                        // of onSuccess.
                        pendingIds.remove(fileId);
                        //Note that it's premature to call onMapChanged here since we don't yet know if this
                        //is the last content token/answer we have to store.
                        //Instead, we accumulate a batch and notify the listener at the end
                    } catch (Exception err) {
                        // A failed hash is only logged. The file stays pending and is later
                        // reported with a null token.
                        AppLogger.error("Calculating the hash for file " + filePath + "/" + fileName + " failed", err);
                    }
                }
            } finally {
                // Runs whether or not hashing fails, so the cursor is closed on every path.
                CursorUtils.close(fileCursor);
            }
        }
    }

}
