package com.ixvoza.cloud.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.SettingsStore;
import com.ixvoza.cloud.service.content.model.BridatoFile;
import com.ixvoza.cloud.ui.contextmenu.DatabaseProvider;
import com.ixvoza.cloud.ui.contextmenu.DeleteFileActivity;
import com.ixvoza.cloud.ui.contextmenu.FileInfoActivity;
import com.ixvoza.cloud.ui.playlist.AddToPlaylistActivity;
import com.ixvoza.cloud.utils.AnalyticsEvent;
import com.ixvoza.cloud.utils.AnalyticsUtils;
import com.ixvoza.cloud.utils.CloudEventType;
import com.ixvoza.cloud.utils.IconResolver;
import com.ixvoza.cloud.utils.StorageUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Common context menu functionality for the scalable image view
 */
public abstract class FileActionActivity extends BaseActivity implements DatabaseProvider {


    /**
     * Every time this file is displayed in a context that is not the normal gallery context
     * this property has to be set to true so the calls to the database are done correctly
     */
    protected boolean fromPlaylist = false;

    /**
     * Called once our activity starts, hide the ActionBar.
     *
     * @param savedInstanceState The saved instance state.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        // The action bar is hidden, so the title set by BaseActivity is not visible here.
        super.onCreate(savedInstanceState);
        // hide ActionBar
        getSupportActionBar().hide();
    }

    /**
     * Called once the options menu is created.
     *
     * @param menu The options menu for this Activity.
     * @return true for the menu to be displayed.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getSupportMenuInflater().inflate(R.menu.fullscreen_photo_menu_items, menu);

        // Sharing stays hidden unless the preference for this file category is enabled. An empty
        // category always hides it.
        if (!isShareAllowed(getFileCategory())) {
            MenuItem shareMenuOption = menu.findItem(R.id.options_item_share);
            shareMenuOption.setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }


    /**
     * Manage the action taken depending on the selected menu item.
     *
     * @param selectedItem The menu item selected by user.
     * @return true to indicate that we have handled the event, false to indicate
     * that we haven't and somebody else should handle it.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem selectedItem) {
        // Let us allow the parent handle all generic options items.
        super.onOptionsItemSelected(selectedItem);
        // for each option select do what corresponds.
        final BridatoFile file = getCurrentFile();
        AnalyticsEvent analyticsEvent;
        // The parent's result is ignored. For home, onBackPressed has already run and the switch
        // falls to default. Every item returns true.
        switch (selectedItem.getItemId()) {
            case R.id.options_item_info:
                //common code for all file sub classes
                analyticsEvent = AnalyticsUtils.getEvent20070(this);
                AnalyticsUtils.trackEventWithAction(analyticsEvent, getScreenName(),
                        "content-type", AnalyticsUtils.getEventCategory(this),
                        "display-format", getAppState().isListModeSelected() ? "list" : "grid",
                        "display-context", getDisplayContext());
                Intent infoIntent = new Intent(this, FileInfoActivity.class);
                ArrayList<Long> ids = new ArrayList<Long>();
                // The current file must be non-null for info, delete and add-to-album, which read
                // its id.
                ids.add(file.id);
                infoIntent.putExtra("FILE_DATA_FROM_PLAYLIST", isFromPlaylist());
                infoIntent.putExtra("FILE_DATA", ids);
                startActivity(infoIntent);
                break;
            case R.id.options_item_share:
                // Share and download only post to the service when the external storage check
                // passes.
                if (StorageUtils.checkExternalStorage(this, false)) {
                    analyticsEvent = AnalyticsUtils.getEvent20030(this);
                    AnalyticsUtils.trackEventWithAction(analyticsEvent, getScreenName(),
                            "content-type", AnalyticsUtils.getEventCategory(this),
                            "display-format", getAppState().isListModeSelected() ? "list" : "grid",
                            "display-context", getDisplayContext());

                    final Bundle data = new Bundle();
                    data.putSerializable(CloudEventType.FILE.toString(), file);
                    data.putBoolean("DOWNLOAD_FILE_DATA_FROM_PLAYLIST", isFromPlaylist());
                    CloudApplication.getInstance().getServiceQueue().postToService(CloudEventType.SHARE_INDIVIDUAL, data);
                }
                break;
            case R.id.options_item_delete:
                Map<String, String> deleteSmartOverlay = new HashMap<String, String>();
                deleteSmartOverlay.put("content-type", AnalyticsUtils.getEventCategory(this));
                deleteSmartOverlay.put("display-format", getAppState().isListModeSelected() ? "list" : "grid");
                deleteSmartOverlay.put("display-context", getDisplayContext());
                analyticsEvent = AnalyticsUtils.getEvent20040(this);
                AnalyticsUtils.sendEventWithAction(analyticsEvent, deleteSmartOverlay, getScreenName());

                AnalyticsEvent deleteConfirmSmartPopup = AnalyticsUtils.getEvent20050(this);
                // context is a field on a shared enum constant, so this assignment changes it for
                // every other user of that event.
                deleteConfirmSmartPopup.context = getScreenName();

                AnalyticsEvent deleteCancelSmartPopup = AnalyticsUtils.getEvent20060(this);
                deleteCancelSmartPopup.context = getScreenName();

                Intent intentDelete = new Intent(this, DeleteFileActivity.class);
                ArrayList<Long> deleteIds = new ArrayList<Long>();
                deleteIds.add(file.id);
                intentDelete.putExtra("DELETE_FILE_DATA_FROM_PLAYLIST", isFromPlaylist());
                intentDelete.putExtra("DELETE_FILE_DATA", deleteIds);
                // Events are passed by ordinal, so reordering AnalyticsEvent would change what the
                // delete screen reports.
                intentDelete.putExtra("DELETE_FILE_SMAPI_CONFIRMATION_ID", deleteConfirmSmartPopup.ordinal());
                intentDelete.putExtra("DELETE_FILE_SMAPI_CANCELLATION_ID", deleteCancelSmartPopup.ordinal());
                intentDelete.putExtra("DELETE_FILE_SMAPI_CONTENT_MAP", (Serializable) deleteSmartOverlay);
                // This request code must match the one checked in onActivityResult.
                startActivityForResult(intentDelete, 1010111);
                break;
            case R.id.options_item_add_to_album:
                Map<String, String> addToPlaylistSmartOverlay = new HashMap<String, String>();
                AnalyticsEvent addToPlaylistEvent = AnalyticsEvent.UNKNOWN;
                // This check always holds because this class extends BaseActivity, so the event
                // sent is always MOB20120.
                if (this instanceof BaseActivity) {
                    addToPlaylistEvent = AnalyticsEvent.MOB20120;
                    addToPlaylistSmartOverlay.put("content-type", AnalyticsUtils.getEventCategory(this));
                    addToPlaylistSmartOverlay.put("display-format", getAppState().isListModeSelected() ? "list" : "grid");
                    addToPlaylistSmartOverlay.put("display-context", getDisplayContext());
                    addToPlaylistSmartOverlay.put(AnalyticsUtils.getFileTypeLabel(this), "1");
                    addToPlaylistEvent.context = getScreenName();
                }
                Intent intent = new Intent(this, AddToPlaylistActivity.class);
                // The type is always image and the ids are always marked as not from a playlist,
                // whatever fromPlaylist says.
                intent.putExtra("EXTRA_PLAYLIST_TYPE", "image");
                List<Long> imageIds2 = new ArrayList<Long>();
                imageIds2.add(file.id);
                intent.putExtra("EXTRA_FILE_IDS", (Serializable) imageIds2);
                intent.putExtra("EXTRA_FILE_IDS_ARE_FROM_PLAYLIST", false);
                intent.putExtra("EXTRA_SMAPI_ID", addToPlaylistEvent.ordinal());
                intent.putExtra("EXTRA_SMAPI_CONTENT", (Serializable) addToPlaylistSmartOverlay);
                startActivity(intent);
                // This screen closes as soon as the playlist picker opens.
                finish();
                break;
            case R.id.options_item_download:
                if (StorageUtils.checkExternalStorage(this, false)) {
                    analyticsEvent = AnalyticsUtils.getEvent20020(this);
                    AnalyticsUtils.trackEventWithAction(analyticsEvent, getScreenName(),
                            "content-type", AnalyticsUtils.getEventCategory(this),
                            "display-format", getAppState().isListModeSelected() ? "list" : "grid",
                            "display-context", getDisplayContext());
                    final Bundle downloadData = new Bundle();
                    downloadData.putSerializable(CloudEventType.FILE.toString(), file);
                    downloadData.putBoolean("DOWNLOAD_FILE_DATA_FROM_PLAYLIST", isFromPlaylist());
                    CloudApplication.getInstance().getServiceQueue().postToService(CloudEventType.DOWNLOAD_INDIVIDUAL, downloadData);
                }
                break;
            default:
                break;
        }
        //returning true to make sure our event is handler here and nowhere else
        return true;
    }

    /**
     * Method used as callback to get the request code and result and filter out the delete photo result
     *
     * @param requestCode Which activity we started.
     * @param resultCode  Activity result for requestCode activity.
     * @param data        Result data.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only a confirmed delete passes RESULT_OK to the caller and closes the screen; a cancel
        // leaves it open.
        if (requestCode == 1010111) {
            if (resultCode == RESULT_OK) {
                //this method is called with the result ok after yes has been pressed and the service started
                setResult(RESULT_OK, new Intent());
                finish();
            }
            //if result code cancel no action is Requiered
        }
    }

    /**
     * Checks if the user has permissions to share a certain file
     *
     * @param fileCategory Category of the file.
     * @return is allowed flag.
     */
    private boolean isShareAllowed(final String fileCategory) {

        // One enabled category match is enough, for example a music category with music sharing
        // enabled.
        boolean isAllowed = false;
        if (!TextUtils.isEmpty(fileCategory)) {
            final SettingsStore preferences = CloudApplication.getInstance().getPreferences();
            if (IconResolver.isAudio(fileCategory) && preferences.isEnableSharingMusic()
                    || IconResolver.isVideo(fileCategory) && preferences.isEnableSharingVideos()
                    || IconResolver.isImage(fileCategory) && preferences.isEnableSharingPhotos()
                    || IconResolver.isDocument(fileCategory) && preferences.isEnableSharingFiles()) {
                isAllowed = true;
            }
        }
        return isAllowed;
    }

    /**
     * Returns the value to pass to the file info, delete, share and download actions.
     *
     * @return Whether the file is shown from a playlist.
     */
    public boolean isFromPlaylist() {
        // Stays false unless a subclass sets fromPlaylist.
        return fromPlaylist;
    }

    /**
     * This method needs to be implemented by every sub class of this activity
     * in order for the SmartPopup to display the correct information
     *
     * @return The category of the file being handled.
     */
    public abstract String getFileCategory();

    /**
     * Returns the file currently shown, the one the menu actions apply to.
     *
     * @return The current file.
     */
    public abstract BridatoFile getCurrentFile();
}
