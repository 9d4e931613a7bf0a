/*
 * Turns content operations into HTTP requests for a remote content service and queues them on the
 * application's network manager; nothing here waits for a reply. Most methods follow the same
 * path: read the user id from SettingsStore, build the URL from the content or extended content
 * base URL, clone baseHeaders, add Authorization and the versioned JSON Accept header, attach a
 * response handler that reports back to the caller's listener, report the call to AnalyticsUtils
 * and enqueue it. Input that cannot be encoded or serialized is reported to the listener at once,
 * and no request is queued in that case. The playlist methods share a revision counter in
 * SettingsStore. addPlaylistFiles rebuilds a playlist's file list from the local database.
 */
package com.ixvoza.cloud.service.content;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.SettingsStore;
import com.ixvoza.cloud.application.database.PlaylistElementsDao;
import com.ixvoza.cloud.application.database.PlaylistElementsColumns;
import com.ixvoza.cloud.application.database.PlaylistTable;
import com.ixvoza.cloud.application.database.TotalCountTable;
import com.ixvoza.cloud.service.content.fetch.BlockUpdateTask;
import com.ixvoza.cloud.service.content.fetch.ChecksumChallengeHandler;
import com.ixvoza.cloud.service.content.fetch.CreateFileResponseHandler;
import com.ixvoza.cloud.service.content.fetch.DeletedFilesHandler;
import com.ixvoza.cloud.service.content.fetch.FileDownloadHandler;
import com.ixvoza.cloud.service.content.fetch.PlaylistDownloadHandler;
import com.ixvoza.cloud.service.content.fetch.FileSearchHandler;
import com.ixvoza.cloud.service.content.fetch.FileSearchTask;
import com.ixvoza.cloud.service.content.fetch.FolderContentHandler;
import com.ixvoza.cloud.service.content.fetch.FolderCreateResponseHandler;
import com.ixvoza.cloud.service.content.fetch.FolderSyncHandler;
import com.ixvoza.cloud.service.content.fetch.MimeTypeSummaryTask;
import com.ixvoza.cloud.service.content.fetch.PlaylistDeleteHandler;
import com.ixvoza.cloud.service.content.fetch.PlaylistCreateHandler;
import com.ixvoza.cloud.service.content.fetch.PlaylistContentHandler;
import com.ixvoza.cloud.service.content.fetch.PlaylistPurgeHandler;
import com.ixvoza.cloud.service.content.fetch.PlaylistUpdateHandler;
import com.ixvoza.cloud.service.content.fetch.RepositoryListHandler;
import com.ixvoza.cloud.service.content.fetch.UsageHandler;
import com.ixvoza.cloud.service.network.HeaderList;
import com.ixvoza.cloud.service.network.HttpMethod;
import com.ixvoza.cloud.service.network.NetworkRequest;
import com.ixvoza.cloud.service.network.NetworkUtils;
import com.ixvoza.cloud.service.network.state.NetworkType;
import com.ixvoza.cloud.ui.ViewMode;
import com.ixvoza.cloud.ui.contextmenu.BusyCounter;
import com.ixvoza.cloud.utils.AnalyticsUtils;
import com.ixvoza.cloud.utils.AppLogger;
import com.ixvoza.cloud.utils.CursorUtils;
import com.ixvoza.cloud.utils.DateUtils2;
import com.ixvoza.cloud.utils.ServiceTag;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * BridaTo implementation of the {@link ContentListener} interface
 */
public class BridatoContentImplementation implements ContentListener {

    /**
     * Default headers built once per instance. No method below adds to this field. Each request
     * starts from its own clone, and deleteFilePaths instead copies the headers one by one.
     * Authorization, Accept and, where needed, Content-Type are then added to that per-request
     * list.
     */
    private HeaderList baseHeaders = null;

    /**
     * The defaults are captured when the object is constructed. Anything
     * NetworkUtils.createDefaultHeaders would return later is not picked up by an existing
     * instance.
     */
    public BridatoContentImplementation() {
        baseHeaders = NetworkUtils.createDefaultHeaders();
    }

    /**
     * Requests the list of repositories with a GET to the content base URL plus the user id plus
     * "/repository". The revision is given to RepositoryListHandler so the reply can be matched to
     * this sync round. The same revision, as text, becomes the request tag, so revision 42 gives
     * tag "42".
     */
    @Override
    public void onSyncProgress(ListingListener l, long revision) {

        CloudApplication application = CloudApplication.getInstance();
        SettingsStore settings = application.getPreferences();
        String uid = settings.getUserCrid();

        StringBuffer bf_url = new StringBuffer();
        bf_url.append(settings.getBridatoContentUrl());
        bf_url.append(uid);
        bf_url.append("/repository");


        NetworkRequest request = new NetworkRequest();
        request.url = bf_url.toString();
        request.headers = (HeaderList) baseHeaders.clone();

        request.responseHandler = new RepositoryListHandler(l, revision);

        // Every request built in this class sends this same versioned media type as Accept. Bodies
        // that are JSON also send it as Content-Type.
        request.headers.addHeaders(
                "Authorization", NetworkUtils.getAuthorizationHeader(),
                "Accept", "application/vnd.bridato.dv-1.5+json; charset=utf-8"
        );



        request.tag = String.valueOf(revision);

        AnalyticsUtils.reportNetworkCall("syncRepositories", null, ServiceTag.VF_CLOUD_DV, request);

        application.getNetworkManager().enqueueService(request);

        AppLogger.verbose("Scheduled repository sync request.");
    }

    /**
     * Requests one folder listing with no paging: repository is URL-encoded as a path segment and
     * path goes as a query parameter. URLEncoder turns a repository "My Files" into "My+Files". If
     * encoding fails, the listener's onTimed is called synchronously with fixed values in place of
     * start and count, and nothing is queued.
     */
    @Override
    public void onVersionRestored(
            String repository, String path, String ifModifiedSince, String ifNoneMatch,
            StatsListener l, long revision, int pageNumber, long requestId) {

        SettingsStore settings = CloudApplication.getInstance().getPreferences();
        String uid = settings.getUserCrid();

        StringBuffer bf_url = new StringBuffer();
        try {
            bf_url.append(settings.getBridatoContentUrl());
            bf_url.append(uid);
            bf_url.append("/repository");
            bf_url.append("/");
            bf_url.append(URLEncoder.encode(repository, "UTF-8"));
            bf_url.append("/folder");
        } catch (UnsupportedEncodingException e) {
            l.onTimed(
                    ContentException.fromThrowable(e, repository + " / " + path),
                    revision, pageNumber, -1234567890, -1234567891, requestId);
            return;
        }

        RequestParams params = new RequestParams();
        // showDeleted is sent as "false" so the listing is asked for without deleted entries. The
        // folder path travels in the query, not in the URL path.
        params.put("showDeleted", "false");

        params.put("path", path);

        NetworkRequest request = new NetworkRequest();
        request.url = bf_url.toString();
        request.headers = (HeaderList) baseHeaders.clone();
        request.params = params;

        request.responseHandler = new FolderSyncHandler(l, revision, pageNumber, requestId);

        request.headers.addHeaders(
                "Authorization", NetworkUtils.getAuthorizationHeader(),
                "Accept", "application/vnd.bridato.dv-1.5+json; charset=utf-8"
        );

        // The two validators are sent only as a pair. If either is null, neither header is added
        // and the request is unconditional.
        if (ifModifiedSince != null && ifNoneMatch != null) {
            request.headers.addHeaders(
                    "If-None-Match", ifNoneMatch,
                    "If-Modified-Since", ifModifiedSince
            );
        }


        // Here the tag is the requestId, not the revision as in onSyncProgress. FolderSyncHandler
        // receives revision, page number and requestId, so it can tell apart replies to several
        // listings issued in one sync round.
        request.tag = String.valueOf(requestId);

        AnalyticsUtils.reportNetworkCall("sync", request.params.toString(), ServiceTag.VF_CLOUD_DV, request);

        CloudApplication.getInstance().getNetworkManager().enqueueService(request);

        AppLogger.verbose("Scheduled folder sync request.");
    }

    /**
     * Paged form of the folder listing. It builds the same URL as onVersionRestored and adds start
     * and count, for example start=100 and count=50 for the third page of 50. ignoreCachedEtag
     * lets the caller drop the conditional headers even when both validators are known.
     */
    @Override
    public void onVersionSaved(
            String repository, String path, String ifModifiedSince, String ifNoneMatch,
            StatsListener l, long revision, int pageNumber, int start, int count,
            long requestId, boolean ignoreCachedEtag) {

        CloudApplication application = CloudApplication.getInstance();
        SettingsStore settings = application.getPreferences();
        String uid = settings.getUserCrid();

        StringBuffer bf_url = new StringBuffer();
        try {
            bf_url.append(settings.getBridatoContentUrl());
            bf_url.append(uid);
            bf_url.append("/repository");
            bf_url.append("/");
            bf_url.append(URLEncoder.encode(repository, "UTF-8"));
            bf_url.append("/folder");
        } catch (UnsupportedEncodingException e) {
            l.onTimed(
                    ContentException.fromThrowable(e, repository + " / " + path),
                    revision, pageNumber, start, count, requestId);
            return;
        }

        RequestParams params = new RequestParams();
        params.put("showDeleted", "false");
        params.put("path", path);
        params.put("start", String.valueOf(start));
        params.put("count", String.valueOf(count));
        NetworkRequest request = new NetworkRequest();
        request.url = bf_url.toString();
        request.headers = (HeaderList) baseHeaders.clone();
        request.params = params;
        // Unlike the unpaged call, the handler is given start so the reply can be placed at the
        // right offset.
        request.responseHandler = new FolderSyncHandler(l, revision, pageNumber, start, requestId);
        request.headers.addHeaders(
                "Authorization", NetworkUtils.getAuthorizationHeader(),
                "Accept", "application/vnd.bridato.dv-1.5+json; charset=utf-8"
        );
        // ignore cached etag if requested
        if(!ignoreCachedEtag){
            // With ignoreCachedEtag true, neither header is added even when both values are
            // present, so the server cannot answer with a not-modified reply for this page.
            if (ifModifiedSince != null && ifNoneMatch != null) {
                request.headers.addHeaders(
                        "If-None-Match", ifNoneMatch,
                        "If-Modified-Since", ifModifiedSince
                );
            }
        }
        request.tag = String.valueOf(requestId);
        AnalyticsUtils.reportNetworkCall("sync", request.params.toString(), ServiceTag.VF_CLOUD_DV, request);
        application.getNetworkManager().enqueueService(request);

        AppLogger.verbose("Scheduled folder sync request for page: " + start);
    }

    /**
     * Lists a folder page for device-folder syncing. The path argument is URL-encoded as the
     * repository segment, and etag is sent as the "path" query parameter. An encoding failure goes
     * to the listener's onFailure with etag as the second argument, and nothing is queued.
     * FolderContentHandler receives every argument so it can continue paging.
     */
    @Override
    public void onChunkUploaded(String path, String etag, long revision, SyncListener l, int pageNumber, long requestId, int start, int count) {

        CloudApplication application = CloudApplication.getInstance();
        SettingsStore settings = application.getPreferences();
        String uid = settings.getUserCrid();

        StringBuffer bf_url = new StringBuffer();
        try {
            bf_url.append(settings.getBridatoContentUrl());
            bf_url.append(uid);
            bf_url.append("/repository");
            bf_url.append("/");
            bf_url.append(URLEncoder.encode(path, "UTF-8"));
            bf_url.append("/folder");
        } catch (UnsupportedEncodingException e) {
            l.onFailure(
                    ContentException.fromThrowable(e, path + " / " + etag), etag);
            return;
        }

        RequestParams params = new RequestParams();
        params.put("showDeleted", "false");

        // The etag argument is sent as the folder path parameter. The log line and the failure
        // message join it with the path argument.
        params.put("path", etag);

        params.put("start", String.valueOf(start));
        params.put("count", String.valueOf(count));

        NetworkRequest request = new NetworkRequest();
        request.url = bf_url.toString();
        request.headers = (HeaderList) baseHeaders.clone();
        request.params = params;

        request.responseHandler = new FolderContentHandler(
                path, etag, revision, l, pageNumber, requestId, start, count);

        request.headers.addHeaders(
                "Authorization", NetworkUtils.getAuthorizationHeader(),
                "Accept", "application/vnd.bridato.dv-1.5+json; charset=utf-8");

        AppLogger.warn("Sync Device Folder: " + path + etag + ", page:" + start);


        AnalyticsUtils.reportNetworkCall("syncDeviceFolder",
                request.params.toString(), ServiceTag.VF_CLOUD_DV, request);

        application.getNetworkManager().enqueueService(request);

    }

    /**
     * Requests the list of playlists defined in the user cloud.
     */
    @Override
    public void onFolderCreated(FileOperationListener listener, String tag, long operationId, String type) {

        // Issues a GET for the user's playlist collection on the extended content base URL.
        // Replies go to PlaylistPurgeHandler together with the requested type and operationId. The
        // caller's tag is used as the request tag.
        CloudApplication application = CloudApplication.getInstance();
        SettingsStore settings = application.getPreferences();
        String uid = settings.getUserCrid();

        StringBuffer bf_url = new StringBuffer();

        bf_url.append(settings.getBridatoExtendedContentUrl());
        bf_url.append(uid);
        bf_url.append("/playlist");
        RequestParams params = new RequestParams();

        // The type filter is sent only when it is neither null nor empty. hideexpired=true is sent
        // on every call.
        if(!TextUtils.isEmpty(type)){
            params.put("type", type);
        }
        params.put("hideexpired","true");

        NetworkRequest request = new NetworkRequest();
        request.url = bf_url.toString();
        request.headers = (HeaderList) baseHeaders.clone();
        request.params = params;
        request.responseHandler = new PlaylistPurgeHandler(listener, type, operationId);
        request.headers.addHeaders(
                "Authorization", NetworkUtils.getAuthorizationHeader(),
                "Accept", "application/vnd.bridato.dv-1.5+json; charset=utf-8"
        );

        request.tag = tag;

        AnalyticsUtils.reportNetworkCall("downloadPlaylistDefinitions", request.params.toString(), ServiceTag.VF_CLOUD_DV_EXT, request);

        application.getNetworkManager().enqueueService(request);

        AppLogger.verbose("BridatoContentImplementation: Scheduled playlist creation list request.");
    }

    /**
     * Requests the definition of the playlist with the given uid
     */
    @Override
    public void requestPlaylistContent(FileOperationListener listener, String tag, String uid) {
        // Issues a GET to the extended content URL, "/playlist/<uid>/list", for one playlist's
        // element list. The uid is appended without URL encoding.
        CloudApplication application = CloudApplication.getInstance();
        SettingsStore settings = application.getPreferences();
        String userId = settings.getUserCrid();

        StringBuffer url = new StringBuffer();

            url.append(settings.getBridatoExtendedContentUrl());

        url.append(userId);
        url.append("/playlist");
        url.append("/");
        url.append(uid);
        url.append("/list");

        NetworkRequest request = new NetworkRequest();
        request.url = url.toString();
        request.headers = (HeaderList) baseHeaders.clone();

        RequestParams params = new RequestParams();
        request.params = params;

        // Bumps the shared playlist-elements revision before the request is built. The handler
        // carries the new value, so a stored 7 becomes 8 and the handler receives 8. The other
        // playlist methods bump the same counter, so each playlist request gets a later revision
        // than the ones before it.
        long revision = (settings.getPlaylistElementsRevision()) + 1;
        settings.setPlaylistElementsRevision(revision);

        request.responseHandler = new PlaylistContentHandler(listener, uid, revision);

        request.headers.addHeaders(
                "Authorization", NetworkUtils.getAuthorizationHeader(),
                "Accept", "application/vnd.bridato.dv-1.5+json; charset=utf-8"
        );

        request.tag = tag;
        // This request and the archive download in onFileDeleted are the only ones here flagged as
        // playlist requests.
        request.isPlaylist = true;

        AnalyticsUtils.reportNetworkCall("downloadPlaylistMetadata", uid, ServiceTag.VF_CLOUD_DV_EXT, request);

        application.getNetworkManager().enqueueService(request);

        AppLogger.verbose("Scheduled playlist content request for uid=" + uid);
    }

    /**
     * Creates a playlist with the given name, type and list of initial files.
     */
    @Override
    public void onFilesListed(FileOperationListener listener, String tag, String playListName, String type, List filePaths) {

        // Creates a playlist with a POST of a JSON definition to the extended content URL plus
        // "/playlist". The revision counter is bumped before the JSON is built, so it stays bumped
        // even if serialization fails. Any failure is reported through listener.onRemoved with the
        // playlist name, and no request is queued.
        CloudApplication application = CloudApplication.getInstance();
        SettingsStore settings = application.getPreferences();
        String userId = settings.getUserCrid();

        StringBuffer url = new StringBuffer();

        url.append(settings.getBridatoExtendedContentUrl());

        url.append(userId);
        url.append("/playlist");

        long revision = (settings.getPlaylistElementsRevision() + 1);
        settings.setPlaylistElementsRevision(revision);
        JSONObject json;
        StringEntity entity;
        try {
            json = new JSONObject();

            // Each value is wrapped as {"$": value}. For example, name "Road", type "music" and
            // one path give name {"$":"Road"}, type {"$":"music"} and repositoryPath
            // [{"$":"<path>"}]. buildPlaylistRequestJson then wraps the whole object under
            // "playlistDefinition".
            JSONObject _name = new JSONObject();
            _name.put("$", playListName);
            json.put("name", _name);

            JSONObject _type = new JSONObject();
            _type.put("$", type);
            json.put("type", _type);


            // A null filePaths omits the repositoryPath key entirely. An empty list still sends an
            // empty array. The raw List is cast element by element to String, so a non-String
            // element throws ClassCastException, which the catch below reports.
            if (filePaths != null) {
                JSONArray items = new JSONArray();
                for (String str : (List<String>) filePaths) {
                    JSONObject item = new JSONObject();
                    item.put("$", str);
                    items.put(item);
                }

                json.put("repositoryPath", items);

            }

            String jsonStr = NetworkUtils.buildPlaylistRequestJson("playlistDefinition",
                    json);

            AppLogger.verbose("BridatoContentImplementation: Create playlist request object: "
                    + jsonStr);
            entity = new StringEntity(jsonStr, NetworkUtils.charset);

        } catch (Exception e) {
            listener.onRemoved(
                    ContentException.fromThrowable(e, null), playListName);
            return;
        } catch (OutOfMemoryError e) {
            // OutOfMemoryError is an Error, not an Exception, so it needs its own catch to reach
            // the listener instead of escaping the method.
            listener.onRemoved(
                    ContentException.fromThrowable(e, null), playListName);
            return;
        }
        NetworkRequest request = new NetworkRequest();

        request.url = url.toString();
        request.method = HttpMethod.POST;
        request.entity = entity;
        request.headers = (HeaderList) baseHeaders.clone();

        RequestParams params = new RequestParams();
        request.params = params;

        request.responseHandler = new PlaylistCreateHandler(listener, playListName, type, revision);

        // A JSON body is sent, so Content-Type is set to the same versioned media type as Accept.
        request.headers.addHeaders(
                "Authorization", NetworkUtils.getAuthorizationHeader(),
                "Accept", "application/vnd.bridato.dv-1.5+json; charset=utf-8",
                "Content-Type", "application/vnd.bridato.dv-1.5+json; charset=utf-8"
        );

        request.tag = tag;

        AnalyticsUtils.reportNetworkCall("createPlaylist", playListName, ServiceTag.VF_CLOUD_DV_EXT, request);

        application.getNetworkManager().enqueueService(request);

        AppLogger.verbose("Scheduled playlist creation request for playlist name:" + playListName);
    }

    /**
     * Deletes the playlist with the given uid
     */
    @Override
    public void onFileMoved(FileOperationListener listener, String tag, String uid, String name) {

        // code to delete a playlist

        CloudApplication application = CloudApplication.getInstance();
        // Deletes a playlist by sending HTTP DELETE to "/playlist/<uid>" on the extended content
        // URL, with no body. PlaylistDeleteHandler gets both uid and name so the reply can be
        // reported by name.
        SettingsStore settings = application.getPreferences();
        String userId = settings.getUserCrid();

        StringBuffer url = new StringBuffer();

        url.append(settings.getBridatoExtendedContentUrl());

        url.append(userId);
        url.append("/playlist");
        url.append("/");
        url.append(uid);


        // The revision counter is bumped here too, but the new value is not handed to
        // PlaylistDeleteHandler.
        settings.setPlaylistElementsRevision(settings.getPlaylistElementsRevision() + 1);

        NetworkRequest request = new NetworkRequest();

        request.url = url.toString();
        request.method = HttpMethod.DELETE;
        request.entity = null;
        request.headers = (HeaderList) baseHeaders.clone();

        RequestParams params = new RequestParams();
        request.params = params;

        request.responseHandler = new PlaylistDeleteHandler(listener, uid, name);

        request.headers.addHeaders(
                "Authorization", NetworkUtils.getAuthorizationHeader(),
                "Accept", "application/vnd.bridato.dv-1.5+json; charset=utf-8",
                "Content-Type", "application/vnd.bridato.dv-1.5+json; charset=utf-8"
        );

        request.tag = tag;

        AnalyticsUtils.reportNetworkCall("deletePlaylist", uid, ServiceTag.VF_CLOUD_DV_EXT, request);

        application.getNetworkManager().enqueueService(request);

        AppLogger.verbose("Scheduled playlist delete, Uid:" + uid);
    }

    /**
     * Updates the name and type of the playlist and, depending on the change type, adds or removes
     * the items registered under entries.
     */
    @Override
    public void onFileChanged(FileOperationListener listener, String tag, ChangeType change, String uid, String newName, String newType, HashMap entries) {

        // Updates an existing playlist with a POST of a full definition to "/playlist/<uid>":
        // name, type and the complete file list. The readable database is used to fill in a
        // missing name or type from the local PlaylistTable. Any failure while building the body
        // goes to listener.onUpdated with the uid, and no request is queued.
        CloudApplication application = CloudApplication.getInstance();
        SQLiteDatabase database = application.getSessionManager().getReadableDatabase();
        SettingsStore settings = application.getPreferences();
        String userId = settings.getUserCrid();
        StringBuffer url = new StringBuffer();
        url.append(settings.getBridatoExtendedContentUrl());
        url.append(userId);
        url.append("/playlist");
        url.append("/");
        url.append(uid);
        // Revision bump as in the other playlist calls. PlaylistUpdateHandler receives the new
        // value.
        long revision = (settings.getPlaylistElementsRevision()) + 1;
        settings.setPlaylistElementsRevision(revision);

        JSONObject json;
        StringEntity entity;

        try {

            json = new JSONObject();

            // A null newName is looked up locally by uid. If found, it is sent. If not, no name
            // field is sent, and newName is set to the uid only so the analytics call below has a
            // label. With a null uid, the lookup is skipped.
            if (newName != null) {
                JSONObject _name = new JSONObject();
                _name.put("$", newName);
                json.put("name", _name);
            } else {
                if (uid != null) {
                    newName = PlaylistTable.getNameByUid(database, uid);
                    if (newName != null) {
                        JSONObject _name = new JSONObject();
                        _name.put("$", newName);
                        json.put("name", _name);
                    } else {
                        newName = uid;
                    }
                }

            }
            // A null newType is looked up the same way. There is no uid fallback here: an unknown
            // type leaves the type field out.
            if (newType != null) {
                JSONObject _type = new JSONObject();
                _type.put("$", newType);
                json.put("type", _type);
            } else {
                if (uid != null) {
                    newType = PlaylistTable.getTypeByUid(database, uid);
                    if (newType != null) {
                        JSONObject _type = new JSONObject();
                        _type.put("$", newType);
                        json.put("type", _type);
                    }
                }
            }


            // Builds repositoryPath from the playlist's stored rows and the change in entries. For
            // REMOVE_FILE, this mutates the caller's entries map.
            addPlaylistFiles(uid, json, change, entries);

            String jsonStr = NetworkUtils.buildPlaylistRequestJson("playlistDefinition",
                    json);

            AppLogger.verbose("BridatoContentImplementation: Update playlist request object: "
                    + jsonStr);
            entity = new StringEntity(jsonStr, NetworkUtils.charset);

        } catch (Exception e) {
            listener.onUpdated(ContentException.fromThrowable(e, null), uid);
            return;
        } catch (OutOfMemoryError e) {
            listener.onUpdated(ContentException.fromThrowable(e, null), uid);
            return;
        }

        NetworkRequest request = new NetworkRequest();

        request.url = url.toString();
        request.method = HttpMethod.POST;
        request.entity = entity;
        request.headers = (HeaderList) baseHeaders.clone();

        RequestParams params = new RequestParams();
        request.params = params;

        request.responseHandler = new PlaylistUpdateHandler(listener, uid, revision);

        request.headers.addHeaders(
                "Authorization", NetworkUtils.getAuthorizationHeader(),
                "Accept", "application/vnd.bridato.dv-1.5+json; charset=utf-8",
                "Content-Type", "application/vnd.bridato.dv-1.5+json; charset=utf-8"
        );

        request.tag = tag;

        // The analytics label is the new or looked-up name, or the uid when no name could be
        // found.
        AnalyticsUtils.reportNetworkCall("updatePlaylist", newName, ServiceTag.VF_CLOUD_DV_EXT, request);

        application.getNetworkManager().enqueueService(request);

        AppLogger.verbose("Scheduled playlist name update. Uid:" + uid);
    }

    /**
     * Re-orders the items in the playlist
     */
    @Override
    public void onFileCopied(FileOperationListener listener, String tag, String uid, String fromItem, String toItem) {

        // Moves one playlist item by POSTing to "/playlist/<uid>/reorder" with the two item ids as
        // query parameters and no body. toItem "5" and fromItem "2" give
        // ".../reorder?toPathId=5&fromPathId=2". The ids are concatenated as given, with no
        // encoding.
        CloudApplication application = CloudApplication.getInstance();
        SettingsStore settings = application.getPreferences();
        String userId = settings.getUserCrid();
        StringBuffer url = new StringBuffer();
        url.append(settings.getBridatoExtendedContentUrl());
        url.append(userId);
        url.append("/playlist");
        url.append("/");
        url.append(uid);
        url.append("/reorder");
        url.append("?toPathId=");
        url.append(toItem);
        url.append("&fromPathId=");
        url.append(fromItem);
        long revision = (settings.getPlaylistElementsRevision()) + 1;
        settings.setPlaylistElementsRevision(revision);

        NetworkRequest request = new NetworkRequest();

        request.url = url.toString();
        request.method = HttpMethod.POST;
        request.entity = null;
        request.headers = (HeaderList) baseHeaders.clone();

        RequestParams params = new RequestParams();
        request.params = params;

        // The reorder reply goes through the same handler and revision mechanism as a definition
        // update.
        request.responseHandler = new PlaylistUpdateHandler(listener, uid, revision);

        request.headers.addHeaders(
                "Authorization", NetworkUtils.getAuthorizationHeader(),
                "Accept", "application/vnd.bridato.dv-1.5+json; charset=utf-8",
                "Content-Type", "application/vnd.bridato.dv-1.5+json; charset=utf-8"
        );

        request.tag = tag;

        AnalyticsUtils.reportNetworkCall("reorderPlaylist", uid, ServiceTag.VF_CLOUD_DV_EXT, request);

        application.getNetworkManager().enqueueService(request);

        AppLogger.verbose("Scheduled playlist reorder, Uid:" + uid);
    }

    /**
     * Asks for the download of the playlist as an archive.
     */
    @Override
    public void onFileDeleted(FileOperationListener listener, String tag, String uid, String localRoot) {

        // Requests a playlist as an archive with a GET to "/playlist/<uid>/download".
        // PlaylistDownloadHandler receives localRoot and the uid and handles the reply.
        CloudApplication application = CloudApplication.getInstance();
        SQLiteDatabase database = application.getSessionManager().getReadableDatabase();
        SettingsStore settings = application.getPreferences();
        String userId = settings.getUserCrid();
        StringBuffer url = new StringBuffer();

        url.append(settings.getBridatoExtendedContentUrl());
        url.append(userId);
        url.append("/playlist");
        url.append("/");
        url.append(uid);
        // The playlist's type is read from the local PlaylistTable. Only the type "music" selects
        // the zip%2Bm3u format, where %2B is a percent-encoded plus. Any other type, or no local
        // row, selects plain zip.
        if ("music".equals(PlaylistTable.getTypeByUid(database, uid))) {
            url.append("/download?format=zip%2Bm3u");

        } else {
            url.append("/download?format=zip");

        }
        RequestParams params = new RequestParams();
        params.put("format", localRoot);
        // The counter is bumped without passing the value on, as in onFileMoved.
        settings.setPlaylistElementsRevision(settings.getPlaylistElementsRevision() + 1);

        NetworkRequest request = new NetworkRequest();
        request.url = url.toString();
        request.method = HttpMethod.GET;
        request.headers = (HeaderList) baseHeaders.clone();
        request.isPlaylist = true;

        request.responseHandler = new PlaylistDownloadHandler(listener, localRoot, uid);

        request.headers.addHeaders(
                "Authorization", NetworkUtils.getAuthorizationHeader(),
                "Accept", "application/vnd.bridato.dv-1.5+json; charset=utf-8"
        );

        request.tag = tag;

        AnalyticsUtils.reportNetworkCall("downloadPlaylist", uid, ServiceTag.VF_CLOUD_DV_EXT, request);

        application.getNetworkManager().enqueueService(request);

        AppLogger.verbose("Scheduled playlist download, Uid:" + uid);
    }

    /**
     * Creates a folder named srcFilePath under "/" in the repository given by remotePath, with a
     * POST to "/repository/<encoded remotePath>/folder". The reply goes to
     * FolderCreateResponseHandler keyed by srcFilePath. Both an encoding failure and a JSON
     * failure are reported through l.onResult, and nothing is queued in either case.
     */
    @Override
    public void onShareResult(RequestListener l, String remotePath, String srcFilePath) {

        CloudApplication application = CloudApplication.getInstance();
        SettingsStore settings = application.getPreferences();
        String uid = settings.getUserCrid();
        StringBuffer bf_url = new StringBuffer();
        try {
            bf_url.append(settings.getBridatoContentUrl());
            bf_url.append(uid);
            bf_url.append("/repository");
            bf_url.append("/");
            bf_url.append(URLEncoder.encode(remotePath, "UTF-8"));
            bf_url.append("/folder");
        } catch (UnsupportedEncodingException e) {
            l.onResult(
                    ContentException.fromThrowable(e, remotePath + "/" + srcFilePath), srcFilePath);
            return;
        }


        JSONObject request_json;
        StringEntity entity;

        try {
            request_json = new JSONObject();

            JSONObject name_json = new JSONObject();
            name_json.put("$", srcFilePath);
            request_json.put("name", name_json);

            JSONObject parentPath_json = new JSONObject();
            parentPath_json.put("$", "/");
            request_json.put("parentPath", parentPath_json);

            // clientAttribute is an array of two {"@name", "$"} objects carrying the device type
            // and device id. onBatchDownloaded and onDownloadFinished instead send a single
            // object.
            JSONArray clientAttribute_json = new JSONArray();

            // type of the device
            JSONObject type_json = new JSONObject();
            type_json.put("@name", "devicetype");
            type_json.put("$", NetworkUtils.getDeviceType());
            clientAttribute_json.put(type_json);

            // device UID
            JSONObject id_json = new JSONObject();
            id_json.put("@name", "deviceid");
            id_json.put("$", CloudApplication.getInstance().getPreferences().getDeviceId());
            clientAttribute_json.put(id_json);

            request_json.put("clientAttribute", clientAttribute_json);

            // buildDvRequestJson wraps the definition under "folder", the counterpart of
            // "playlistDefinition" for playlists.
            String json_payload = NetworkUtils.buildDvRequestJson("folder",
                    request_json);

            entity = new StringEntity(json_payload, NetworkUtils.charset);
        } catch (Exception e) {
            l.onResult(ContentException.fromThrowable(e, null), srcFilePath);
            return;
        }

        NetworkRequest request = new NetworkRequest();
        request.url = bf_url.toString();
        request.method = HttpMethod.POST;
        request.entity = entity;
        request.headers = (HeaderList) baseHeaders.clone();

        request.responseHandler = new FolderCreateResponseHandler(l, srcFilePath);

        request.headers.addHeaders(
                "Authorization", NetworkUtils.getAuthorizationHeader(),
                "Accept", "application/vnd.bridato.dv-1.5+json; charset=utf-8",
                "Content-Type", "application/vnd.bridato.dv-1.5+json; charset=utf-8"
        );


        AnalyticsUtils.reportNetworkCall("createDeviceFolder", srcFilePath, ServiceTag.VF_CLOUD_DV, request);

        application.getNetworkManager().enqueueService(request);

        AppLogger.verbose("Scheduled create folder request.");
    }

    /**
     * Searches all of the user's files with a GET to "/search". The query string is built from
     * fileType, MIME prefixes and an optional month range. Paging, sort order and the view mode
     * are passed on to FileSearchTask. Sorting follows viewMode, and a null viewMode counts as
     * DEFAULT.
     */
    @Override
    public void onPhotosLoaded(
            MediaListener l, String tag, String fileType, String[] mimeTypes,
            int start, int count, long revision,ViewMode viewMode,boolean create, int nMonth, int nYear) {


        // user info
        CloudApplication application = CloudApplication.getInstance();
        SettingsStore settings = application.getPreferences();
        String uid = settings.getUserCrid();


        StringBuffer bf_url = new StringBuffer();

        bf_url.append(settings.getBridatoContentUrl());
        bf_url.append(uid);
        bf_url.append("/search");

        NetworkRequest request = new NetworkRequest();
        request.url = bf_url.toString();
        RequestParams params = new RequestParams();
        StringBuffer query = new StringBuffer();

        // prepare base query string

        String YEAR_MONTH = null;

        // fileType is used as raw query text, followed by an AND group of prefix matches. fileType
        // "image" with MIME types "image/jpeg" and "image/png" gives "image AND
        // contentType:image/jpeg* OR contentType:image/png*". The OR terms are not parenthesised.
        if (fileType != null) {
            query.append(fileType);
        }

        if ((mimeTypes != null) && (mimeTypes.length > 0)) {
            if (query.length() > 0) {
                query.append(" AND ");
            }

            for (int i = 0; i < mimeTypes.length; i++) {
                String mime = mimeTypes[i];

                if (i > 0) {
                    query.append(" OR ");
                }

                query.append("contentType");
                query.append(":");
                query.append(mime);
                query.append("*");
            }
        }

        // The month filter applies only when both values are zero or more; a negative value
        // disables it. nMonth is zero-based, so nMonth 0 writes month 1. The range runs from day 1
        // at midnight to the last day from DateUtils2.getDaysInMonth at 23:59:59.999, already
        // percent-encoded.
        if(nMonth>=0 && nYear>=0){
            if (query.length() > 0) {
                query.append(" AND ");
            }

            query.append("versionCreated:%5B"+nYear+"-"+(nMonth+1)+"-1T00%3A00%3A00.000Z%20TO%20" +
                    ""+nYear+"-"+(nMonth+1)+"-"+ DateUtils2.getDaysInMonth(nMonth,nYear) +"T23%3A59%3A59.999Z%5D");

            // YEAR_MONTH is set only for a one-item month query, which a caller can use to look up
            // a single item for that month. It is built with the one-based month, the same value
            // written into the range above.
            if(count == 1){
                YEAR_MONTH = (TotalCountTable.monthKey(nYear,nMonth+1));
            }
        }






        String querystring = query.toString();

        params.put("query", querystring);
        params.put("start", String.valueOf(start));
        params.put("count", String.valueOf(count));

        // Album and details modes sort by title, the oldest-photo update mode sorts oldest first,
        // and every other mode sorts newest first.
        ViewMode mode = viewMode==null?ViewMode.DEFAULT:viewMode;
        switch (mode){
            case MUSIC_LANDING_PAGE_POD:
                params.put("sort","versionCreated desc");
                break;
            case MUSIC_ALBUM_MODE:
            case MUSIC_DETAILS_MODE:
                params.put("sort","title asc");
                break;
            case PHOTO_MONTH_MODE_UPDATING_OLDEST_PHOTO:
                params.put("sort","versionCreated asc");
                break;
            case DEFAULT:
            default:
            {
                params.put("sort","versionCreated desc");
                break;
            }
        }

        request.responseHandler = new FileSearchTask(
                l, fileType, mimeTypes,
                start, count, revision, create, YEAR_MONTH,mode);
        request.params = params;

        request.headers = (HeaderList) baseHeaders.clone();
        request.headers.addHeaders(
                "Authorization", NetworkUtils.getAuthorizationHeader(),
                "Accept", "application/vnd.bridato.dv-1.5+json; charset=utf-8"
        );

        request.tag = tag;

        AnalyticsUtils.reportNetworkCall("searchFilesByMimeTypes", request.params.toString(), ServiceTag.VF_CLOUD_DV, request);

        application.getNetworkManager().enqueueService(request);

        AppLogger.verbose("Scheduled search for page: " + start + ", files of MIME-type: " + querystring);

    }

    /**
     * Looks for a cloud file matching a local one by name, extension and exact size inside the
     * device folder. The search is scoped to that folder's repository via "/repository/<encoded
     * root.path>/search". Results go to FileSearchHandler together with fileId, etag and fileSize.
     * A null fileName or an encoding failure is reported through l.onTransferStarted instead of
     * queuing a request.
     */
    @Override
    public void onUploadComplete(
            TransferListener l, String tag, final String fileName,
            final long fileId, String etag, long fileSize) {

        CloudApplication application = CloudApplication.getInstance();
        SettingsStore settings = application.getPreferences();
        String uid = settings.getUserCrid();

        // The device folder supplies two values: its path is the repository segment of the URL,
        // and its name is the first folder in the query's path term.
        ContentItem root = application.getContentManager().peekDeviceFolder();

        StringBuffer bf_url = new StringBuffer();

        try {
            bf_url.append(settings.getBridatoContentUrl());
            bf_url.append(uid);
            bf_url.append("/repository");
            bf_url.append("/");
            bf_url.append(URLEncoder.encode(root.path, "UTF-8"));
            bf_url.append("/search");


            NetworkRequest request = new NetworkRequest();
            request.url = bf_url.toString();
            RequestParams params = new RequestParams();
            StringBuffer query = new StringBuffer();

            // This check comes after the URL is already built, but before any use of fileName. The
            // error message doubles as the exception detail.
            if (fileName == null) {
                l.onTransferStarted(
                        ContentException.fromThrowable(
                                new Throwable("Search query is null!"), "Search query is null!"),
                        fileName, fileId, fileSize);
                return;
            }

            String file = fileName;
            String ext = null;

            // The split is made at the last dot: "song.mp3" gives "song" and "mp3", and "a.tar.gz"
            // gives "a.tar" and "gz". A name without a dot keeps the whole name and adds no
            // extension term. A trailing dot, as in "a.", yields an empty extension, which is
            // skipped below.
            int t = fileName.lastIndexOf(".");
            if (t >= 0) {
                ext = fileName.substring(t + 1);
                file = fileName.substring(0, t);
            }

            // "song.mp3" of 1234 bytes in device folder "Phone" gives "path:/Phone/song AND
            // extension:mp3 AND size:1234". Folder and base name go through
            // NetworkUtils.escapeQuery, while the extension and size are appended as they are.
            query.append(
                    "path").append(":").append("/").append(
                    NetworkUtils.escapeQuery(root.name)).append("/").append(
                    NetworkUtils.escapeQuery(file));

            if (!TextUtils.isEmpty(ext)) {
                query.append(" AND ").append("extension").append(":").append(
                        ext);
            }

            query.append(" AND ").append("size").append(":").append(fileSize);

            String querystring = query.toString();

            params.put("query", querystring);
            params.put("sort", "versionCreated desc");

            request.responseHandler = new FileSearchHandler(
                    l, fileName, fileId, etag, fileSize);
            request.params = params;

            request.headers = (HeaderList) baseHeaders.clone();
            request.headers.addHeaders(
                    "Authorization", NetworkUtils.getAuthorizationHeader(),
                    "Accept", "application/vnd.bridato.dv-1.5+json; charset=utf-8"
            );

            request.tag = tag;

            AnalyticsUtils.reportNetworkCall("searchSimilarFiles", request.params.toString(), ServiceTag.VF_CLOUD_DV, request);

            application.getNetworkManager().enqueueService(request);

            AppLogger.verbose("Scheduled search for name: " + query.toString()
                    + " and file ID: " + fileId);
        } catch (UnsupportedEncodingException e) {
            // Only the repository encoding can throw UnsupportedEncodingException here, so the
            // message names the URL.
            l.onTransferStarted(
                    ContentException.fromThrowable(e, "Unable to search for " + fileName
                                    + ", can not encode URL!"), fileName, fileId, fileSize);
        }
    }

    /**
     * Requests a summary of the user's files grouped by the contentType field, taking entries 1 to
     * 100 of that summary. MimeTypeSummaryTask handles the reply.
     */
    @Override
    public void onSyncStarted(StatusListener l) {

        // prepare user info
        CloudApplication application = CloudApplication.getInstance();
        SettingsStore settings = application.getPreferences();
        String uid = settings.getUserCrid();

        StringBuffer bf_url = new StringBuffer();

        bf_url.append(settings.getBridatoContentUrl());
        bf_url.append(uid);
        bf_url.append("/summary");

        RequestParams params = new RequestParams();
        params.put("field", "contentType");

        params.put("start", String.valueOf(1));
        params.put("count", String.valueOf(100));

        NetworkRequest request = new NetworkRequest();
        request.url = bf_url.toString();
        request.headers = (HeaderList) baseHeaders.clone();
        request.params = params;
        request.responseHandler = new MimeTypeSummaryTask(l);
        request.headers.addHeaders(
                "Authorization", NetworkUtils.getAuthorizationHeader(),
                "Accept", "application/vnd.bridato.dv-1.5+json; charset=utf-8"
        );

        AnalyticsUtils.reportNetworkCall("requestSummaryByMimeType", request.params.toString(), ServiceTag.VF_CLOUD_DV, request);

        application.getNetworkManager().enqueueService(request);

        AppLogger.verbose("Scheduled summary of cloud files by MIME-type");
    }

    /**
     * Asks whether content already exists on the server by POSTing form data to "/content/query".
     * The map keys are Long ids and the values are checksum strings. ChecksumChallengeHandler gets
     * the whole snapshot so it can answer per entry.
     */
    @Override
    public void onAlbumUpdated(String tag, EntryListener l, Map snapshot) {

        CloudApplication application = CloudApplication.getInstance();
        SettingsStore settings = application.getPreferences();
        String uid = settings.getUserCrid();

        StringBuffer url = new StringBuffer();
        url.append(settings.getBridatoContentUrl());
        url.append(uid);
        url.append("/content/query");

        // prepare entity
        StringBuilder builder = new StringBuilder();
        Set set = snapshot.entrySet();

        // Each value becomes one repeated form field, so two entries give "checksum=a&checksum=b".
        // An empty map sends an empty body. Values are appended without URL encoding.
        for (Iterator i = set.iterator(); i.hasNext(); ) {
            Map.Entry me = (Map.Entry) i.next();
            if (builder.length() > 0) {
                builder.append("&");
            }

            builder.append("checksum");
            builder.append("=");
            builder.append((String) me.getValue());
        }

        String requestBody = builder.toString();
        StringEntity entity;
        try {
            entity = new StringEntity(requestBody, NetworkUtils.charset);
        } catch (Exception e) {
            // mark all the entries as failed
            ContentException ex = ContentException.fromThrowable(e, "Unable to create string entity");
            // When the entity cannot be built, every entry is reported failed with the same
            // exception. The key cast means the map's keys must be Long, or a ClassCastException
            // escapes.
            for (Iterator i = snapshot.entrySet().iterator(); i.hasNext(); ) {
                Map.Entry me = (Map.Entry) i.next();
                l.onEntryError(ex, (Long) me.getKey());
            }
            return;
        }

        NetworkRequest request = new NetworkRequest();
        request.url = url.toString();
        request.method = HttpMethod.POST;
        request.entity = entity;
        request.headers = (HeaderList) baseHeaders.clone();

        request.responseHandler = new ChecksumChallengeHandler(l, snapshot);

        request.headers.addHeaders(
                "Authorization", NetworkUtils.getAuthorizationHeader(),
                "Content-Type", "application/x-www-form-urlencoded",
                "Accept", "application/vnd.bridato.dv-1.5+json; charset=utf-8"
        );

        request.tag = tag;

        AnalyticsUtils.reportNetworkCall("queryContentExists", requestBody, ServiceTag.VF_CLOUD_DV, request);

        application.getNetworkManager().enqueueService(request);

        AppLogger.verbose("Scheduled content query request.");
    }

    /**
     * Answers a possession challenge by POSTing token/response pairs to "/content/query/response".
     * The challenge map supplies token keys and response values for the body. The responses map,
     * keyed by Long ids, is what the handler and the error path report against.
     */
    @Override
    public void onAlbumChanged(String tag, EntryListener l, Map challenge, Map responses) {

        CloudApplication application = CloudApplication.getInstance();
        SettingsStore settings = application.getPreferences();
        String uid = settings.getUserCrid();

        StringBuffer url = new StringBuffer();
        url.append(settings.getBridatoContentUrl());
        url.append(uid);
        url.append("/content/query");
        url.append("/response");

        // transform data into JSON format
        JSONObject json = null;
        String requestBody;
        StringEntity entity;
        try {

            JSONArray items = new JSONArray();
            Set set = challenge.entrySet();
            // Each pair is written as {"@response": value, "@token": key}. The body is then
            // wrapped under "contentChallengeResponses".
            for (Iterator i = set.iterator(); i.hasNext(); ) {
                Map.Entry me = (Map.Entry) i.next();

                JSONObject item = new JSONObject();
                item.put("@response", me.getValue());
                item.put("@token", me.getKey());

                items.put(item);
            }

            json = new JSONObject();

            // a single response is sent as an object, several as an array
            if (items.length() == 1) {
                json.put("contentChallengeResponse", items.get(0));
            } else {
                // An empty challenge map also takes this branch and sends an empty array.
                json.put("contentChallengeResponse", items);
            }

            requestBody = NetworkUtils.buildDvRequestJson("contentChallengeResponses", json);
            entity = new StringEntity(requestBody, NetworkUtils.charset);
        } catch (Exception e) {
            // mark all the entries as failed
            ContentException ex = ContentException.fromThrowable(e, "Unable to prove content possession");
            // Failures are reported for the keys of responses, not of challenge, matching what
            // ChecksumChallengeHandler reports on.
            for (Iterator i = responses.entrySet().iterator(); i.hasNext(); ) {
                Map.Entry me = (Map.Entry) i.next();
                l.onEntryError(ex, (Long) me.getKey());
            }
            return;
        }

        NetworkRequest request = new NetworkRequest();
        request.url = url.toString();
        request.method = HttpMethod.POST;
        request.entity = entity;
        request.headers = (HeaderList) baseHeaders.clone();

        request.responseHandler = new ChecksumChallengeHandler(l, responses);

        request.headers.addHeaders(
                "Authorization", NetworkUtils.getAuthorizationHeader(),
                "Accept", "application/vnd.bridato.dv-1.5+json; charset=utf-8",
                "Content-Type", "application/vnd.bridato.dv-1.5+json; charset=utf-8"
        );

        request.tag = tag;

        AnalyticsUtils.reportNetworkCall("proveContentPossession", requestBody, ServiceTag.VF_CLOUD_DV, request);

        application.getNetworkManager().enqueueService(request);

        AppLogger.verbose("Scheduled prove content possession request." + responses);
    }

    /**
     * Uploads one raw block of file content with a POST to "/content?chunk=true&size=<n>".
     * BlockUpdateTask reports back against fileId. This request goes to enqueueUpload rather than
     * the service queue.
     */
    @Override
    public void onDataReceived(String tag, DownloadListener l, long fileId, byte[] block) {
        CloudApplication application = CloudApplication.getInstance();
        SettingsStore settings = application.getPreferences();
        String uid = settings.getUserCrid();

        StringBuffer url = new StringBuffer();
        url.append(settings.getBridatoContentUrl());
        url.append(uid);
        url.append("/content");
        url.append("?chunk=true");
        // The size parameter is the byte length of this block, so a 65536-byte block gives
        // "&size=65536".
        url.append("&size=").append(block.length);

        NetworkRequest request = new NetworkRequest();
        request.url = url.toString();
        request.method = HttpMethod.POST;
        request.entity = new ByteArrayEntity(block);
        request.headers = (HeaderList) baseHeaders.clone();

        request.responseHandler = new BlockUpdateTask(l, fileId);

        request.headers.addHeaders(
                "Authorization", NetworkUtils.getAuthorizationHeader(),
                "Accept", "application/vnd.bridato.dv-1.5+json; charset=utf-8"
        );

        request.tag = tag;

        AnalyticsUtils.reportNetworkCall("uploadContentBlock", tag, ServiceTag.VF_CLOUD_DV, request);

        application.getNetworkManager().enqueueUpload(request);

        AppLogger.verbose("Scheduled upload block request.");
    }

    /**
     * Finalizes a chunked upload. It POSTs a file definition to "/repository/<encoded
     * repositoryPath>/file" listing the tokens of the blocks sent earlier through onDataReceived.
     * conflictSolve=copy is always sent. Encoding and JSON failures go to l.onPaused with fileId,
     * and no request is queued.
     */
    @Override
    public void onBatchDownloaded(
            String tag, DownloadListener l, long fileId,
            String repositoryPath, String path, String label,
            String checksum, List contentChunks) {


        CloudApplication application = CloudApplication.getInstance();
        SettingsStore settings = application.getPreferences();
        String uid = settings.getUserCrid();

        StringBuffer url = new StringBuffer();
        url.append(settings.getBridatoContentUrl());
        url.append(uid);
        url.append("/repository");
        url.append("/");

        try {
            url.append(URLEncoder.encode(repositoryPath, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            l.onPaused(ContentException.fromThrowable(e, "Unable to create file for " + repositoryPath
                    + " / " + path + ", can not encode URL!"), fileId);
            return;
        }
        url.append("/file");
        url.append("?conflictSolve=copy");
        url.append("&asyncSupported=");
        // Asynchronous completion is offered only for more than one chunk. One chunk, or an empty
        // list, sends asyncSupported=false.
        if (contentChunks.size() > 1) {
            url.append(Boolean.TRUE.toString());
        } else {
            url.append(Boolean.FALSE.toString());
        }

        StringBuilder chunks = new StringBuilder();
        // The tokens are joined with commas in list order, so ["t1","t2"] becomes "t1,t2". The
        // elements must be Strings, or the cast throws outside the try block.
        for (Iterator i = contentChunks.iterator(); i.hasNext(); ) {

            if (chunks.length() > 0) {
                chunks.append(",");
            }

            chunks.append((String) i.next());

        }

        // The current network type is sent as a client attribute. Its toString result is taken
        // inside the try, so a null type is reported through onPaused.
        NetworkType type = CloudApplication.getInstance().getNetworkStateManager().getNetworkType();

        // create JSON representing the file
        JSONObject json;
        String requestBody;
        StringEntity entity;
        try {

            json = new JSONObject();

            JSONObject name = new JSONObject();
            name.put("$", label);
            json.put("name", name);

            JSONObject parentPath = new JSONObject();
            // The parent path is always given a leading slash, so path "Music" becomes "/Music". A
            // path that already starts with "/" would get a second one.
            parentPath.put("$", "/" + path);
            json.put("parentPath", parentPath);

            JSONObject networkCondition = new JSONObject();
            networkCondition.put("@name", "networkCondition");
            networkCondition.put("$", type.toString());
            json.put("clientAttribute", networkCondition);

            JSONObject _checksum = new JSONObject();
            _checksum.put("$", checksum);
            json.put("checksum", _checksum);

            JSONObject _chunks = new JSONObject();
            _chunks.put("$", chunks.toString());
            json.put("contentToken", _chunks);


            JSONObject _array = new JSONObject();
            _array.put("file", json);
            // The file object sits under "file" inside the "files" wrapper. onDownloadFinished
            // uses the same layout.
            requestBody = NetworkUtils.buildDvRequestJson("files", _array);

            entity = new StringEntity(requestBody, NetworkUtils.charset);
        } catch (Exception e) {
            l.onPaused(ContentException.fromThrowable(e, "Unable to finalize upload with fileId " + fileId + ", can not create JSON!"), fileId);
            return;
        }

        NetworkRequest request = new NetworkRequest();
        request.tag = tag;
        request.url = url.toString();
        request.method = HttpMethod.POST;
        request.entity = entity;
        request.headers = (HeaderList) baseHeaders.clone();

        // The reply uses the same handler type as the single-request upload and the job-status
        // poll in onStreamStarted.
        request.responseHandler = new CreateFileResponseHandler(l, fileId);

        request.headers.addHeaders(
                "Authorization", NetworkUtils.getAuthorizationHeader(),
                "Accept", "application/vnd.bridato.dv-1.5+json; charset=utf-8",
                "Content-Type", "application/vnd.bridato.dv-1.5+json; charset=utf-8"
        );

        AnalyticsUtils.reportNetworkCall("createFile", requestBody, ServiceTag.VF_CLOUD_DV, request);

        application.getNetworkManager().enqueueUpload(request);


        AppLogger.verbose("Scheduled finalize content request: " + fileId);
    }

    /**
     * Polls an asynchronous job by GET to "/job?uid=<streamId>", with streamId appended without
     * encoding. The answer is parsed by CreateFileResponseHandler, the handler used for
     * file-creation replies, and reported against fileId.
     */
    @Override
    public void onStreamStarted(String tag, DownloadListener l, String streamId, long fileId) {
        // prepare the URL
        CloudApplication application = CloudApplication.getInstance();
        SettingsStore settings = application.getPreferences();
        String uid = settings.getUserCrid();

        StringBuffer url = new StringBuffer();
        url.append(settings.getBridatoContentUrl());
        url.append(uid);
        url.append("/job");
        url.append("?uid=").append(streamId);

        NetworkRequest request = new NetworkRequest();
        request.url = url.toString();
        request.headers = (HeaderList) baseHeaders.clone();

        request.responseHandler = new CreateFileResponseHandler(l, fileId);

        request.headers.addHeaders(
                "Authorization", NetworkUtils.getAuthorizationHeader(),
                "Accept", "application/vnd.bridato.dv-1.5+json; charset=utf-8"
        );

        request.tag = tag;

        AnalyticsUtils.reportNetworkCall("requestJobStatus", null, ServiceTag.VF_CLOUD_DV, request);

        application.getNetworkManager().enqueueService(request);

        AppLogger.verbose("Scheduled job status request");
    }

    /**
     * Uploads a whole file in one multipart POST to "/repository/<encoded repositoryPath>/file".
     * asyncSupported is fixed to false. The file definition includes the file's current length as
     * its size.
     */
    @Override
    public void onDownloadFinished(
            String tag, DownloadListener l, long fileId,
            String repositoryPath, String path, String label,
            String checksum, File finished) {

        CloudApplication application = CloudApplication.getInstance();
        SettingsStore settings = application.getPreferences();
        String uid = settings.getUserCrid();

        StringBuffer url = new StringBuffer();
        url.append(settings.getBridatoContentUrl());
        url.append(uid);
        url.append("/repository");
        url.append("/");


        try {
            url.append(URLEncoder.encode(repositoryPath, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            l.onPaused(ContentException.fromThrowable(e, "Unable to upload file with fileId " + fileId
                    + ", can not encode URL!"), fileId);
            return;
        }

        url.append("/file");
        url.append("?conflictSolve=copy");
        url.append("&asyncSupported=");
        url.append(Boolean.FALSE.toString());

        NetworkType type = CloudApplication.getInstance().getNetworkStateManager().getNetworkType();

        // create JSON representing the file
        JSONObject json;
        RequestParams params = new RequestParams();
        String requestBody;
        try {
            json = new JSONObject();

            JSONObject name = new JSONObject();
            name.put("$", label);
            json.put("name", name);

            JSONObject parentPath = new JSONObject();
            parentPath.put("$", "/" + path);
            json.put("parentPath", parentPath);

            JSONObject networkCondition = new JSONObject();
            networkCondition.put("@name", "networkCondition");
            networkCondition.put("$", type.toString());
            json.put("clientAttribute", networkCondition);

            JSONObject _checksum = new JSONObject();
            _checksum.put("$", checksum);
            json.put("checksum", _checksum);

            JSONObject size = new JSONObject();
            // The size is read from the File when the request is built, as a decimal string. A
            // missing file yields 0 here; opening the stream below then fails.
            size.put("$", "" + finished.length());
            json.put("size", size);

            JSONObject _array = new JSONObject();
            _array.put("file", json);
            requestBody = NetworkUtils.buildDvRequestJson("files", _array);

            // The definition goes as a multipart part named "files" with the versioned JSON media
            // type. getBytes uses the platform default charset, not NetworkUtils.charset.
            params.put("files",
                    new ByteArrayInputStream(requestBody.getBytes()),
                    "files", "application/vnd.bridato.dv-1.5+json; charset=utf-8");

            // The content part is named by the checksum string, uses the label as its file name
            // and is sent as application/octet-stream. The FileInputStream is opened here and
            // handed to RequestParams.
            params.put(checksum,
                    new FileInputStream(finished),
                    label, "application/octet-stream");

        }  catch (FileNotFoundException e) {
            // FileNotFoundException must be caught before the general Exception, since it is a
            // subclass. Both branches log the error and then report through onPaused.
            AppLogger.error("Unable to access file with fileId " + fileId + ", can not create JSON!", e);
            l.onPaused(ContentException.fromThrowable(e, "Unable to access file with fileId " + fileId + ", can not create JSON!"), fileId);
            return;
        } catch (Exception e) {
            AppLogger.error("Unable to upload file with fileId " + fileId + ", can not create JSON!", e);
            l.onPaused(ContentException.fromThrowable(e, "Unable to upload file with fileId " + fileId + ", can not create JSON!"), fileId);
            return;
        }

        NetworkRequest request = new NetworkRequest();
        request.tag = tag;
        request.url = url.toString();
        request.method = HttpMethod.POST;
        // The body is carried in params as multipart, not in request.entity as in the other POSTs.
        request.params = params;
        request.headers = (HeaderList) baseHeaders.clone();

        request.responseHandler = new CreateFileResponseHandler(l, fileId);

        request.headers.addHeaders(
                "Authorization", NetworkUtils.getAuthorizationHeader(),
                "Accept", "application/vnd.bridato.dv-1.5+json; charset=utf-8"
        );

        AnalyticsUtils.reportNetworkCall("uploadFile", requestBody, ServiceTag.VF_CLOUD_DV, request);

        application.getNetworkManager().enqueueUpload(request);

        AppLogger.verbose("Scheduled upload file request.");


    }

    /**
     * Downloads a file from "/repository/<encoded repositoryId>/file/content", with dstPath as the
     * path parameter. The URL is built here and startDownload applies local resume or conditional
     * handling. An encoding failure is reported through l.onFlagChanged, and no download starts.
     */
    @Override
    public void onItemCreated(
            ShareListener l, String tag, String srcPath, String label,
            long fileId, String repositoryId, final String dstPath, boolean makeLocal) {

        // prepare download parameters
        SettingsStore settings = CloudApplication.getInstance().getPreferences();
        RequestParams params = new RequestParams();
        params.put("path", dstPath);

        StringBuilder bf_url = new StringBuilder();
        try {

            bf_url.append(settings.getBridatoContentUrl());
            bf_url.append(settings.getUserCrid());
            bf_url.append("/repository");
            bf_url.append("/");
            bf_url.append(URLEncoder.encode(repositoryId, "UTF-8"));

        } catch (UnsupportedEncodingException e) {


            l.onFlagChanged(
                    ContentException.fromThrowable(e,
                            repositoryId + " / " + dstPath), label, tag, makeLocal);
            return;
        }
        bf_url.append("/file/content");

        // and start the download
        this.startDownload(l, tag, bf_url.toString(), params, label.toString(), fileId, srcPath, makeLocal);
    }

    /**
     * Downloads from an alternate repository and hands the reply to the caller's own
     * responseHandler instead of a handler created here. The request goes to enqueueDownload with
     * a form Content-Type.
     */
    @Override
    public void onAuthChanged(String tag, String primaryId, String alternateId, final String path, final com.a.a.a.g responseHandler) {

        CloudApplication application = CloudApplication.getInstance();
        SettingsStore settings = application.getPreferences();

        String uid = settings.getUserCrid();

        RequestParams params = new RequestParams();
        // The alternateUid parameter takes primaryId, while alternateId is the URL-encoded
        // repository segment.
        params.put("alternateUid", primaryId);
        params.put("path", path);

        StringBuilder bf_url = new StringBuilder();
        try {
            bf_url.append(settings.getBridatoContentUrl());
            bf_url.append(uid);
            bf_url.append("/repository");
            bf_url.append("/");
            bf_url.append(URLEncoder.encode(alternateId, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // An encoding failure goes to the caller's handler, and nothing is enqueued.
            responseHandler.onFailure(
                    ContentException.fromThrowable(e, alternateId + " / " + path), null);
            return;
        }
        bf_url.append("/file/content");

        NetworkRequest request = new NetworkRequest();
        request.url = bf_url.toString();
        request.headers = (HeaderList) baseHeaders.clone();

        request.headers.addHeaders(
                "Content-Type", "application/x-www-form-urlencoded",
                "Authorization", NetworkUtils.getAuthorizationHeader(),
                "Accept", "application/vnd.bridato.dv-1.5+json; charset=utf-8"
        );

        request.tag = tag;
        request.params = params;
        request.responseHandler = responseHandler;

        AnalyticsUtils.reportNetworkCall("downloadAlternate", request.params.toString(), ServiceTag.VF_CLOUD_DV, request);

        CloudApplication.getInstance().getNetworkManager().enqueueDownload(request);

    }

    /**
     * Downloads from a URL supplied by the caller, used exactly as given, with the standard
     * headers added. It is queued on the download queue with the caller's handler.
     */
    @Override
    public void onAuthResult(String tag, String url, final com.a.a.a.g responseHandler) {
        NetworkRequest request = new NetworkRequest();
        request.url = url;
        request.headers = (HeaderList) baseHeaders.clone();

        request.headers.addHeaders(
                "Content-Type", "application/x-www-form-urlencoded",
                "Authorization", NetworkUtils.getAuthorizationHeader(),
                "Accept", "application/vnd.bridato.dv-1.5+json; charset=utf-8"
        );

        request.tag = tag;
        request.responseHandler = responseHandler;

        AnalyticsUtils.reportNetworkCall("downloadAlternate", null, ServiceTag.VF_CLOUD_DV, request);

        CloudApplication.getInstance().getNetworkManager().enqueueDownload(request);

    }

    /**
     * Downloads to the local file path, using a sibling file named path + "~" for partial data. If
     * the target already exists, the request is made conditional and any leftover partial file is
     * deleted. If only the partial file exists, a Range header resumes after its current length.
     * FileDownloadHandler then receives the listener, path, fileId, label and makeLocal.
     */
    private void startDownload(
            ShareListener l, String tag, String url, RequestParams params,
            String path, long fileId, String label, boolean makeLocal) {

        // set up the network request
        NetworkRequest request = new NetworkRequest();
        request.url = url;
        request.headers = (HeaderList) baseHeaders.clone();
        request.headers.addHeaders(
                "Content-Type", "application/x-www-form-urlencoded",
                "Authorization", NetworkUtils.getAuthorizationHeader(),
                "Accept", "application/vnd.bridato.dv-1.5+json; charset=utf-8"
        );

        request.tag = tag;
        request.params = params;

        // temporary file holding a partial download
        final File tempFile = new File(path + "~");

        String ifModifiedSince = null;

        // if the file already exists, only request it when it has changed
        if (new File(path).exists()) {

            // The target's modification time, formatted as an HTTP date, is sent as a header named
            // Modified-Since.
            File originalFile = new File(path);
            ifModifiedSince = DateUtils2
                    .formatHttpDate(originalFile.lastModified());

            AppLogger.debug("File already exists: " + path
                    + ", append Modified-Since: '" + ifModifiedSince
                    + "' to the request.");

            request.headers.addHeader("Modified-Since", ifModifiedSince);
            try {
                String sha256 = NetworkUtils
                        .sha256OfFile(originalFile);
                // The SHA-256 of the local file, in double quotes, is sent as If-None-Match. A
                // failure to hash only logs a warning and leaves that header out.
                request.headers.addHeader("If-None-Match", "\"" + sha256
                        + "\"");
            } catch (Exception e) {
                AppLogger.warn("Failed to calculate checksum for file scheduled for download: " + path);
            }
            // delete if exists some old (corrupted) file stored with '~' extension
            if (tempFile.exists()) {
                // If the stale partial file cannot be deleted, the method returns before enqueuing
                // anything and calls no listener, so the caller gets no callback.
                if (!tempFile.delete()) {
                    AppLogger.error("Failed deleteing temporary file: "
                            + path + "~", new Exception());
                    return;
                }
            }

        } else {
            if (tempFile.exists()) {
                long offset = tempFile.length();
                // An existing partial file of 1000 bytes sends "Range: bytes=1000-", asking only
                // for the bytes not yet stored.
                request.headers.addHeader("Range", "bytes=" + offset + "-");

                AppLogger.info("Resuming '" + path
                        + "' at position: " + offset);
            }
        }

        // define response handler
        request.responseHandler = new FileDownloadHandler(
                l, path, fileId, label, makeLocal);

        // submit the download request
        AnalyticsUtils.reportNetworkCall("downloadFile", request.params.toString(), ServiceTag.VF_CLOUD_DV, request);

        CloudApplication.getInstance().getNetworkManager().enqueueDownload(request);
    }

    /**
     * Deletes files grouped by repository. Each batch key is a repository path and each value is a
     * List of file paths, and one delete request is issued per key. An empty batch calls
     * l.onListResult once with an exception built from nulls and no repository, paths or request.
     */
    @Override
    public void onMetadataLoaded(FolderListener l, HashMap batch, String tag) {

        if (batch.isEmpty()) {

            l.onListResult(ContentException.fromThrowable(null, null),
                    null, null, tag);
            return;
        }

        for (Iterator i = batch.entrySet().iterator(); i.hasNext(); ) {

            Map.Entry pair = (Map.Entry) i.next();
            String repositoryPath = (String) pair.getKey();
            List paths = (List) pair.getValue();

            this.deleteFilePaths(l, tag, repositoryPath, paths);
        }

    }

    /**
     * Deletes files in one repository with a POST carrying an x-http-method-override of DELETE and
     * a form body. If encoding fails, l.onListResult is called with the partial body in the
     * message, and nothing is queued.
     */
    public void deleteFilePaths(FolderListener l, String tag, String repositoryPath, List filePaths) {

        NetworkRequest request = new NetworkRequest();

        CloudApplication application = CloudApplication.getInstance();
        SettingsStore settings = application.getPreferences();
        String uid = settings.getUserCrid();

        StringBuilder body = new StringBuilder();

        StringBuilder url = new StringBuilder();
        StringBuilder bf_url;
        try {
            url.append(settings.getBridatoContentUrl());
            url.append(uid);
            url.append("/repository");
            url.append("/");
            url.append(URLEncoder.encode(repositoryPath, "UTF-8"));
            url.append("/file");

            // purge=true comes first, then one encoded path field per file. ["a b", "c"] gives
            // "purge=true&path=a+b&path=c", and an empty list sends just "purge=true".
            body.append("purge");
            body.append("=true");

            for (Iterator j = filePaths.iterator(); j.hasNext(); ) {

                body.append("&");
                body.append("path");
                body.append("=");
                body.append(URLEncoder.encode((String) j.next(), "UTF-8"));
            }

        } catch (UnsupportedEncodingException e) {
            l.onListResult(
                    ContentException.fromThrowable(e, repositoryPath + "/" + body),
                    repositoryPath, filePaths, tag);
            return;
        }
        bf_url = url;

        request.url = bf_url.toString();
        request.headers = new HeaderList();
        // Headers are copied from baseHeaders one by one instead of cloned. The result is the same
        // starting set in a fresh HeaderList.
        for (Header header : baseHeaders.toHeaderArray()) {
            request.headers.addHeader(header.getName(), header.getValue());
        }

        request.headers.addHeaders(
                "Authorization", NetworkUtils.getAuthorizationHeader(),
                "Accept", "application/vnd.bridato.dv-1.5+json; charset=utf-8",
                "Content-Type", "application/x-www-form-urlencoded; charset=utf-8"
        );

        // params is cleared so the form body in entity is the only payload.
        request.params = null;
        request.method = HttpMethod.POST;
        request.headers.addHeader("x-http-method-override", HttpMethod.DELETE.toString());

        StringEntity entity;
        try {
            entity = new StringEntity(body.toString(), NetworkUtils.charset);
        } catch (UnsupportedEncodingException e) {
            AppLogger.error(e);
            entity = null;
        }

        request.entity = entity;

        request.responseHandler = new DeletedFilesHandler(l, repositoryPath, filePaths, tag);

        // The shared BusyCounter is incremented once per delete request. No decrement happens in
        // this class.
        BusyCounter.getInstance().increment();

        AnalyticsUtils.reportNetworkCall("deleteFile", null, ServiceTag.VF_CLOUD_DV, request);

        // Deletes go to the service queue, like the other metadata requests.
        application.getNetworkManager().enqueueService(request);

    }

    /**
     * Requests the user's storage usage with a GET to "/usage" and passes the reply to
     * UsageHandler for the listener. No tag is set on this request.
     */
    @Override
    public void onSyncFinished(CompletionListener l) {

        CloudApplication application = CloudApplication.getInstance();
        SettingsStore settings = application.getPreferences();
        String uid = settings.getUserCrid();

        StringBuffer bf_url = new StringBuffer();
        bf_url.append(settings.getBridatoContentUrl());
        bf_url.append(uid);
        bf_url.append("/usage");

        NetworkRequest request = new NetworkRequest();
        request.url = bf_url.toString();
        request.headers = (HeaderList) baseHeaders.clone();
        request.responseHandler = new UsageHandler(l);
        request.headers.addHeaders(
                "Authorization", NetworkUtils.getAuthorizationHeader(),
                "Accept", "application/vnd.bridato.dv-1.5+json; charset=utf-8"
        );

        AnalyticsUtils.reportNetworkCall("retrieveUsage", null, ServiceTag.VF_CLOUD_DV, request);
        application.getNetworkManager().enqueueService(request);
        AppLogger.verbose("add Usage request  into queue.");

    }

    /**
     * Rebuilds the complete repositoryPath array for a playlist update from the locally stored
     * rows for playlist id. Rows are keyed "repository:path". REMOVE_FILE leaves out matching rows
     * and consumes them from entries. ADD_FILE appends every value of entries after the stored
     * rows, without checking for duplicates. Any other type sends the stored rows unchanged. The
     * array is always set on json, even when empty.
     */
    private void addPlaylistFiles(String id, JSONObject json, ChangeType type, HashMap entries) throws JSONException {

        CloudApplication cloudApplication = CloudApplication.getInstance();
        SQLiteDatabase database = cloudApplication.getSessionManager().getReadableDatabase();

        Cursor c = null;


        try {
            // The cursor must include the REPOSITORY and PATH columns read by buildFileKey. A null
            // cursor or no rows leaves the array empty before any ADD_FILE values are added.
            c = PlaylistElementsDao.querySummaryByPlaylistUid(database, id);
            JSONArray _array = new JSONArray();
            if (c != null && c.moveToFirst()) {

                AppLogger.verbose("BridatoContentImplementation: Adding playlist files.");

                do {

                    JSONObject _repo = new JSONObject();

                    String key = buildFileKey(c);

                    // checking for removes from definition
                    // For REMOVE_FILE a row is left out only when its repository:path key is a
                    // key in entries and the mapped value equals it.
                    if (type == ChangeType.REMOVE_FILE
                            && entries.get(key) != null
                            && ((String) entries.get(key)).equals(key)) {

                        AppLogger.debug("BridatoContentImplementation: Path [" + key
                                + "] removed from playlist definition. ");

                    } else {
                        // Rows not removed are written as {"$": "repository:path"} in cursor
                        // order, which sets the order sent to the server.
                        _repo.put("$", new StringBuffer().append(key).toString());
                        _array.put(_repo);
                    }

                    // removing removes from 'entries'
                    if ((type == ChangeType.REMOVE_FILE)
                            && entries.containsKey(key)
                            && ((String) entries.get(key)).equals(key)) {
                        // An entry is dropped from entries only when its value equals this row's
                        // repository:path key. Entries that matched no row stay in the caller's
                        // map, which is changed in place.
                        entries.remove(key);
                    }

                } while (c.moveToNext());
            } else {
                AppLogger.verbose("BridatoContentImplementation: No files to include on request");
            }
            // append item from 'entries'
            if (type.equals(ChangeType.ADD_FILE)) {
                // For rows r1:/a and r1:/b with entries {"x": "r2:/c"}, the result is [r1:/a,
                // r1:/b, r2:/c]. Only the values are sent, and a value equal to an existing row's
                // key appears twice.
                for (Iterator it = entries.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry me2 = (Map.Entry) it.next();
                    JSONObject _repo = new JSONObject();
                    _repo.put("$", me2.getValue());
                    _array.put(_repo);
                }
            }

            // set the repository paths on the definition
            AppLogger.verbose(
                    "BridatoContentImplementation: Files added to playlist definition: " + _array.toString());
            // Setting the key even for an empty array makes an update with no rows, or with every
            // row removed, send an empty list instead of omitting the field.
            json.put("repositoryPath", _array);

        } finally {
            // The cursor is closed in finally, so a JSONException from any put still releases it
            // before propagating to onFileChanged.
            CursorUtils.closeQuietly(c);
        }

    }

    /**
     * Builds the key that addPlaylistFiles compares with entries: repository, a colon, then path,
     * so repository "r1" and path "/a" give "r1:/a". A null column value becomes the text "null"
     * in the key.
     */
    private String buildFileKey(Cursor c) {

        StringBuffer key = new StringBuffer();

        String repository = c.getString(c
                .getColumnIndex(PlaylistElementsColumns.REPOSITORY.toString()));
        key.append(repository);
        key.append(":");

        String path = c.getString(c
                .getColumnIndex(PlaylistElementsColumns.PATH.toString()));
        key.append(path);
        return key.toString();
    }
}
