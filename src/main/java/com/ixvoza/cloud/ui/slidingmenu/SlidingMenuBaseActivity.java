/*
 * Runs the screens that share a navigation drawer holding a file search panel, menu entries and a
 * backup status view. setContentView wraps each subclass layout in a shared sliding menu frame,
 * finds the search widgets and, on phone layouts, wires a drawer toggle; onCreate must run first,
 * because that wiring reads isTabletLayout and slidingMenuEnabled. A search posts a paged request
 * through the event bus under a fresh revision number, and handleEvent later reads back only the
 * database rows stamped with that revision. Results, page and selection survive recreation through
 * the saved-instance bundle and are redrawn in onResume. Every handled event also recomputes an
 * alert state, which decides whether the action bar shows an alert item.
 */
package com.ixvoza.cloud.ui.slidingmenu;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.database.RemoteFileDao;
import com.ixvoza.cloud.service.content.ContentException;
import com.ixvoza.cloud.service.content.model.BridatoFile;
import com.ixvoza.cloud.service.network.state.NetworkStateMonitor;
import com.ixvoza.cloud.ui.BaseActivity;
import com.ixvoza.cloud.ui.SettingsActivity;
import com.ixvoza.cloud.ui.ViewMode;
import com.ixvoza.cloud.ui.backup.BackupActivity;
import com.ixvoza.cloud.ui.contextmenu.ContextMenu;
import com.ixvoza.cloud.ui.contextmenu.DeleteFileActivity;
import com.ixvoza.cloud.ui.contextmenu.FileInfoActivity;
import com.ixvoza.cloud.ui.files.FilesActivity;
import com.ixvoza.cloud.ui.intro.NotificationActivity;
import com.ixvoza.cloud.ui.landing.LandingPageActivity;
import com.ixvoza.cloud.ui.media.music.MusicActivity;
import com.ixvoza.cloud.ui.media.photos.PhotosActivity;
import com.ixvoza.cloud.ui.media.videos.VideosActivity;
import com.ixvoza.cloud.utils.AnalyticsEvent;
import com.ixvoza.cloud.utils.AnalyticsUtils;
import com.ixvoza.cloud.utils.CloudEventType;
import com.ixvoza.cloud.utils.CursorUtils;
import com.ixvoza.cloud.utils.StorageUtils;
import com.ixvoza.cloud.views.BackupStatusView;
import com.ixvoza.lib.sec.SecLib;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Subclasses must call setContentView after super.onCreate. getSelectedMenuView must return a
 * non-null view, because onResume marks it selected without a null check.
 */
public abstract class SlidingMenuBaseActivity extends BaseActivity {
   /**
    * Drives the action-bar alert item: NONE hides it, and any other value shows it and chooses the
    * message shown when it is tapped.
    */
   protected SlidingMenuErrorType alertState = SlidingMenuErrorType.NONE;
   TextView searchHolder;
   FrameLayout searchBlock;
   View searchDivider;
   EditText searchText;
   LinearLayout searchResultsHeader;
   ListView searchList;
   ScrollView scrollContainer;
   /**
    * Holds BridatoFile entries, plus a null placeholder while a page request is in flight; the
    * adapter draws from this list, and several methods skip or remove the null entry.
    */
   List searchResults;
   /**
    * One-based page number passed to searchFiles; isAllSelected sets it to -1, so no search runs
    * until it is set again.
    */
   int searchPage;
   String searchTerm;
   /**
    * Index into searchResults of the file whose context menu was opened; refreshSearchCount sets
    * it to -1 after dropping that file.
    */
   int selectedSearchPosition;
   DrawerLayout drawerLayout;
   /**
    * Read from a resource boolean in onCreate; when true, no DrawerLayout is looked up and
    * drawerLayout stays null.
    */
   public boolean isTabletLayout;
   protected boolean slidingMenuEnabled;
   /**
    * True from the moment a page request is posted until a success or a non-network failure
    * arrives; while it is true, saved state leaves out the results.
    */
   boolean isSearching = false;
   private LinearLayout slidingMenuLayout;
   private ImageView searchBackButton;
   private ImageView clearSearchButton;
   private TextView searchResultsCount;
   private SearchResultAdapter searchAdapter;
   /**
    * Revision stamped on the current request; handleEvent loads only the rows that carry this
    * revision.
    */
   private long pageRevision;
   /**
    * Total reported by the server, not the number loaded so far; hasMorePages and the header count
    * both use it.
    */
   private long searchResultCount;
   private ActionBarDrawerToggle drawerToggle;
   /**
    * Set only from restored state when a search was in flight at save time; onResume acts on it
    * once and then clears it.
    */
   private boolean wasSearching = false;

   @Override
   public String getScreenName() {
      return null;
   }

   /**
    * The caller's layout does not become the window content: the shared sliding menu frame does,
    * and layoutResID is inflated into its placeholder. Both flags read below come from onCreate,
    * so calling this earlier would treat every device as a phone with the drawer locked.
    */
   public void setContentView(int layoutResID) {
      super.setContentView(R.layout.sliding_menu_activity);
      this.slidingMenuLayout = (LinearLayout)this.findViewById(R.id.sliding_menu);
      BackupStatusView backupStatusView = (BackupStatusView)this.findViewById(R.id.sliding_menu_backup_status_view);
      backupStatusView.init(ViewMode.DEFAULT, (String)null);
      LayoutInflater inflater = LayoutInflater.from(this);
      // Inflated with no parent, so layout parameters on the root of layoutResID are not applied
      // when it is added to the placeholder.
      View contentView = inflater.inflate(layoutResID, (ViewGroup)null);
      ViewGroup placeholder = (ViewGroup)this.findViewById(R.id.sliding_content_placeholder);
      placeholder.addView(contentView);
      this.searchHolder = (TextView)this.findViewById(R.id.search_holder);
      this.searchBlock = (FrameLayout)this.findViewById(R.id.search_block);
      this.searchDivider = this.findViewById(R.id.search_divider);
      this.searchBackButton = (ImageView)this.findViewById(R.id.search_back_button);
      this.searchText = (EditText)this.findViewById(R.id.search_text);
      this.clearSearchButton = (ImageView)this.findViewById(R.id.clear_search);
      this.searchResultsHeader = (LinearLayout)this.findViewById(R.id.search_results_header);
      this.searchResultsCount = (TextView)this.findViewById(R.id.search_results_header_count);
      this.searchList = (ListView)this.findViewById(R.id.search_list);
      this.scrollContainer = (ScrollView)this.findViewById(R.id.scroll_container);
      // Starts as a fresh list, so later methods can assume it is non-null; onRestoreInstanceState
      // may replace it.
      this.searchResults = new ArrayList();
      this.searchAdapter = new SearchResultAdapter(this);
      this.searchList.setAdapter(this.searchAdapter);
      // On phones the menu lives in a DrawerLayout; on tablets it is a plain panel that is hidden
      // when the menu is disabled.
      if(!this.isTabletLayout) {
         this.drawerLayout = (DrawerLayout)this.findViewById(R.id.drawer_layout);
         if(this.slidingMenuEnabled) {
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.getSupportActionBar().setHomeButtonEnabled(true);
            // The toggle follows drawer slides and is synced in onPostCreate and on configuration
            // changes.
            this.drawerToggle = new SlidingMenuDrawerToggle(this, this, this.drawerLayout, R.drawable.ic_drawer, R.string.app_name, R.string.app_name);
            this.drawerLayout.setDrawerListener(this.drawerToggle);
         } else {
            // lock the drawer closed
            this.drawerLayout.setDrawerLockMode(1);
         }
      } else if(!this.slidingMenuEnabled) {
         this.slidingMenuLayout.setVisibility(8);
      }

      // Runs last because the listeners and the initial search reset need every widget found
      // above.
      this.initListeners();
   }

   protected void onStop() {
      super.onStop();
      // Either status view may be absent from the current layout, in which case findViewById
      // returns null and the step is skipped; onStart follows the same pattern.
      BackupStatusView menuStatusView = (BackupStatusView)this.findViewById(R.id.sliding_menu_backup_status_view);
      if(menuStatusView != null) {
         menuStatusView.stopUpdates();
      }

      BackupStatusView statusView = (BackupStatusView)this.findViewById(R.id.backup_status_view);
      if(statusView != null) {
         statusView.stopUpdates();
      }

   }

   protected void onStart() {
      super.onStart();
      BackupStatusView menuStatusView = (BackupStatusView)this.findViewById(R.id.sliding_menu_backup_status_view);
      if(menuStatusView != null) {
         menuStatusView.startUpdates();
      }

      BackupStatusView statusView = (BackupStatusView)this.findViewById(R.id.backup_status_view);
      if(statusView != null) {
         statusView.startUpdates();
      }

   }

   protected void onPostCreate(Bundle savedInstanceState) {
      super.onPostCreate(savedInstanceState);
      // drawerToggle is only created on phones with the menu enabled, so both checks guard against
      // null.
      if(!this.isTabletLayout && this.drawerToggle != null) {
         this.drawerToggle.syncState();
      }

   }

   public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      if(!this.isTabletLayout && this.drawerToggle != null) {
         this.drawerToggle.onConfigurationChanged(newConfig);
      }

   }

   public boolean onCreateOptionsMenu(Menu menu) {
      super.onCreateOptionsMenu(menu);
      this.getSupportMenuInflater().inflate(R.menu.sliding_action_bar_menu, menu);
      return true;
   }

   public boolean onPrepareOptionsMenu(Menu menu) {
      super.onPrepareOptionsMenu(menu);
      // Visibility follows alertState; applyNetworkState invalidates the menu whenever that state
      // changes, so this method runs again.
      boolean alertVisible = !this.alertState.equals(SlidingMenuErrorType.NONE);
      menu.findItem(R.id.alert_menu_item).setVisible(alertVisible);
      return true;
   }

   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = true;
      // On a phone with the drawer enabled, the item with this id opens or closes the drawer.
      // Every other item, and every item on tablets or with the drawer off, goes to the switch
      // below.
      if(!this.isTabletLayout && this.slidingMenuEnabled && item.getItemId() == 16908332) {
         if(this.drawerLayout.isDrawerOpen(this.slidingMenuLayout)) {
            this.drawerLayout.closeDrawer(this.slidingMenuLayout);
         } else {
            this.drawerLayout.openDrawer(this.slidingMenuLayout);
         }
      } else {
         switch(item.getItemId()) {
         case R.id.alert_menu_item:
            // Each error state maps to its own title and message; NONE matches no case, so no
            // dialog opens.
            switch(this.alertState) {
            case AIRPLANE_MODE:
               NotificationActivity.showWithNextScreen(this, R.string.media_airplane_mode_error_title, R.string.media_airplane_mode_error_message, R.string.dialog_default_error_right, (String)null);
               break;
            case NO_CONNECTION:
               NotificationActivity.showWithNextScreen(this, R.string.media_no_connection_error_title, R.string.media_no_connection_error_message, R.string.dialog_default_error_right, (String)null);
               break;
            case NO_STORAGE:
               NotificationActivity.showWithNextScreen(this, R.string.media_external_storage_error_title, R.string.media_external_storage_error_message, R.string.dialog_default_error_right, (String)null);
               break;
            case OTHER:
               NotificationActivity.showWithNextScreen(this, R.string.media_other_error_title, R.string.media_other_error_message, R.string.dialog_default_error_right, (String)null);
            }
            break;
         default:
            handled = super.onOptionsItemSelected(item);
         }
      }

      return handled;
   }

   /**
    * isFromPlaylist clears results and shows the collapsed search holder, so every new layout
    * starts with search closed.
    */
   private void initListeners() {
      this.isFromPlaylist();
      this.searchHolder.setOnClickListener(new SearchButtonClickListener(this));
      this.searchBackButton.setOnClickListener(new SlidingMenuToggleListener(this));
      this.clearSearchButton.setOnClickListener(new SearchClearListener(this));
      this.searchText.setOnEditorActionListener(new SearchEditorActionListener(this));
      this.searchList.setOnScrollListener(new SearchScrollListener(this));
      this.searchList.setOnItemClickListener(new SlidingMenuItemClickListener(this));
      this.searchList.setOnItemLongClickListener(new SlidingMenuItemLongClickListener(this));
      Button musicButton = (Button)this.findViewById(R.id.sliding_menu_item_music);
      View musicDivider = this.findViewById(R.id.sliding_menu_item_music_divider);
      // The music entry and its divider are shown or hidden together, according to app state.
      if(this.getAppState().isShowMusic()) {
         musicButton.setVisibility(0);
         musicDivider.setVisibility(0);
      } else {
         musicButton.setVisibility(8);
         musicDivider.setVisibility(8);
      }

   }

   /**
    * The page size is 10, matching the count sent in searchFiles. With 25 results, page 2 gives 20
    * < 25, so more pages exist; page 3 gives 30, so none do.
    */
   boolean hasMorePages() {
      return (long)(this.searchPage * 10) < this.searchResultCount;
   }

   /**
    * Toggles the soft keyboard; onResume calls it after focusing the search field when a search
    * was interrupted by recreation.
    */
   void selectAll() {
      ((InputMethodManager)this.getSystemService("input_method")).toggleSoftInput(2, 0);
   }

   /**
    * Clears focus first, then hides the keyboard using the search field's window token.
    */
   void deselectAll() {
      this.searchText.clearFocus();
      InputMethodManager inputMethodManager = (InputMethodManager)this.getSystemService("input_method");
      inputMethodManager.hideSoftInputFromWindow(this.searchText.getWindowToken(), 0);
   }

   /**
    * Does nothing for a null query or a page below 1, which covers the -1 left by isAllSelected.
    */
   void searchFiles(String query, int page) {
      if(query != null && page > 0) {
         this.isSearching = true;
         Bundle params = new Bundle();
         params.putInt(CloudEventType.SEARCH_FILES_PAGE.toString(), page);
         params.putInt(CloudEventType.SEARCH_FILES_COUNT.toString(), 10);
         CloudApplication application = CloudApplication.getInstance();
         // Takes the next stored sync revision and saves it back, so each request gets a number
         // that no earlier request used; handleEvent later selects rows by it.
         this.pageRevision = application.getPreferences().getSyncRevision() + 1L;
         application.getPreferences().setSyncRevision(this.pageRevision);
         params.putLong(CloudEventType.SEARCH_FILES_PAGE_REVISION.toString(), this.pageRevision);
         params.putBoolean(CloudEventType.SEARCH_FILES_DONT_PURGE_DB_AFTER_REQUEST.toString(), true);
         params.putString(CloudEventType.SEARCH_FILES_QUERY_STRING.toString(), query);
         this.getEventBus().postToService(CloudEventType.SEARCH_FILES, params);
         this.searchList.setVisibility(0);
         // null entry stands for the page still being loaded
         this.searchResults.add(null);
         // Posted so that it runs after the placeholder row has been added to the adapter.
         this.searchList.post(new ScrollToBottomRunnable(this));
         this.searchAdapter.notifyDataSetChanged();
      }

   }

   /**
    * Returns the panel to its collapsed state: results cleared, search holder shown, search box,
    * header and list hidden, and the menu scroll container shown again.
    */
   void isFromPlaylist() {
      this.isAllSelected();
      this.searchHolder.setVisibility(0);
      this.searchBlock.setVisibility(8);
      this.searchDivider.setVisibility(8);
      this.searchResultsHeader.setVisibility(8);
      this.searchList.setVisibility(8);
      this.scrollContainer.setVisibility(0);
   }

   /**
    * Replaces the results with a new empty list and sets page to -1 and term to null. A later
    * LOGIN_SUCCESSFUL retry then reaches searchFiles with those values and does nothing.
    */
   void isAllSelected() {
      this.searchResults = new ArrayList();
      this.searchAdapter.notifyDataSetChanged();
      this.searchPage = -1;
      this.searchTerm = null;
      this.searchResultsHeader.setVisibility(8);
      this.searchList.setVisibility(8);
   }

   /**
    * The flags set here feed setContentView, so a subclass must call super.onCreate before setting
    * its layout. The menu defaults to enabled when the intent lacks the extra; after recreation,
    * the saved flag is used instead.
    */
   protected void onCreate(Bundle savedInstanceState) {
      // indeterminate progress indicator in the action bar
      this.requestWindowFeature(5L);
      super.onCreate(savedInstanceState);
      // The spinner starts hidden; syncProgressState and the request events turn it on.
      this.setSupportProgressBarIndeterminateVisibility(false);
      this.isTabletLayout = this.getResources().getBoolean(R.bool.tabletLayout);
      if(savedInstanceState == null) {
         this.slidingMenuEnabled = this.getIntent().getBooleanExtra("SLIDING_MENU_ENABLED", true);
      } else {
         this.slidingMenuEnabled = savedInstanceState.getBoolean("SLIDING_MENU_ENABLED");
      }

   }

   /**
    * Chooses among three states. If a search was in flight at save time, the search box is
    * reopened with focus and keyboard but no results. If results exist, they are redrawn with the
    * saved total. Otherwise the keyboard is just hidden. The steps after the branch run in every
    * case.
    */
   protected void onResume() {
      if(this.wasSearching) {
         this.searchHolder.setVisibility(8);
         this.searchBlock.setVisibility(0);
         this.searchDivider.setVisibility(0);
         this.searchResultsHeader.setVisibility(8);
         this.scrollContainer.setVisibility(8);
         this.searchText.requestFocus();
         this.selectAll();
      } else if(this.searchResults != null && !this.searchResults.isEmpty()) {
         this.searchResultsCount.setText(this.searchResultCount + "");
         this.searchAdapter.notifyDataSetChanged();
         this.searchHolder.setVisibility(8);
         this.searchBlock.setVisibility(0);
         this.searchDivider.setVisibility(0);
         this.searchResultsHeader.setVisibility(0);
         this.searchList.setVisibility(0);
         this.scrollContainer.setVisibility(8);
         this.deselectAll();
      } else {
         this.deselectAll();
      }

      this.wasSearching = false;
      // Runs after the views are settled, so a result deleted from another screen is dropped
      // before it is shown.
      this.refreshSearchCount();
      this.selectMenuItem(this.getSelectedMenuView());
      this.syncProgressState();
      // Passing false means only device connectivity and storage decide the alert on resume.
      this.updateNetworkState(false);
      super.onResume();
   }

   /**
    * Clears all seven entries first, so only the given view stays highlighted.
    */
   private void selectMenuItem(View v) {
      this.clearMenuSelection();
      v.setSelected(true);
   }

   protected abstract View getSelectedMenuView();

   // Drops the selected result if its file no longer exists locally
   private void refreshSearchCount() {
      // The checks keep the index inside the list and skip the null placeholder before it is cast
      // to BridatoFile.
      if(this.searchResults != null && !this.searchResults.isEmpty() && this.selectedSearchPosition >= 0 && this.searchResults.size() > this.selectedSearchPosition && this.searchResults.get(this.selectedSearchPosition) != null) {
         SQLiteDatabase database = CloudApplication.getInstance().getSessionManager().getReadableDatabase();
         // The checksum is the key used to check whether the file still exists in the local table.
         String checksum = ((BridatoFile)this.searchResults.get(this.selectedSearchPosition)).checksum;
         Cursor cursor = null;

         try {
            cursor = RemoteFileDao.queryFilesByChecksum(database, checksum);
            // A null cursor and an empty result both mean the file is gone. Example: with 5 loaded
            // of 12 total and the file at position 2 deleted, the list shrinks to 4, the header
            // shows 11 and the position becomes -1.
            if(cursor == null || !cursor.moveToFirst()) {
               this.searchResults.remove(this.selectedSearchPosition);
               --this.searchResultCount;
               this.selectedSearchPosition = -1;
            }
         } finally {
            // Closed in finally, so the cursor is released even if an exception escapes.
            CursorUtils.close(cursor);
         }

         this.searchResultsCount.setText(Long.toString(this.searchResultCount));
         this.searchAdapter.notifyDataSetChanged();
      }

   }

   private void clearMenuSelection() {
      this.findViewById(R.id.sliding_menu_backup_status_view).setSelected(false);
      this.findViewById(R.id.sliding_menu_item_cloud_home).setSelected(false);
      this.findViewById(R.id.sliding_menu_item_photos).setSelected(false);
      this.findViewById(R.id.sliding_menu_item_music).setSelected(false);
      this.findViewById(R.id.sliding_menu_item_videos).setSelected(false);
      this.findViewById(R.id.sliding_menu_item_all_files).setSelected(false);
      this.findViewById(R.id.sliding_menu_item_settings).setSelected(false);
   }

   /**
    * Results, term, page, position and count are saved only when no request is in flight.
    * Otherwise only the in-flight flag is kept, and onResume reopens an empty search box.
    */
   protected void onSaveInstanceState(Bundle outState) {
      outState.putBoolean("SAVE_KEY_IS_SEARCHING", this.isSearching);
      outState.putBoolean("SLIDING_MENU_ENABLED", this.slidingMenuEnabled);
      if(!this.isSearching) {
         outState.putString("SAVE_KEY_SEARCH_TERM", this.searchTerm);
         outState.putInt("SAVE_KEY_SEARCH_PAGE", this.searchPage);
         // The cast requires the list to be Serializable, as ArrayList is; its BridatoFile entries
         // must be serializable too for the save to succeed.
         outState.putSerializable("SAVE_KEY_SEARCH_RESULTS", (Serializable)this.searchResults);
         outState.putInt("SAVE_KEY_SELECTED_SEARCH_POSITION", this.selectedSearchPosition);
         outState.putLong("SAVE_KEY_SEARCH_RESULT_COUNT", this.searchResultCount);
      }

      super.onSaveInstanceState(outState);
   }

   /**
    * The presence of the count key tells whether results were saved with the state.
    */
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
      if(savedInstanceState != null) {
         this.wasSearching = savedInstanceState.getBoolean("SAVE_KEY_IS_SEARCHING");
         if(savedInstanceState.containsKey("SAVE_KEY_SEARCH_RESULT_COUNT")) {
            this.searchTerm = savedInstanceState.getString("SAVE_KEY_SEARCH_TERM");
            this.searchPage = savedInstanceState.getInt("SAVE_KEY_SEARCH_PAGE");
            this.searchResultCount = savedInstanceState.getLong("SAVE_KEY_SEARCH_RESULT_COUNT");
            this.selectedSearchPosition = savedInstanceState.getInt("SAVE_KEY_SELECTED_SEARCH_POSITION");
            this.searchResults = (List)savedInstanceState.getSerializable("SAVE_KEY_SEARCH_RESULTS");
         }

         // Cleared so that a late answer to the old request is ignored by handleEvent.
         this.isSearching = false;
      }

   }

   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // 444: context menu opened for a search result; the result code is the chosen item id
      if(requestCode == 444) {
         // The file is read at selectedSearchPosition, as set by openContextMenu or restored from
         // saved state, so that index must still point at a BridatoFile when the result arrives.
         BridatoFile file = (BridatoFile)this.searchResults.get(this.selectedSearchPosition);

         Bundle params;
         Map contentMap;
         Intent infoIntent;
         ArrayList fileIds;
         switch(resultCode) {
         case R.id.context_menu_download_item:
            // Download goes ahead only when the external storage check passes; share uses the same
            // check.
            if(StorageUtils.checkExternalStorage(this, false)) {
               AnalyticsUtils.trackEventWithAction(AnalyticsUtils.getEvent20020(this), this.getScreenName(), new String[]{"content-type", AnalyticsUtils.getCategoryFromMimeType(file.mimeType), "display-format", this.getAppState().isListModeSelected()?"list":"grid", "display-context", this.getDisplayContext()});
               params = new Bundle();
               params.putSerializable(CloudEventType.FILE.toString(), file);
               this.getEventBus().postToService(CloudEventType.DOWNLOAD_INDIVIDUAL, params);
            }
            break;
         case R.id.context_menu_info_item:
            AnalyticsUtils.trackEventWithAction(AnalyticsUtils.getEvent20070(this), this.getScreenName(), new String[]{"content-type", AnalyticsUtils.getCategoryFromMimeType(file.mimeType), "display-format", this.getAppState().isListModeSelected()?"list":"grid", "display-context", this.getDisplayContext()});
            infoIntent = new Intent(this, FileInfoActivity.class);
            fileIds = new ArrayList();
            fileIds.add(Long.valueOf(file.id));
            infoIntent.putExtra("FILE_DATA", fileIds);
            this.startActivity(infoIntent);
            break;
         case R.id.context_menu_share_item:
            if(StorageUtils.checkExternalStorage(this, false)) {
               AnalyticsUtils.trackEventWithAction(AnalyticsUtils.getEvent20030(this), this.getScreenName(), new String[]{"content-type", AnalyticsUtils.getCategoryFromMimeType(file.mimeType), "display-format", this.getAppState().isListModeSelected()?"list":"grid", "display-context", this.getDisplayContext()});
               params = new Bundle();
               params.putSerializable(CloudEventType.FILE.toString(), file);
               this.getEventBus().postToService(CloudEventType.SHARE_INDIVIDUAL, params);
            }
            break;
         // Delete is confirmed in a separate activity started with request 445, whose result falls
         // through to the superclass. The confirm and cancel analytics events travel as ordinals,
         // and the content map travels as an extra.
         case R.id.context_menu_delete_item:
            contentMap = new HashMap();
            contentMap.put("content-type", AnalyticsUtils.getCategoryFromMimeType(file.mimeType));
            contentMap.put("display-format", this.getAppState().isListModeSelected()?"list":"grid");
            contentMap.put("display-context", this.getDisplayContext());
            AnalyticsUtils.sendEventWithAction(AnalyticsUtils.getEvent20040(this), contentMap, this.getScreenName());
            AnalyticsEvent confirmationEvent = AnalyticsUtils.getEvent20050(this);
            confirmationEvent.context = this.getScreenName();
            AnalyticsEvent cancellationEvent = AnalyticsUtils.getEvent20060(this);
            cancellationEvent.context = this.getScreenName();
            Intent deleteIntent = new Intent(this, DeleteFileActivity.class);
            ArrayList deleteIds = new ArrayList();
            deleteIds.add(Long.valueOf(file.id));
            deleteIntent.putExtra("DELETE_FILE_DATA", deleteIds);
            deleteIntent.putExtra("DELETE_FILE_SMAPI_CONFIRMATION_ID", confirmationEvent.ordinal());
            deleteIntent.putExtra("DELETE_FILE_SMAPI_CANCELLATION_ID", cancellationEvent.ordinal());
            deleteIntent.putExtra("DELETE_FILE_SMAPI_CONTENT_MAP", (Serializable)contentMap);
            this.startActivityForResult(deleteIntent, 445);
         }
      } else if(requestCode == 446) {
         if(resultCode != -1) {
            super.onActivityResult(requestCode, resultCode, data);
         }
      } else {
         super.onActivityResult(requestCode, resultCode, data);
      }

   }

   /**
    * Marks the tapped entry selected, then navigates only when the entry maps to another activity
    * class. The new activity starts with fixed flags, this one posts a runnable 800 ms later, and
    * the tap is logged. Tapping the entry for the current screen just closes the drawer on phones;
    * the tablet check is needed because drawerLayout is null there.
    */
   public void onMenuItemClick(View v) {
      this.selectMenuItem(v);
      int viewId = v.getId();
      Class activityClass = this.getActivityClass(viewId);
      if(this.getClass() != activityClass) {
         Intent intent = new Intent(this, activityClass);
         // Only the home entry tells its target where the visit came from.
         if(viewId == R.id.sliding_menu_item_cloud_home) {
            intent.putExtra("cloud_home_source", "sliding menu");
         }

         intent.setFlags(67174400);
         this.startActivity(intent);
         Handler handler = new Handler();
         handler.postDelayed(new SlidingMenuFinishRunnable(this), 800L);
         AnalyticsUtils.trackEventWithAction(this.getActionCode(viewId), this.getScreenName(), new String[]{"content-type", AnalyticsUtils.getEventCategory(this), "display-format", this.getAppState().isListModeSelected()?"list":"grid", "display-context", this.getDisplayContext()});
      } else if(!this.isTabletLayout) {
         this.drawerLayout.closeDrawers();
      }

   }

   public void onFooterClick(View v) {
      Intent intent = new Intent(this, BackupActivity.class);
      this.startActivity(intent);
   }

   /**
    * Unknown ids map to this activity's own class, which onMenuItemClick treats as no navigation.
    */
   private Class getActivityClass(int elementId) {
      Class activityClass;
      switch(elementId) {
      case R.id.sliding_menu_backup_status_view:
         activityClass = BackupActivity.class;
         break;
      case R.id.sliding_menu_item_cloud_home:
         activityClass = LandingPageActivity.class;
         break;
      case R.id.sliding_menu_item_photos:
         activityClass = PhotosActivity.class;
         break;
      case R.id.sliding_menu_item_videos:
         activityClass = VideosActivity.class;
         break;
      case R.id.sliding_menu_item_music:
         activityClass = MusicActivity.class;
         break;
      case R.id.sliding_menu_item_all_files:
         activityClass = FilesActivity.class;
         break;
      case R.id.sliding_menu_item_settings:
         activityClass = SettingsActivity.class;
         break;
      default:
         activityClass = this.getClass();
      }

      return activityClass;
   }

   /**
    * search_holder has an event here but no case in getActivityClass. Any id without a case
    * returns UNKNOWN unchanged. Matched events get the screen name as both context and category,
    * written onto the returned constant itself.
    */
   AnalyticsEvent getActionCode(int elementId) {
      AnalyticsEvent event = AnalyticsEvent.UNKNOWN;
      switch(elementId) {
      case R.id.search_holder:
         event = AnalyticsEvent.MOB07600;
         break;
      case R.id.sliding_menu_backup_status_view:
         event = AnalyticsEvent.MOB07610;
         break;
      case R.id.sliding_menu_item_cloud_home:
         event = AnalyticsEvent.MOB07400;
         break;
      case R.id.sliding_menu_item_photos:
         event = AnalyticsEvent.MOB07000;
         break;
      case R.id.sliding_menu_item_videos:
         event = AnalyticsEvent.MOB07100;
         break;
      case R.id.sliding_menu_item_music:
         event = AnalyticsEvent.MOB07200;
         break;
      case R.id.sliding_menu_item_all_files:
         event = AnalyticsEvent.MOB07300;
         break;
      case R.id.sliding_menu_item_settings:
         event = AnalyticsEvent.MOB07500;
      }

      if(event != AnalyticsEvent.UNKNOWN) {
         event.context = this.getScreenName();
         event.category = this.getScreenName();
      }

      return event;
   }

   @Override
   public void handleEvent(CloudEventType eventType, Bundle params) {
      // Starts as an error and is cleared only when isEventSuccessful passes, so the alert is
      // recomputed after every event, not only after failures.
      boolean hasError = true;
      super.handleEvent(eventType, params);
      String queryString;
      switch(eventType) {
      case USAGE_RETRIEVED_SUCCESSFUL:
      case UPLOAD_PROGRESS_FILES_CHANGED:
      case UPLOAD_PROGRESS_BLOCKS_CHANGED:
      case UPLOAD_SUCCESSFUL:
      case UPLOAD_ERROR:
      case UPLOAD_CANCELLED:
      case FILE_SCAN_FINISHED:
         // Usage, upload and scan events only redraw the backup status views.
         this.refreshBackupStatus();
         break;
      case SEARCH_FILES_SUCCESSFUL:
         queryString = params.getString(CloudEventType.SEARCH_FILES_QUERY_STRING.toString());
         // Results are taken only while a request is pending and the event carries a query string.
         if(this.isSearching && queryString != null) {
            // remove(Object) drops the first null, the loading placeholder, before real rows are
            // appended.
            this.searchResults.remove((Object)null);
            this.isSearching = false;
            this.searchResultCount = params.getLong(CloudEventType.SEARCH_FILES_TOTAL_COUNT.toString());
            SQLiteDatabase database = CloudApplication.getInstance().getSessionManager().getReadableDatabase();
            Cursor cursor = null;

            try {
               // Only rows stamped with this request's revision are appended, so pages already in
               // the list are not read twice.
               cursor = RemoteFileDao.queryFilesByRevision(database, this.pageRevision);

               while(cursor != null && cursor.moveToNext()) {
                  BridatoFile file = new BridatoFile(cursor);
                  this.searchResults.add(file);
               }
            } finally {
               CursorUtils.close(cursor);
            }

            this.searchResultsCount.setText(this.searchResultCount + "");
            this.searchAdapter.notifyDataSetChanged();
            this.searchResultsHeader.setVisibility(0);
            this.searchList.setVisibility(0);
         }
         break;
      case SEARCH_FILES_FAILED:
         queryString = params.getString(CloudEventType.SEARCH_FILES_QUERY_STRING.toString());
         // A network failure keeps the placeholder and isSearching, so LOGIN_SUCCESSFUL can
         // reissue the same page; any other failure clears both.
         if(this.isSearching && !this.isContentError(params) && queryString != null) {
            this.isSearching = false;
            this.searchResults.remove((Object)null);
            this.searchAdapter.notifyDataSetChanged();
         }
         break;
      case LOGIN_SUCCESSFUL:
         // The placeholder is removed before searchFiles adds a new one, so the retry does not
         // stack a second loading row.
         if(this.isSearching) {
            this.searchResults.remove((Object)null);
            this.searchFiles(this.searchTerm, this.searchPage);
         }

         AnalyticsUtils.trackEventWithAction(AnalyticsEvent.MOB11500, this.getScreenName(), new String[]{"RegisteredState", this.getAppState().getRegistrationState().name()});
         SecLib.flush();
         break;
      case REQUEST_PROCESSING_STARTED:
         this.setProgressVisible(true);
         break;
      case REQUEST_PROCESSING_FINISHED:
         this.setProgressVisible(false);
         break;
      default:
         break;
      }

      boolean successful = this.isEventSuccessful(eventType, params);
      if(successful) {
         hasError = false;
      }

      this.updateNetworkState(hasError);
   }

   /**
    * Both views are optional in the current layout, so each one is null-checked.
    */
   protected void refreshBackupStatus() {
      BackupStatusView menuStatusView = (BackupStatusView)this.findViewById(R.id.sliding_menu_backup_status_view);
      if(menuStatusView != null) {
         menuStatusView.refresh();
      }

      BackupStatusView statusView = (BackupStatusView)this.findViewById(R.id.backup_status_view);
      if(statusView != null) {
         statusView.refresh();
      }

   }

   /**
    * The position must index a non-null BridatoFile. It is stored for onActivityResult.
    */
   protected boolean openContextMenu(int selectedPosition) {
      BridatoFile fileData = (BridatoFile)this.searchResults.get(selectedPosition);
      // Also read by refreshSearchCount in onResume, which drops this entry if the file has since
      // disappeared.
      this.selectedSearchPosition = selectedPosition;
      Intent intent = new Intent(this, ContextMenu.class);
      intent.putExtra("FILE_DATA", fileData);
      this.startActivityForResult(intent, 444);
      return true;
   }

   private void setProgressVisible(boolean isLoading) {
      this.setSupportProgressBarIndeterminateVisibility(isLoading);
   }

   /**
    * True only for a network error code; null params give false, and a bundle without the key
    * reads as 0 from getInt.
    */
   protected boolean isContentError(Bundle params) {
      return params != null?ContentException.isNetworkError(params.getInt(CloudEventType.CONTENT_ERROR_CODE.toString())):false;
   }

   /**
    * Raises the alert when the caller reports an error, or when airplane mode is on, the device is
    * offline or external storage is not writable. Example: error false but offline gives true, and
    * applyNetworkState then picks NO_CONNECTION.
    */
   private void updateNetworkState(boolean error) {
      NetworkStateMonitor monitor = CloudApplication.getInstance().getNetworkStateManager();
      this.applyNetworkState(error || !(!monitor.isAirplaneModeOn(this) && monitor.isConnected(this) && StorageUtils.isExternalStorageWritable()));
   }

   /**
    * Causes are checked in a fixed order: airplane mode wins over no connection, which wins over
    * no storage, and an error with none of these becomes OTHER. The spinner is hidden on error and
    * otherwise resynced with the network manager.
    */
   private void applyNetworkState(boolean error) {
      SlidingMenuErrorType previousState = this.alertState;
      if(error) {
         NetworkStateMonitor monitor = CloudApplication.getInstance().getNetworkStateManager();
         if(monitor.isAirplaneModeOn(this)) {
            this.alertState = SlidingMenuErrorType.AIRPLANE_MODE;
         } else if(!monitor.isConnected(this)) {
            this.alertState = SlidingMenuErrorType.NO_CONNECTION;
         } else if(!StorageUtils.isExternalStorageWritable()) {
            this.alertState = SlidingMenuErrorType.NO_STORAGE;
         } else {
            this.alertState = SlidingMenuErrorType.OTHER;
         }

         this.setProgressVisible(false);
      } else {
         this.alertState = SlidingMenuErrorType.NONE;
         this.syncProgressState();
      }

      // The menu is invalidated only on a change, so it is not rebuilt after every event.
      if(!previousState.equals(this.alertState)) {
         this.supportInvalidateOptionsMenu();
      }

   }

   /**
    * Shows the spinner exactly when the network manager reports it is busy.
    */
   private void syncProgressState() {
      this.setProgressVisible(CloudApplication.getInstance().getNetworkManager().isBusy());
   }

   // Failure events count as errors unless they carry a network error code
   private boolean isEventSuccessful(CloudEventType eventType, Bundle params) {
      boolean successful = true;
      boolean contentError;
      switch(eventType) {
      case UPLOAD_ERROR:
      case SEARCH_FILES_FAILED:
      case PLAYLIST_FAILED:
      case PLAYLIST_METADATA_FAILED:
      case DOWNLOAD_FAILED:
      case DELETE_FAILED:
      case REPOSITORIES_FAILED:
      case FOLDER_UPDATE_FAILURE:
      case UPDATE_MIME_TYPES_FAILED:
         contentError = this.isContentError(params);
         if(!contentError) {
            successful = false;
         }
      // The failure cases fall into default, which returns the flag; any event not listed counts
      // as successful.
      default:
         return successful;
      }
   }

   /**
    * Does nothing on tablets, where drawerLayout is null. 0 unlocks the drawer, and 1 locks it
    * closed as in setContentView.
    */
   protected void setSlidingMenuEnabled(boolean enabled) {
      if(this.drawerLayout != null) {
         this.drawerLayout.setDrawerLockMode(enabled?0:1);
      }

   }

   /**
    * Always false on tablets, where no DrawerLayout is used.
    */
   protected boolean isDrawerOpen() {
      return this.drawerLayout != null && this.drawerLayout.isDrawerOpen(this.slidingMenuLayout);
   }
}
