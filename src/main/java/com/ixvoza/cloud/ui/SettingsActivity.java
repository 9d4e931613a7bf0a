/*
 * Builds the settings screen from app state and preferences. onCreate binds the views once and
 * fills the parts it reads a single time: storage usage and whether the upgrade-plan entry shows.
 * onResume reruns updateViews each time the screen returns, so changes made in the content-type or
 * connection sub-screens appear on return. updateViews writes the backup connection choice, the
 * selected content types, which controls are enabled for that choice, the roaming checkbox and the
 * version line. Click handlers open sub-screens or links, and the roaming toggle writes the
 * preference and may cancel uploads.
 */
package com.ixvoza.cloud.ui;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ixvoza.cloud.BuildFlags;
import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.database.RemoteFileDao;
import com.ixvoza.cloud.application.filesystem.ScanningService;
import com.ixvoza.cloud.ui.contextmenu.SettingsConnectionsBackup;
import com.ixvoza.cloud.ui.contextmenu.SettingsContentTypesBackup;
import com.ixvoza.cloud.ui.files.FileUtils;
import com.ixvoza.cloud.ui.slidingmenu.SlidingMenuBaseActivity;
import com.ixvoza.cloud.ui.tariff.ChooseTariffActivity;
import com.ixvoza.cloud.utils.AnalyticsUtils;
import com.ixvoza.cloud.utils.AnalyticsEvent;
import com.ixvoza.cloud.utils.BatteryNotifier;
import com.ixvoza.cloud.utils.BrowserLauncher;
import com.ixvoza.cloud.utils.CloudEventType;

public class SettingsActivity extends SlidingMenuBaseActivity {


  private TextView contentTypesCommand;
  private TextView contentTypesDescription;
  private TextView roamingCommand;
  private TextView roamingDescription;
  private TextView storageInfo;
  private TextView connectionBackupDescription;
  private CheckBox roamingCheckBox;
  private ViewGroup roamingContainer;

  private ViewGroup contentTypesContainer;

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.settings_activity);
    initViews();
  }

  @Override
  public void onResume() {
    super.onResume();
    updateViews();
  }

  private void initViews() {
    setTitleFromResource(R.string.settings);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    contentTypesContainer = (ViewGroup) findViewById(R.id.group_content_types);
    contentTypesCommand = (TextView) findViewById(R.id.content_types_command);
    contentTypesDescription = (TextView) findViewById(R.id.content_types_command_description);
    roamingCommand = (TextView) findViewById(R.id.roaming_command);
    roamingDescription = (TextView) findViewById(R.id.roaming_command_description);
    storageInfo = (TextView) findViewById(R.id.storage_info_details);
    // Only the second element of the photo group totals is used, as the third value in the storage
    // details text.
    Long[] totals = RemoteFileDao.getPhotoGroupTotals(CloudApplication.getInstance().getSessionManager().getReadableDatabase());
    String detailsText = String
        .format(getString(R.string.settings_screen_storage_details),
        		FileUtils.formatFileSize(this, CloudApplication.getInstance().getPreferences().getUsageTotalAmountSpace()),
        		FileUtils.formatFileSize(this, getAppState().getUsageUsedSpace()), totals[1]);
    // Html.fromHtml lets the format resource carry markup around the inserted values.
    storageInfo.setText(Html.fromHtml(detailsText));
    connectionBackupDescription = (TextView) findViewById(R.id.connection_backup_description);
    roamingContainer = (ViewGroup) findViewById(R.id.views_roaming_command);
    roamingCheckBox = (CheckBox) findViewById(R.id.roaming_selected_checkbox);

    // This is read only here in onCreate, so onResume does not refresh the upgrade entry's
    // visibility.
    boolean upgradeVisible = getAppState().isTariffAllowChange();

    TextView upgradePlanCommand = (TextView)findViewById(R.id.upgrade_plan_command);
    TextView upgradePlanDescription = (TextView)findViewById(R.id.upgrade_plan_command_description);
    if (upgradeVisible) {
      upgradePlanCommand.setVisibility(View.VISIBLE);
      upgradePlanDescription.setVisibility(View.VISIBLE);
    } else {
      upgradePlanCommand.setVisibility(View.GONE);
      upgradePlanDescription.setVisibility(View.GONE);
    }
  }

  /**
   * Indexed by getChoiceModeBackupId: 0 is Wi-Fi and mobile, 1 is Wi-Fi only, 2 is automatic
   * backup off; an id outside 0 to 2 throws in updateViews.
   */
  private int[] backupChoices = new int[] { R.string.backup_choice_wifi_mobile_network,
                                            R.string.backup_choice_wifi_only,
                                            R.string.backup_choice_turn_off_automatic_backup };
  private void updateViews() {
    connectionBackupDescription.setText(backupChoices[getAppState().getChoiceModeBackupId()]);
    int selected = 0;
    // Builds a comma-separated list in a fixed order; for example, photos and music enabled while
    // isShowMusic is false gives only the photos text, and nothing enabled gives the none text.
    StringBuffer sb = new StringBuffer();
    if (getAppState().isAutobackupImageEnabled()) {
      sb.append(getString(R.string.backup_choice_photos));
      selected++;
    }
    if (getAppState().isAutobackupVideoEnabled()) {
      if (selected > 0) {
        sb.append(", ");
      }
      sb.append(getString(R.string.backup_choice_videos));
      selected++;
    }
    // Music counts only when it is both enabled and shown, so a stored music choice stays out of
    // the summary while music is not shown.
    if (getAppState().isAutobackupMusicEnabled() && getAppState().isShowMusic()) {
      if (selected > 0) {
        sb.append(", ");
      }
      sb.append(getString(R.string.backup_choice_music));
      selected++;
    }

    if (getAppState().isAutobackupOtherFileEnabled()) {
      if (selected > 0) {
        sb.append(", ");
      }
      sb.append(getString(R.string.backup_choice_other_files));
      selected++;
    }

    if (selected == 0) {
      sb.append(getString(R.string.settings_screen_type_backup_none));
    }
    contentTypesDescription.setText(sb.toString());
    contentTypesDescription.setVisibility(View.VISIBLE);
    contentTypesDescription.setText(sb.toString());

    // Choice 2: automatic backup turned off
    if (2 == getAppState().getChoiceModeBackupId()) {
      // Choice 2 disables both the content-type and the roaming controls; choice 1 below keeps
      // content types enabled but disables roaming; choice 0 enables everything.
      contentTypesContainer.setEnabled(false);
      contentTypesCommand.setEnabled(false);
      contentTypesDescription.setEnabled(false);
      roamingCommand.setEnabled(false);
      roamingContainer.setEnabled(false);
      roamingCheckBox.setEnabled(false);
      roamingDescription.setEnabled(false);
    } else {
      contentTypesContainer.setEnabled(true);
      contentTypesCommand.setEnabled(true);
      contentTypesDescription.setEnabled(true);
      // Choice 1: Wi-Fi only
      if (1 == getAppState().getChoiceModeBackupId()) {
        roamingCommand.setEnabled(false);
        roamingContainer.setEnabled(false);
        roamingCheckBox.setEnabled(false);
        roamingDescription.setEnabled(false);
      } else {
        roamingCommand.setEnabled(true);
        roamingContainer.setEnabled(true);
        roamingCheckBox.setEnabled(true);
        roamingDescription.setEnabled(true);
      }
    }

    // The box shows checked only when the preference is on and roaming is enabled, which happens
    // only under choice 0; for example, choice 1 with roaming allowed shows it unchecked with the
    // off text while the stored preference stays true.
    roamingCheckBox.setChecked(getAppState().isAllowBackupInRoaming() && roamingCheckBox.isEnabled());
    if (roamingCheckBox.isChecked()) {
      roamingDescription.setText(R.string.settings_screen_roaming_on_descr);
    } else {
      roamingDescription.setText(R.string.settings_screen_roaming_off_descr);
    }

    TextView version = (TextView) findViewById(R.id.version_text);

    PackageInfo pInfo = null;
    try {
      pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
      // The version reads versionName, a dot and versionCode, then the flags L, S and H in that
      // order; for example, name 2.1 and code 45 with a local build and HTTP trace give 2.1.45LH.
      StringBuffer sb2 = new StringBuffer();
      sb2.append(pInfo.versionName);
      sb2.append('.');
      sb2.append(pInfo.versionCode);
      if (BuildFlags.LOCAL_BUILD) {
        sb2.append('L');
      }

      if (getAppState().isBridatoSandbox()) {
        sb2.append('S');
      }

      if (BuildFlags.HTTP_TRACE) {
        sb2.append('H');
      }
      version.setText(getString(R.string.settings_screen_version, sb2.toString()));
    } catch (PackageManager.NameNotFoundException e) {
      // If the package lookup fails, the version line is hidden.
      version.setVisibility(View.GONE);
    }
  }

  /**
   * 
   * @param v - the view clicked.
   */
  public void onClickedUpgradePlan(View v) {
    Intent intent = new Intent(this, ChooseTariffActivity.class);
    startActivity(intent);
  }

  /**
   * 
   * @param v - the view clicked.
   */
  public void onClickedSetContentTypes(View v) {
    // Does nothing while automatic backup is off, in line with the disabled content-type controls.
    if (2 == getAppState().getChoiceModeBackupId()) {
      return;
    }
    Intent intent = new Intent(this, SettingsContentTypesBackup.class);
    startActivity(intent);
  }

  /**
   * 
   * @param v - the view clicked.
   */
  public void onClickedUploadConnection(View v) {
    Intent intent = new Intent(this, SettingsConnectionsBackup.class);
    startActivity(intent);
  }

  /**
   * 
   * @param v - the view clicked.
   */
  public void onClickedFAQs(View v) {
    // Both links come from the app state, and each tap records its own analytics event.
    BrowserLauncher.open(this,getAppState().getVodafoneCloudFaqUrl());
    AnalyticsUtils.trackEvent(AnalyticsEvent.MOB08600);
  }
  /**
   * 
   * @param v - the view clicked.
   */
  public void onClickedTerms(View v) {
    BrowserLauncher.open(this,getAppState().getVodafoneCloudTermsAndConditionsLink());
    AnalyticsUtils.trackEvent(AnalyticsEvent.MOB08700);
  }

  /**
   * 
   * @param v - the view clicked.
   */
  public void onClickedAccountInfo(View v) {
    Intent intent = new Intent(this, AccountInfoActivity.class);
    startActivity(intent);
  }

  public void onClickedRoamingEnable(View v) {
    // The preference toggles only under choice 0; under choices 1 and 2 the tap is ignored, in
    // line with the disabled roaming controls.
    if (2 == getAppState().getChoiceModeBackupId()) {
      return;
    } else if (1 == getAppState().getChoiceModeBackupId()) {
      return;
    }
    getAppState().setAllowBackupInRoaming(!getAppState().isAllowBackupInRoaming());

    roamingCheckBox.setChecked(getAppState().isAllowBackupInRoaming());
    if (roamingCheckBox.isChecked()) {
      roamingDescription.setText(R.string.settings_screen_roaming_on_descr);
    } else {
      roamingDescription.setText(R.string.settings_screen_roaming_off_descr);
    }

    // If disabling roaming and we are currently in roaming - cancel all uploads
    if (CloudApplication.getInstance().getNetworkStateManager().isRoaming() && !getAppState().isAllowBackupInRoaming()) {
      // Reached only when the network state manager reports roaming and roaming is now disallowed;
      // KEY_CANCEL_AND_IGNORE is passed as false.
      Bundle bundle = new Bundle();
      bundle.putBoolean("KEY_CANCEL_AND_IGNORE", false);
      CloudApplication.getInstance().getServiceQueue().postToService(CloudEventType.CANCEL_UPLOADS, bundle);
    } else {
      // Every other outcome of the toggle, including switching roaming on, goes through the
      // battery check in place of cancelling uploads.
      pauseBackupIfBatteryLow();
    }
  }

  private void pauseBackupIfBatteryLow() {
    if (BatteryNotifier.showBatteryWarning(this, CloudEventType.BATTERY_LEVEL_LOW)) {
      ScanningService.startBackup(false);
    }

  }

  @Override
  protected View getSelectedMenuView() {
    // Returns the sliding menu's settings item view to the base class.
    return findViewById(R.id.sliding_menu_item_settings);
  }

  @Override
  public String getScreenName() {
    return "settings";
  }
}
