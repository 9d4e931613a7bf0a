/*
 * Builds a media-file record from one of two sources: a server JSON object or a local database
 * cursor row. The JSON path runs the constructor first, which reads size, version date, content
 * token, system and file attributes and album-art links. The caller then runs parseProperties or
 * parseSearchResult to fill in the path, playlist and sort fields. Those last steps derive
 * uiSortOn and purgeOrder from the mimeType, title and timestamp already stored. save hands the
 * whole object to RemoteFileDao. equals and hashCode compare every stored field, so two records
 * match only when all parsed and persisted values agree.
 */
package com.ixvoza.cloud.service.content.model;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.text.TextUtils;

import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.database.MimeTypeColumns;
import com.ixvoza.cloud.application.database.MediaItemColumn;
import com.ixvoza.cloud.application.database.RemoteFileDao;
import com.ixvoza.cloud.utils.AppLogger;
import com.ixvoza.cloud.utils.DateUtils2;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BridatoFile implements Serializable {
    /**
     * Boxed -1 marker that mimeTypeId starts with, meaning no mime-type row has been assigned yet.
     */
    public static final Long UNSET_ID = -1l;
    /**
     * Shared -1 default for captureDate, width, height and bitrate, and the value
     * parseIntAttribute returns when an attribute cannot be read as an int.
     */
    private int UNSET = -1;

    // Core Properties
    public String name = null;
    public String parentPath = null;
    public String repository = null;
    public long byteSize = -1l;
    public long timestamp = -1l;
    public String checksum = null;
    public String mimeType = null;
    public String networkCondition = null;

    // Database column specific properties
    public long id = -1l;
    public long localRevision = -1l;
    public long mimeTypeId = UNSET_ID;
    public String contentToken = null;

    // System/Playlist Attribute properties
    public String title = null;
    public String album = null;
    public long albumId = -1l;
    /**
     * Unlike width and height, track and duration are not initialised to -1, so they read 0 when
     * no attribute or column supplies them.
     */
    public int track;
    public String year = null;
    public String artist = null;
    public String uiSortOn = null;
    public String purgeOrder = null;

    // File Attributes
    public int duration;
    public long captureDate = UNSET;
    public int width = UNSET;
    public int height = UNSET;
    public float bitrate = UNSET;

    // album art
    public String largeAlternate = null;
    public String squareAlternate = null;

    /**
     * Raw list of playlist view uids; it stays null until parseProperties finds a viewUid entry or
     * parseSearchResult replaces it.
     */
    public List playlistsUids;

    // There is an ordering field named 'pathId' in search that isn't in properties, this field holds it's value
    public String orderPathId;

    // thumbnail URL of the chosen square alternate
    public String thumbnail;


    /**
     * Each scalar value arrives wrapped as an object whose text sits under the "$" key, for
     * example {"size":{"$":"2048"}} gives byteSize 2048. Missing keys keep the field defaults. A
     * malformed size throws NumberFormatException and an unparsable versionCreated throws
     * ParseException out of the constructor.
     */
    public BridatoFile(JSONObject object, long localRevision) throws ParseException, JSONException {
        this.localRevision = localRevision;

        if (object.has("size")) {
            this.byteSize = Long.parseLong(object.getJSONObject("size").getString("$"));
        }

        if (object.has("versionCreated")) {
            this.timestamp = DateUtils2.parseIsoDate(object.getJSONObject("versionCreated").getString("$")).getTime();
        }

        if (object.has("contentToken")) {
            this.contentToken = object.getJSONObject("contentToken").getString("$");
        }

        // Parse System and File and attributes
        if (object.has("systemAttribute")) {
            // The server sends either one attribute object or an array of them. Both shapes are
            // handled, and any other type is silently ignored.
            Object temp = object.get("systemAttribute");

            if (temp.getClass() == JSONArray.class) {
                JSONArray systemAttributes = (JSONArray) temp;
                for (int i = 0; i < systemAttributes.length(); i++) {
                    // optJSONObject yields null for non-object elements, which
                    // parseSystemAttribute skips.
                    parseSystemAttribute(systemAttributes.optJSONObject(i));
                }
            } else if (temp.getClass() == JSONObject.class) {
                parseSystemAttribute((JSONObject) temp);
            }
        }

        if (object.has("fileAttribute")) {
            Object temp = object.get("fileAttribute");

            if (temp.getClass() == JSONArray.class) {
                JSONArray fileAttributes = (JSONArray) temp;
                for (int i = 0; i < fileAttributes.length(); i++) {
                    parseFileAttribute(fileAttributes.optJSONObject(i));
                }
            } else if (temp.getClass() == JSONObject.class) {
                parseFileAttribute((JSONObject) temp);
            }
        }

        // Parse Album Art
        List<AlternateEntry> alternates = new ArrayList<AlternateEntry>();

        if (object.has("link")) {
            Object temp = object.get("link");

            if (temp.getClass() == JSONArray.class) {
                JSONArray links = (JSONArray) temp;
                for (int i = 0; i < links.length(); i++) {
                    AlternateEntry entry = parseAlternate(links.optJSONObject(i));
                    if (entry != null) {
                        alternates.add(entry);
                    }
                }
            } else if (temp.getClass() == JSONObject.class) {
                AlternateEntry entry = parseAlternate((JSONObject) temp);

                if (entry != null) {
                    alternates.add(entry);
                }
            }
        }

        // Runs even when no links were found; an empty list leaves squareAlternate, largeAlternate
        // and thumbnail unchanged.
        selectAlternates(alternates);
    }

    /**
     * Maps a database row back into a record. getColumnIndex returns -1 for a column the query did
     * not select, so only the selected columns overwrite the defaults. A caller can therefore pass
     * a narrow projection safely.
     */
    public BridatoFile(Cursor bridatoCursor) {
        // Columns missing from the cursor leave the defaults in place
        int idColumn = bridatoCursor.getColumnIndex(MediaItemColumn.ID.toString());
        int repositoryNameColumn = bridatoCursor.getColumnIndex(MediaItemColumn.REPOSITORY.toString());
        int keyColumn = bridatoCursor.getColumnIndex(MediaItemColumn.PARENT_PATH.toString());
        int nameColumn = bridatoCursor.getColumnIndex(MediaItemColumn.NAME.toString());
        int checksumColumn = bridatoCursor.getColumnIndex(MediaItemColumn.CHECKSUM.toString());
        int squareAlternateColumn = bridatoCursor.getColumnIndex(MediaItemColumn.SQUARE_ALTERNATE.toString());
        int largeAlternateColumn = bridatoCursor.getColumnIndex(MediaItemColumn.LARGE_ALTERNATE.toString());
        int sizeColumn = bridatoCursor.getColumnIndex(MediaItemColumn.BYTE_SIZE.toString());
        // Looked up by the MimeTypeColumns name rather than MediaItemColumn, so mimeType is filled
        // only when the query includes that column.
        int mimeTypeColumn = bridatoCursor.getColumnIndex(MimeTypeColumns.MIME_TYPE.toString());
        int captureDateColumn = bridatoCursor.getColumnIndex(MediaItemColumn.CAPTURE_DATE.toString());
        int widthColumn = bridatoCursor.getColumnIndex(MediaItemColumn.WIDTH.toString());
        int heightColumn = bridatoCursor.getColumnIndex(MediaItemColumn.HEIGHT.toString());
        int durationColumn = bridatoCursor.getColumnIndex(MediaItemColumn.DURATION.toString());
        int titleColumn = bridatoCursor.getColumnIndex(MediaItemColumn.TITLE.toString());
        int artistColumn = bridatoCursor.getColumnIndex(MediaItemColumn.ARTIST.toString());
        int albumColumn = bridatoCursor.getColumnIndex(MediaItemColumn.ALBUM.toString());
        int trackColumn = bridatoCursor.getColumnIndex(MediaItemColumn.TRACK.toString());
        int bitrateColumn = bridatoCursor.getColumnIndex(MediaItemColumn.BITRATE.toString());
        int timestampColumn = bridatoCursor.getColumnIndex(MediaItemColumn.TIMESTAMP.toString());
        int contentTokenColumn = bridatoCursor.getColumnIndex(MediaItemColumn.CONTENT_TOKEN.toString());
        int thumbnailColumn = bridatoCursor.getColumnIndex(MediaItemColumn.THUMBNAIL.toString());

        if (idColumn != -1) {
            id = bridatoCursor.getLong(idColumn);
        }

        if (repositoryNameColumn != -1) {
            repository = bridatoCursor.getString(repositoryNameColumn);
        }

        if (keyColumn != -1) {
            parentPath = bridatoCursor.getString(keyColumn);
        }

        if (nameColumn != -1) {
            name = bridatoCursor.getString(nameColumn);
        }

        if (checksumColumn != -1) {
            checksum = bridatoCursor.getString(checksumColumn);
        }

        if (squareAlternateColumn != -1) {
            squareAlternate = bridatoCursor.getString(squareAlternateColumn);
        }

        if (largeAlternateColumn != -1) {
            largeAlternate = bridatoCursor.getString(largeAlternateColumn);
        }

        if (sizeColumn != -1) {
            byteSize = bridatoCursor.getLong(sizeColumn);
        }

        if (mimeTypeColumn != -1) {
            mimeType = bridatoCursor.getString(mimeTypeColumn);
        }

        if (captureDateColumn != -1) {
            captureDate = bridatoCursor.getLong(captureDateColumn);
        }

        if (widthColumn != -1) {
            width = bridatoCursor.getInt(widthColumn);
        }

        if (heightColumn != -1) {
            height = bridatoCursor.getInt(heightColumn);
        }

        if (durationColumn != -1) {
            duration = bridatoCursor.getInt(durationColumn);
        }

        if (titleColumn != -1) {
            title = bridatoCursor.getString(titleColumn);
        }

        if (artistColumn != -1) {
            artist = bridatoCursor.getString(artistColumn);
        }

        if (albumColumn != -1) {
            album = bridatoCursor.getString(albumColumn);
        }

        if (trackColumn != -1) {
            track = bridatoCursor.getInt(trackColumn);
        }

        if (bitrateColumn != -1) {
            bitrate = bridatoCursor.getFloat(bitrateColumn);
        }

        if (timestampColumn != -1) {
            timestamp = bridatoCursor.getLong(timestampColumn);
        }

        if (contentTokenColumn != -1) {
            contentToken = bridatoCursor.getString(contentTokenColumn);
        }

        if (thumbnailColumn != -1) {
            thumbnail = bridatoCursor.getString(thumbnailColumn);
        }
    }

    /**
     * Joins parentPath and name with exactly one slash and returns null when a needed part is null
     * or empty. With parentOnly set, only parentPath is checked and returned.
     */
    public String getPath(boolean parentOnly) {
        if (parentOnly) {
            if (!TextUtils.isEmpty(parentPath)) {
                return parentPath;
            }
        } else {
            if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(parentPath)) {
                // The root path already ends in a slash: "/" + "a.mp3" gives "/a.mp3", while
                // "/Music" gives "/Music/a.mp3".
                if (parentPath.equals("/")) {
                    return parentPath + name;
                }

                return parentPath + "/" + name;
            }
        }

        return null;
    }

    /**
     * Picks two alternates in one pass. The square one is the widest entry that is exactly square,
     * no wider than 128 and under 65535 bytes. The large one has the biggest width times height.
     * Example: entries 64x64 at 2 KB, 128x128 at 10 KB and 600x400 make the 128x128 entry square
     * and the 600x400 entry large, since 240000 beats 16384.
     */
    private void selectAlternates(List<AlternateEntry> alternates) {
        if (alternates != null && alternates.size() > 0) {
            String square = null;
            String large = null;
            String thumbnail = null;
            long bigLarge = 0l;
            long bigSquare = 0l;

            // look through alternates to find the good ones
            for (AlternateEntry entry : alternates) {
                // The strict greater-than comparison keeps the first entry when two squares tie on
                // width.
                if (entry.width == entry.height && 65535l > entry.byteSize && entry.width <= 128l && entry.width > bigSquare) {
                    square = entry.alternateUid;
                    // The thumbnail is the source of the chosen square entry, so it always changes
                    // together with squareAlternate.
                    thumbnail = entry.source;
                    bigSquare = entry.width;
                }

                long large_size = entry.width * entry.height;

                // Ties in area keep the earlier entry. An entry with zero area is never chosen
                // because bigLarge starts at 0.
                if (large_size > bigLarge) {
                    large = entry.alternateUid;
                    bigLarge = large_size;
                }
            }

            // Fields are overwritten only when a candidate was found, so values already present
            // survive a list with no qualifying entries.
            if (!TextUtils.isEmpty(square)) {
                squareAlternate = square;
            }

            if (!TextUtils.isEmpty(large)) {
                largeAlternate = large;
            }

            if(!TextUtils.isEmpty(thumbnail)){
                this.thumbnail = thumbnail;
            }
        }
    }

    /**
     * Fills identity fields from a file reference and collects the playlist uids and the network
     * condition. It then derives the sort keys from the mimeType, title and timestamp already
     * held. For this reason the JSON constructor, which sets those three fields, must run first,
     * or the sort keys fall back to defaults.
     */
    public void parseProperties(JSONObject reference) throws JSONException {
        if (reference.has("name")) {
            name = reference.getJSONObject("name").getString("$");
        }

        if (reference.has("parentPath")) {
            parentPath = reference.getJSONObject("parentPath").getString("$");
        }

        if (reference.has("repository")) {
            repository = reference.getJSONObject("repository").getString("$");
        }

        if (reference.has("checksum")) {
            checksum = reference.getJSONObject("checksum").getString("$");
        }

        if (reference.has("viewUid")) {
            Object temp = reference.get("viewUid");

            if (temp.getClass() == JSONArray.class) {
                JSONArray viewUids = (JSONArray) temp;
                int length = viewUids.length();

                // An empty viewUid array leaves playlistsUids as it was, possibly null, rather
                // than making an empty list.
                if (length > 0) {
                    // The list must exist before parseViewUid runs, because that method appends to
                    // it without checking for null.
                    playlistsUids = new ArrayList();

                    for (int i = 0; i < length; i++) {
                        parseViewUid(viewUids.optJSONObject(i));
                    }
                }
            } else if (temp.getClass() == JSONObject.class) {
                playlistsUids = new ArrayList();
                parseViewUid((JSONObject) temp);
            }
        }

        if (reference.has("clientAttribute")) {
            Object temp = reference.get("clientAttribute");

            if (temp.getClass() == JSONArray.class) {
                JSONArray clientArray = (JSONArray) temp;
                for (int i = 0; i < clientArray.length(); i++) {
                    parseClientAttribute(clientArray.optJSONObject(i));
                }
            } else if (temp.getClass() == JSONObject.class) {
                parseClientAttribute((JSONObject) temp);
            }
        }

        // Passes the field's current value, so the audio or non-audio choice follows whatever
        // mimeType the constructor parsed.
        setSortKeys(mimeType);
    }

    /**
     * Fills the record from a search hit, whose field names differ from those parseProperties
     * reads, for example filename instead of name. The record is then tied to the one category it
     * was found under.
     */
    public void parseSearchResult(JSONObject reference, String categoryUid) throws JSONException {
        if (reference.has("repositoryPath")) {
            String path = reference.getJSONObject("repositoryPath").getString("$");

            if (!TextUtils.isEmpty(path)) {
                // parentPath keeps everything from the first slash on. repository is set from the
                // text before it only when that slash lies past index 1.
                int beginningOfPath = path.indexOf("/");

                if (beginningOfPath - 1 > 0) {
                    repository = path.substring(0, beginningOfPath - 1);
                }

                parentPath = path.substring(beginningOfPath, path.length());
            }
        }

        if (reference.has("pathId")) {
            // Keeps the search ordering key, which no other parser reads.
            orderPathId = reference.getJSONObject("pathId").getString("$");
        }

        if (reference.has("filename")) {
            name = reference.getJSONObject("filename").getString("$");
        }

        if (reference.has("mimeType")) {
            mimeType = reference.getJSONObject("mimeType").getString("$");
        }

        if (reference.has("album")) {
            album = reference.getJSONObject("album").getString("$");
        }

        if (reference.has("artist")) {
            artist = reference.getJSONObject("artist").getString("$");
        }

        if (reference.has("title")) {
            title = reference.getJSONObject("title").getString("$");
        }

        if (reference.has("track")) {
            track = reference.getJSONObject("track").getInt("$");
        }

        if (reference.has("year")) {
            year = reference.getJSONObject("year").getString("$");
        }

        if (reference.has("year")) {
            year = reference.getJSONObject("year").getString("$");
        }

        // Any earlier playlist list is discarded and replaced by a single-entry list holding the
        // category uid.
        playlistsUids = new ArrayList();
        playlistsUids.add(categoryUid);

        // Here mimeType may come from the search hit itself, so the sort keys follow the value
        // just read.
        setSortKeys(mimeType);
    }

    /**
     * Writes this record through the session's writable database and returns whatever the DAO's
     * insertOrUpdate returns.
     */
    public long save() {
        return RemoteFileDao.insertOrUpdate(CloudApplication.getInstance().getSessionManager().getWritableDatabase(), this);
    }

    // Helper methods for JSON Parsing
    private void parseSystemAttribute(JSONObject systemAttribute) throws JSONException {
        if (systemAttribute != null) {
            // optString yields an empty string when @name is absent, so unmatched or unnamed
            // attributes fall through every branch and are ignored.
            String name = systemAttribute.optString("@name");
            if (name != null) {
                if (name.equals("Mime-Type")) {
                    mimeType = systemAttribute.getString("$");
                } else if (name.equals("Title")) {
                    title = systemAttribute.getString("$");
                } else if (name.equals("Album")) {
                    album = systemAttribute.getString("$");
                } else if (name.equals("Track")) {
                    // A non-numeric Track value throws JSONException, which propagates out of the
                    // constructor instead of being logged.
                    track = systemAttribute.getInt("$");
                } else if (name.equals("Year")) {
                    year = systemAttribute.getString("$");
                } else if (name.equals("Artist")) {
                    artist = systemAttribute.getString("$");
                } else if (name.equals("Capture-Date")) {
                    String date = systemAttribute.getString("$");

                    // An unparsable capture date is only logged, so captureDate keeps its earlier
                    // value, -1 by default, and parsing goes on.
                    try {
                        captureDate = DateUtils2.parseIsoDateAlt(date).getTime();
                    } catch (ParseException pe) {
                        AppLogger.warn(date + " cannot parse be parsed to capture date.");
                    }
                }
            }
        }
    }

    /**
     * Unlike the system attributes, numeric failures here never throw. parseIntAttribute turns
     * them into -1.
     */
    private void parseFileAttribute(JSONObject fileAttribute) {
        if (fileAttribute != null) {
            String name = fileAttribute.optString("@name");
            if (name != null) {
                if (name.equals("Duration")) {
                    duration = parseIntAttribute(fileAttribute);
                } else if (name.equals("Width")) {
                    width = parseIntAttribute(fileAttribute);
                } else if (name.equals("Height")) {
                    height = parseIntAttribute(fileAttribute);
                } else if (name.equals("BitRate")) {
                    // The int result is widened into the float bitrate field.
                    bitrate = parseIntAttribute(fileAttribute);
                }
            }
        }
    }

    /**
     * Returns -1 when "$" is missing or cannot be read as an int and logs a warning, so one bad
     * attribute does not abort the whole file.
     */
    private int parseIntAttribute(JSONObject intAttribute) {
        int value = UNSET;

        try {
            value = intAttribute.getInt("$");
        } catch (JSONException je) {
            //Log a warning and don't die.
            AppLogger.warn("Null value for attribute " + intAttribute + " " + je);
        }

        return value;
    }

    private void parseClientAttribute(JSONObject clientAttribute) throws JSONException {
        if (clientAttribute != null) {
            String name = clientAttribute.optString("@name");

            // networkCondition is the only client attribute read; all other names are ignored.
            if (name != null && name.equals("networkCondition")) {
                networkCondition = clientAttribute.getString("$");
            }
        }
    }

    /**
     * Adds the "$" uid only for views of type "playlist". This needs playlistsUids to be created
     * beforehand, which parseProperties does before calling it.
     */
    private void parseViewUid(JSONObject uidObject) throws JSONException {
        if (uidObject != null) {
            String type = uidObject.optString("@viewType");
            if (type != null && type.equals("playlist")) {
                playlistsUids.add(uidObject.getString("$"));
            }
        }
    }

    /**
     * Returns null for null input or any link whose rel is not "content.alternate"; the callers
     * drop null results.
     */
    private AlternateEntry parseAlternate(JSONObject alternate) throws JSONException {
        if (alternate != null) {
            String relationship = alternate.optString("@rel");
            if (relationship != null && relationship.equals("content.alternate")) {
                return new AlternateEntry(alternate);
            }
        }

        return null;
    }

    @SuppressLint("DefaultLocale")
    private void setSortKeys(String mimeType) {
        if (mimeType != null && mimeType.startsWith("audio/")) {
            if (TextUtils.isEmpty(title)) {
                purgeOrder = "";
                uiSortOn = name.toUpperCase();
            } else {
                purgeOrder = title.toUpperCase();
                uiSortOn = title.toUpperCase();
            }
        } else {
            purgeOrder = String.format("%015d", Long.MAX_VALUE - timestamp);
            uiSortOn = String.format("%015d", timestamp);
        }
    }

    @Override
    public String toString() {
        return "BridatoFile [mName=" + name + ", mPath=" + parentPath + ", mRepository=" + repository
                + ", mByteSize=" + byteSize + ", mTimestamp=" + timestamp + ", mChecksum=" + checksum
                + ", mMimeType=" + mimeType + ", mNetworkCondition=" + networkCondition + ", mId=" + id
                + ", mLocalRevision=" + localRevision + ", mMimeTypeId=" + mimeTypeId + ", mContentToken=" + contentToken
                + ", mTitle=" + title + ", mAlbum=" + album + ", mAlbumId=" + albumId + ", mTrack=" + track
                + ", mYear=" + year + ", mArtist=" + artist + ", mUiSortOn=" + uiSortOn + ", mPurgeOrder=" + purgeOrder
                + ", mDuration=" + duration + ", mCaptureDate=" + captureDate + ", mWidth=" + width
                + ", mHeight=" + height + ", mBitrate=" + bitrate + ", mLargeAlternate=" + largeAlternate
                + ", mSquareAlternate=" + squareAlternate + ", mPlaylistsUids=" + playlistsUids
                + ", mOrderPathId=" + orderPathId + ", mThumbnail=" + thumbnail + "]";
    }

    /**
     * Folds the same fields that equals compares, except thumbnail. Records that differ only in
     * thumbnail share a hash code, which still agrees with equals.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((album == null) ? 0 : album.hashCode());
        result = prime * result + (int) (albumId ^ (albumId >>> 32));
        result = prime * result + ((artist == null) ? 0 : artist.hashCode());
        result = prime * result + Float.floatToIntBits(bitrate);
        result = prime * result + (int) (byteSize ^ (byteSize >>> 32));
        result = prime * result + (int) (captureDate ^ (captureDate >>> 32));
        result = prime * result + ((checksum == null) ? 0 : checksum.hashCode());
        result = prime * result + ((contentToken == null) ? 0 : contentToken.hashCode());
        result = prime * result + duration;
        result = prime * result + height;
        result = prime * result + (int) (id ^ (id >>> 32));
        result = prime * result + ((largeAlternate == null) ? 0 : largeAlternate.hashCode());
        result = prime * result + (int) (localRevision ^ (localRevision >>> 32));
        result = prime * result + ((mimeType == null) ? 0 : mimeType.hashCode());
        result = prime * result + (int) (mimeTypeId ^ (mimeTypeId >>> 32));
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((networkCondition == null) ? 0 : networkCondition.hashCode());
        result = prime * result + ((orderPathId == null) ? 0 : orderPathId.hashCode());
        result = prime * result + ((parentPath == null) ? 0 : parentPath.hashCode());
        result = prime * result + ((playlistsUids == null) ? 0 : playlistsUids.hashCode());
        result = prime * result + ((purgeOrder == null) ? 0 : purgeOrder.hashCode());
        result = prime * result + ((repository == null) ? 0 : repository.hashCode());
        result = prime * result + ((squareAlternate == null) ? 0 : squareAlternate.hashCode());
        result = prime * result + (int) (timestamp ^ (timestamp >>> 32));
        result = prime * result + ((title == null) ? 0 : title.hashCode());
        result = prime * result + track;
        result = prime * result + ((uiSortOn == null) ? 0 : uiSortOn.hashCode());
        result = prime * result + width;
        result = prime * result + ((year == null) ? 0 : year.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // An exact class match is required, so a subclass instance never equals a BridatoFile.
        if (getClass() != obj.getClass())
            return false;
        BridatoFile other = (BridatoFile) obj;
        if (album == null) {
            if (other.album != null)
                return false;
        } else if (!album.equals(other.album))
            return false;
        if (albumId != other.albumId)
            return false;
        if (artist == null) {
            if (other.artist != null)
                return false;
        } else if (!artist.equals(other.artist))
            return false;
        if (Float.floatToIntBits(bitrate) != Float.floatToIntBits(other.bitrate))
            return false;
        if (byteSize != other.byteSize)
            return false;
        if (captureDate != other.captureDate)
            return false;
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
        if (duration != other.duration)
            return false;
        if (height != other.height)
            return false;
        if (id != other.id)
            return false;
        if (largeAlternate == null) {
            if (other.largeAlternate != null)
                return false;
        } else if (!largeAlternate.equals(other.largeAlternate))
            return false;
        if (localRevision != other.localRevision)
            return false;
        if (mimeType == null) {
            if (other.mimeType != null)
                return false;
        } else if (!mimeType.equals(other.mimeType))
            return false;
        if (mimeTypeId != other.mimeTypeId)
            return false;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        if (networkCondition == null) {
            if (other.networkCondition != null)
                return false;
        } else if (!networkCondition.equals(other.networkCondition))
            return false;
        if (orderPathId == null) {
            if (other.orderPathId != null)
                return false;
        } else if (!orderPathId.equals(other.orderPathId))
            return false;
        if (parentPath == null) {
            if (other.parentPath != null)
                return false;
        } else if (!parentPath.equals(other.parentPath))
            return false;
        if (playlistsUids == null) {
            if (other.playlistsUids != null)
                return false;
        } else if (!playlistsUids.equals(other.playlistsUids))
            return false;
        if (purgeOrder == null) {
            if (other.purgeOrder != null)
                return false;
        } else if (!purgeOrder.equals(other.purgeOrder))
            return false;
        if (repository == null) {
            if (other.repository != null)
                return false;
        } else if (!repository.equals(other.repository))
            return false;
        if (squareAlternate == null) {
            if (other.squareAlternate != null)
                return false;
        } else if (!squareAlternate.equals(other.squareAlternate))
            return false;
        if (timestamp != other.timestamp)
            return false;
        if (title == null) {
            if (other.title != null)
                return false;
        } else if (!title.equals(other.title))
            return false;
        if (track != other.track)
            return false;
        if (uiSortOn == null) {
            if (other.uiSortOn != null)
                return false;
        } else if (!uiSortOn.equals(other.uiSortOn))
            return false;
        if (width != other.width)
            return false;
        if (year == null) {
            if (other.year != null)
                return false;
        } else if (!year.equals(other.year))
            return false;
        if(thumbnail == null){
            if(other.thumbnail != null){
                return false;
            }
        }else if(!thumbnail.equals(other.thumbnail)){
            return false;
        }

        return true;

    }
}
