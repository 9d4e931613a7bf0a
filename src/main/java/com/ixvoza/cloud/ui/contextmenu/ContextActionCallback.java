/*
 * Runs the contextual action bar shown while items are selected. It inflates the menu and a
 * tappable selection counter. Each time the mode is prepared, it sets which actions are visible
 * from the current selection and the flags given to the constructor. A tapped action becomes an
 * analytics event plus either a queued service request or a started activity. The hosting activity
 * is cast to SelectionHost to read the selection and to ActionModeOwner when the mode ends, so it
 * must implement both. Every tap ends the mode.
 */
package com.ixvoza.cloud.ui.contextmenu;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.ui.BaseActivity;
import com.ixvoza.cloud.ui.playlist.AddToPlaylistActivity;
import com.ixvoza.cloud.ui.playlist.RemoveFromPlaylistActivity;
import com.ixvoza.cloud.utils.AnalyticsEvent;
import com.ixvoza.cloud.utils.AnalyticsUtils;
import com.ixvoza.cloud.utils.CloudEventType;
import com.ixvoza.cloud.utils.StorageUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContextActionCallback implements ActionMode.Callback {

    /**
     * Package-private so CountClickListener can anchor its popup to this activity; when it is also
     * a BaseActivity, it supplies the analytics context.
     */
    SherlockActivity activity;
    private boolean shareEnabled;
    private boolean deleteEnabled;
    private boolean addToPlaylistEnabled;
    private boolean removeFromPlaylistEnabled;
    private boolean downloadEnabled;
    /**
     * Compared with "image" to choose album items over playlist items, so it must be non-null
     * because equals is called on it; also sent as the playlist type when adding or removing.
     */
    private String mimeType;

    public ContextActionCallback(SherlockActivity activity, boolean shareEnabled, boolean deleteEnabled, boolean addToPlaylistEnabled,
                                 boolean removeFromPlaylistEnabled, boolean downloadEnabled, String mimeType) {
        this.activity = activity;
        this.shareEnabled = shareEnabled;
        this.deleteEnabled = deleteEnabled;
        this.addToPlaylistEnabled = addToPlaylistEnabled;
        this.removeFromPlaylistEnabled = removeFromPlaylistEnabled;
        this.downloadEnabled = downloadEnabled;
        this.mimeType = mimeType;
    }

    /**
     * Inflates the action menu and installs the counter layout as the mode's custom view;
     * onPrepareActionMode later finds the count TextView and its container inside it.
     */
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.context_menu, menu);
        mode.setCustomView(LayoutInflater.from(activity).inflate(R.layout.action_mode_count, null));
        return true;
    }

    /**
     * Runs each time the mode is prepared, so the counter and item visibility always match the
     * selection read from the host at that moment.
     */
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        final SelectionHost host = (SelectionHost) activity;
        final List selection = host.getItems();

        View v = mode.getCustomView();
        final TextView count = (TextView) v.findViewById(R.id.count);
        count.setText(String.valueOf(selection.size()));
        // A new CountClickListener is attached on each prepare, bound to this count view and the
        // host, so the select/deselect popup works on current state.
        v.findViewById(R.id.count_container).setOnClickListener(new CountClickListener(this, host, count));

        MenuItem shareItem = menu.findItem(R.id.share);
        MenuItem deleteItem = menu.findItem(R.id.delete);
        MenuItem addToPlaylistItem = menu.findItem(R.id.add_to_playlist);
        MenuItem addToAlbumItem = menu.findItem(R.id.add_to_album);
        MenuItem removeFromPlaylistItem = menu.findItem(R.id.remove_from_playlist);
        MenuItem removeFromAlbumItem = menu.findItem(R.id.remove_from_album);
        MenuItem downloadItem = menu.findItem(R.id.download);

        MenuItem infoItem = menu.findItem(R.id.info);

        // Sharing is capped at ten items: with 10 selected the share flag decides, with 11 share
        // is hidden whatever the flag says.
        if (selection.size() > 10) {
            shareItem.setVisible(false);
        } else {
            shareItem.setVisible(shareEnabled);
        }

        deleteItem.setVisible(deleteEnabled);

        // Info is offered only for a single item: it shows with zero or one selected and hides
        // from two upward.
        if (selection.size() > 1) {
            infoItem.setVisible(false);
        } else {
            infoItem.setVisible(true);
        }

        // album actions for images, playlist actions for everything else
        addToAlbumItem.setVisible(addToPlaylistEnabled && mimeType.equals("image"));
        addToPlaylistItem.setVisible(addToPlaylistEnabled && !mimeType.equals("image"));

        // Removal uses the same split: at most one of the album or playlist remove items is
        // visible, and neither when removal is disabled.
        removeFromAlbumItem.setVisible(removeFromPlaylistEnabled && mimeType.equals("image"));
        removeFromPlaylistItem.setVisible(removeFromPlaylistEnabled && !mimeType.equals("image"));

        downloadItem.setVisible(downloadEnabled);

        return false;
    }

    /**
     * Handles a tapped action using the host's selection, playlist flag and mime type as read at
     * tap time; every branch, including ids not listed, ends in mode.finish().
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        final SelectionHost host = (SelectionHost) activity;
        final List selection = host.getItems();
        final boolean fromPlaylist = host.isFromPlaylist();
        final String hostType = host.getMimeType();

        switch (item.getItemId()) {
            case R.id.share:
                // Share goes ahead only when StorageUtils.checkExternalStorage returns true;
                // otherwise nothing is queued and the mode still finishes.
                if (StorageUtils.checkExternalStorage(activity, false)) {
                    // Analytics is tracked only for BaseActivity hosts, because the screen name,
                    // list/grid mode and display context come from it.
                    if (activity instanceof BaseActivity) {
                        BaseActivity baseActivity = (BaseActivity) activity;
                        AnalyticsUtils.trackEventWithAction(AnalyticsUtils.getEvent20030(activity), baseActivity.getScreenName(), new String[]{
                                "content-type", AnalyticsUtils.getEventCategory(baseActivity), "display-format",
                                baseActivity.getAppState().isListModeSelected() ? "list" : "grid",
                                "display-context", baseActivity.getDisplayContext()});
                    }

                    final Bundle data = new Bundle();
                    // The selection is copied into a new ArrayList, so the bundle holds its own
                    // list; the service queue gets it under the FILE_IDS key together with the
                    // from-playlist flag.
                    data.putSerializable(CloudEventType.FILE_IDS.toString(), new ArrayList(selection));
                    data.putSerializable("DOWNLOAD_FILE_DATA_FROM_PLAYLIST", fromPlaylist);
                    CloudApplication.getInstance().getServiceQueue().postToService(CloudEventType.SHARE, data);
                }
                break;
            case R.id.delete:
                // Both events start as UNKNOWN, so their ordinals can always be put in the intent,
                // even when the host is not a BaseActivity.
                AnalyticsEvent sendEvent = AnalyticsEvent.UNKNOWN;
                AnalyticsEvent cancelEvent = AnalyticsEvent.UNKNOWN;
                Map<String, String> eventData = new HashMap<String, String>();

                if (activity instanceof BaseActivity) {
                    BaseActivity baseActivity = (BaseActivity) activity;

                    eventData.put("content-type", AnalyticsUtils.getEventCategory(baseActivity));
                    eventData.put("display-format", baseActivity.getAppState().isListModeSelected()
                            ? "list" : "grid");
                    eventData.put("display-context", baseActivity.getDisplayContext());

                    // The start event is sent now. The confirm and cancel events are only
                    // prepared, tagged with the screen name, and passed by ordinal with eventData
                    // to DeleteFileActivity.
                    sendEvent = AnalyticsUtils.getEvent20040(activity);
                    AnalyticsUtils.sendEventWithAction(sendEvent, eventData, baseActivity.getScreenName());

                    sendEvent = AnalyticsUtils.getEvent20050(activity);
                    sendEvent.context = baseActivity.getScreenName();

                    cancelEvent = AnalyticsUtils.getEvent20060(activity);
                    cancelEvent.context = baseActivity.getScreenName();
                }

                Intent i = new Intent(activity, DeleteFileActivity.class);
                // The selection is cast to Serializable for the extra, so the host's list must be
                // Serializable or the cast throws; the mime type sent here is the host's own, not
                // the constructor's.
                i.putExtra("DELETE_FILE_DATA", (Serializable) selection);
                i.putExtra("DELETE_FILE_DATA_FROM_PLAYLIST", fromPlaylist);
                i.putExtra("DELETE_MIMETYPE", hostType);
                i.putExtra("DELETE_FILE_SMAPI_CONFIRMATION_ID", sendEvent.ordinal());
                i.putExtra("DELETE_FILE_SMAPI_CANCELLATION_ID", cancelEvent.ordinal());
                i.putExtra("DELETE_FILE_SMAPI_CONTENT_MAP", (Serializable) eventData);

                // Started for a result with request code 1010111, so the host activity receives
                // DeleteFileActivity's outcome.
                activity.startActivityForResult(i, 1010111);

                break;
            case R.id.info:
                if (activity instanceof BaseActivity) {
                    BaseActivity baseActivity = (BaseActivity) activity;
                    AnalyticsUtils
                            .trackEventWithAction(AnalyticsUtils.getEvent20070(activity), baseActivity.getScreenName(), new String[]{
                                    "content-type", AnalyticsUtils.getEventCategory(baseActivity), "display-format",
                                    baseActivity.getAppState().isListModeSelected() ? "list" : "grid",
                                    "display-context", baseActivity.getDisplayContext()});
                }

                // Opens FileInfoActivity with the selection; the menu offers this only when at
                // most one item is selected.
                final Intent intent = new Intent(activity, FileInfoActivity.class);
                intent.putExtra("FILE_DATA", (Serializable) selection);
                intent.putExtra("FILE_DATA_FROM_PLAYLIST", fromPlaylist);
                activity.startActivity(intent);
                break;
            case R.id.download:
                // Download mirrors share: the same storage check, analytics with its own event and
                // a copied id list, but posted as a DOWNLOAD event.
                if (StorageUtils.checkExternalStorage(activity, false)) {
                    if (activity instanceof BaseActivity) {
                        BaseActivity baseActivity = (BaseActivity) activity;
                        AnalyticsUtils.trackEventWithAction(AnalyticsUtils.getEvent20020(activity), baseActivity.getScreenName(), new String[]{
                                "content-type", AnalyticsUtils.getEventCategory(baseActivity), "display-format",
                                baseActivity.getAppState().isListModeSelected() ? "list" : "grid",
                                "display-context", baseActivity.getDisplayContext()});
                    }

                    final Bundle data = new Bundle();
                    data.putSerializable(CloudEventType.FILE_IDS.toString(), new ArrayList(selection));
                    data.putSerializable("DOWNLOAD_FILE_DATA_FROM_PLAYLIST", fromPlaylist);
                    CloudApplication.getInstance().getServiceQueue().postToService(CloudEventType.DOWNLOAD, data);
                }
                break;
            // Album and playlist items share one branch; both send the constructor's mimeType as
            // EXTRA_PLAYLIST_TYPE.
            case R.id.add_to_album:
            case R.id.add_to_playlist: {
                // The flag is checked again here, so when it is false the tap only finishes the
                // mode.
                if (addToPlaylistEnabled) {
                    Map<String, String> map = new HashMap<String, String>();
                    AnalyticsEvent analyticsEvent = AnalyticsEvent.UNKNOWN;
                    if (activity instanceof BaseActivity) {
                        BaseActivity baseActivity = (BaseActivity) activity;
                        // Enum constants are single shared objects, so setting context on MOB20120
                        // changes it for every other use of that constant.
                        analyticsEvent = AnalyticsEvent.MOB20120;
                        map.put("content-type", AnalyticsUtils.getEventCategory(activity));
                        map.put("display-format", baseActivity.getAppState().isListModeSelected()
                                ? "list" : "grid");
                        map.put("display-context", baseActivity.getDisplayContext());
                        // The selection count is stored under a file-type label key from
                        // AnalyticsUtils; for example, 3 selected items give the value "3".
                        map.put(AnalyticsUtils.getFileTypeLabel(baseActivity), Integer.toString(selection.size()));
                        analyticsEvent.context = baseActivity.getScreenName();
                    }
                    Intent addToPLaylistIntent = new Intent(activity, AddToPlaylistActivity.class);
                    addToPLaylistIntent.putExtra("EXTRA_PLAYLIST_TYPE", mimeType);
                    addToPLaylistIntent.putExtra("EXTRA_FILE_IDS", (Serializable) selection);
                    addToPLaylistIntent.putExtra("EXTRA_FILE_IDS_ARE_FROM_PLAYLIST", fromPlaylist);
                    addToPLaylistIntent.putExtra("EXTRA_SMAPI_ID", analyticsEvent.ordinal());
                    addToPLaylistIntent.putExtra("EXTRA_SMAPI_CONTENT", (Serializable) map);
                    activity.startActivity(addToPLaylistIntent);
                }
                break;
            }
            case R.id.remove_from_album:
            // Removal mirrors adding, using MOB20125, but sends no from-playlist flag to
            // RemoveFromPlaylistActivity.
            case R.id.remove_from_playlist: {
                if (removeFromPlaylistEnabled) {
                    Map<String, String> map = new HashMap<String, String>();
                    AnalyticsEvent analyticsEvent = AnalyticsEvent.UNKNOWN;
                    if (activity instanceof BaseActivity) {
                        BaseActivity baseActivity = (BaseActivity) activity;
                        analyticsEvent = AnalyticsEvent.MOB20125;
                        map.put("content-type", AnalyticsUtils.getEventCategory(baseActivity));
                        map.put("display-format", baseActivity.getAppState().isListModeSelected()
                                ? "list" : "grid");
                        map.put("display-context", baseActivity.getDisplayContext());
                        map.put(AnalyticsUtils.getFileTypeLabel(baseActivity), Integer.toString(selection.size()));
                        analyticsEvent.context = baseActivity.getScreenName();
                    }
                    Intent removeFromPlayListIntent = new Intent(activity, RemoveFromPlaylistActivity.class);
                    removeFromPlayListIntent.putExtra("EXTRA_PLAYLIST_TYPE", mimeType);
                    removeFromPlayListIntent.putExtra("EXTRA_FILE_IDS", (Serializable) selection);
                    removeFromPlayListIntent.putExtra("EXTRA_SMAPI_ID", analyticsEvent.ordinal());
                    removeFromPlayListIntent.putExtra("EXTRA_SMAPI_CONTENT", (Serializable) map);
                    activity.startActivity(removeFromPlayListIntent);
                }
                break;
            }
        }
        // Finishing here closes the action bar after any tap, which in turn triggers
        // onDestroyActionMode.
        mode.finish();
        return true;
    }

    /**
     * Casts the activity to ActionModeOwner, so a host that does not implement it fails here with
     * ClassCastException.
     */
    @Override
    public void onDestroyActionMode(ActionMode mode) {
        ((ActionModeOwner) activity).onActionModeDestroyed();
    }

    /**
     * The flag is read only in onPrepareActionMode, so a change shows the next time the mode is
     * prepared.
     */
    public void setShareEnabled(boolean shareEnabled) {
        this.shareEnabled = shareEnabled;
    }

    public boolean isShareEnabled() {
        return shareEnabled;
    }
}
