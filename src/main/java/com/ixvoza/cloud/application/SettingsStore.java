/*
 * Keeps app settings and configuration in a private SharedPreferences file named CACHE, with an
 * in-memory map in front of it so that repeat reads are served from memory. Typed getters and
 * setters all go through private helpers that write the map first and then commit to the file;
 * string values pass through AesCipherUtil on the way in and on the way out. Configuration arrives
 * as XML from a bundled asset, an optional default.xml and an optional override.xml. Each element
 * path becomes a dotted key such as config.log_level., and its text is stored as an int, long,
 * boolean or string. loadSettings must run before the getters are relied on: it migrates or resets
 * the file according to its stored version and then loads the config files. reset wipes both
 * stores, keeps only the version name and the decommission dialog flag, and reloads configuration.
 */
package com.ixvoza.cloud.application;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.device.DeviceIdentity;
import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.session.LoginState;
import com.ixvoza.cloud.utils.AesCipherUtil;
import com.ixvoza.cloud.utils.AppLogger;
import com.ixvoza.cloud.utils.CursorUtils;
import com.ixvoza.cloud.utils.ItemSelection;
import com.ixvoza.lib.sec.SecEnvironment;
import com.ixvoza.lib.sec.SecLib;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Centralized cache class to store user and config settings.
 */
public class SettingsStore {

    /**
     * Fallback table of 24 entries. getConnectionMatrix returns it when config.connections. is
     * missing or invalid, and a configured list is accepted only if it has exactly this many
     * entries.
     */
    private static final int[] defaultConnections = {5, 2, 2, 3, 4, 2, 2, 2, 2, 1, 1, 1, 7, 3, 3, 3, 3, 2, 1, 1, 1, 1, 0, 1};

    private final Context context;
    /**
     * Mirror of the preferences, keyed by the same strings. It holds the boxed Integer, Long,
     * Boolean or String last read or written, plus the parsed int[] kept under CONNECTION_MATRIX.
     * Getters cast whatever they find here, so each key must always be read with the type it was
     * stored as.
     */
    private final HashMap cache;

    public SettingsStore(final Context context) {
        this.context = context;
        this.cache = new HashMap();
        // getDir creates the private config directory if it is absent. The constructor only fixes
        // the two paths and loads nothing, so loadSettings has to be called before any config
        // value is available.
        final File configDir = context.getDir("config", Context.MODE_PRIVATE);
        this.defaultConfigPath = configDir + "/default.xml";
        this.overrideConfigPath = configDir + "/override.xml";
    }

    /**
     * Loads all config settings.
     */
    public void loadSettings() {
        // The version check comes first because it may call reset, which already reloads the
        // config files. loadConfigFiles then applies the config files on top of whatever state the
        // check left.
        checkPreferencesVersion();
        loadConfigFiles();
    }

    // PUBLIC METHODS

    public final void setBackupSettingsComplete(final boolean backupSettingsComplete) {
        setBooleanValue(context, "BACKUP_SETTINGS_COMPLETE", backupSettingsComplete);
    }

    public final boolean isBackupSettingsComplete() {
        return getBooleanValue(context, "BACKUP_SETTINGS_COMPLETE", false);
    }

    public final void setAllowBackupInRoaming(final boolean allowBackupInRoaming) {
        // The key lives in the config. namespace, so a config file that holds
        // allow_backup_in_roaming under config overwrites this choice whenever config files load.
        // The new value is also passed to SecLib straight away.
        setBooleanValue(context, "config.allow_backup_in_roaming.", allowBackupInRoaming);
        SecLib.setRoamingEnabled(allowBackupInRoaming);
    }

    public final boolean isAllowBackupInRoaming() {
        // With nothing stored, roaming backup counts as allowed.
        return getBooleanValue(context, "config.allow_backup_in_roaming.", true);
    }

    public final boolean isSeclibEnabled() {
        return getBooleanValue(context, "config.seclib_enabled.", true);
    }

    public final String getDefaultRepositoryName() {
        // Config-only value; the literal is returned until a config file supplies
        // default_repository_name.
        return getStringValue(context, "config.default_repository_name.", "V-Drive");
    }

    public final String getVideoTranscodeRecipe() {
        return getStringValue(context, "config.video_transcode_recipe.", "MPEG4w480f20h360AAC");
    }

    public final int getMaxVideoStreamingSizeKb() {
        // Zero is the value when config gives no limit.
        return getIntValue(context, "config.max_video_streaming_size_kb.", 0);
    }

    public final String getMusicTranscodeRecipe() {
        return getStringValue(context, "config.music_transcode_recipe.", "MP3");
    }

    public final boolean isShowMusic() {
        return getBooleanValue(context, "config.show_music.", true);
    }


    public final int getChoiceModeBackupId() {
        // Zero is returned until setChoiceModeBackupId stores a value.
        return getIntValue(context, "CHOICE_MODE_BACKUP_ID", 0);
    }

    public final void setChoiceModeBackupId(final int choiceModeBackupId) {
        setIntValue(context, "CHOICE_MODE_BACKUP_ID", choiceModeBackupId);
    }

    public final void setAutobackupImageEnabled(final boolean autobackupImageEnabled) {
        setBooleanValue(context, "AUTOBACKUP_IMAGE_ENABLED", autobackupImageEnabled);
    }

    public final boolean isAutobackupImageEnabled() {
        return getBooleanValue(context, "AUTOBACKUP_IMAGE_ENABLED", true);
    }

    public final void setAutobackupVideoEnabled(final boolean autobackupVideoEnabled) {
        setBooleanValue(context, "AUTOBACKUP_VIDEO_ENABLED", autobackupVideoEnabled);
    }

    public final boolean isAutobackupVideoEnabled() {
        return getBooleanValue(context, "AUTOBACKUP_VIDEO_ENABLED", true);
    }

    public final void setAutobackupMusicEnabled(final boolean autobackupMusicEnabled) {
        setBooleanValue(context, "AUTOBACKUP_MUSIC_ENABLED", autobackupMusicEnabled);
    }

    public final boolean isAutobackupMusicEnabled() {
        return getBooleanValue(context, "AUTOBACKUP_MUSIC_ENABLED", true);
    }

    public final void setAutobackupOtherFileEnabled(final boolean autobackupOtherFileEnabled) {
        // When music is hidden, music files are classified as other files (see
        // getMediaTypeConfig), so the music flag is kept in step with this one before this flag
        // itself is written.
        if (!isShowMusic()) {
            setAutobackupMusicEnabled(autobackupOtherFileEnabled);
        }
        setBooleanValue(context, "AUTOBACKUP_OTHER_FILE_ENABLED", autobackupOtherFileEnabled);
    }

    public final boolean isAutobackupOtherFileEnabled() {
        return getBooleanValue(context, "AUTOBACKUP_OTHER_FILE_ENABLED", true);
    }

    public final void setComparisonDone(final boolean comparisonDone) {
        setBooleanValue(context, "COMPARISON_DONE", comparisonDone);
    }

    public final boolean isComparisonDone() {
        return getBooleanValue(context, "COMPARISON_DONE", false);
    }

    public final void setIndexingDone(final boolean indexingDone) {
        setBooleanValue(context, "INDEXING_DONE", indexingDone);
    }

    public final boolean isIndexingDone() {
        return getBooleanValue(context, "INDEXING_DONE", false);
    }

    public final void setDeviceFolderDone(final boolean deviceFolderDone) {
        setBooleanValue(context, "DEVICE_FOLDER_DONE", deviceFolderDone);
    }

    public final boolean isDeviceFolderDone() {
        return getBooleanValue(context, "DEVICE_FOLDER_DONE", false);
    }

    /**
     * Returns smartphone ID.
     *
     * @return unique ID.
     */
    public final String getDeviceId() {
        // An empty stored string counts as missing, just like null.
        String deviceId = getStringValue(context, "DEVICE_ID", null);
        if (TextUtils.isEmpty(deviceId)) {
            // The identifier is generated once from DeviceIdentity and persisted, so later calls
            // return the stored value without asking DeviceIdentity again.
            deviceId = DeviceIdentity.getIdentifier(context);
            setStringValue(context, "DEVICE_ID", deviceId);
        }
        return deviceId;
    }

    public final long getUsageTotalAmountSpace() {
        // The default 5368709120 is 5 × 1024 × 1024 × 1024 bytes (5 GiB). It applies until
        // setUsageTotalAmountSpace stores a figure.
        return getLongValue(context, "KEY_USAGE_TOTAL_AMOUNT_SPACE", 5368709120L);
    }

    public final void setUsageTotalAmountSpace(final long usageTotalAmountSpace) {
        setLongValue(context, "KEY_USAGE_TOTAL_AMOUNT_SPACE", usageTotalAmountSpace);
    }

    public final long getUsageUsedSpace() {
        return getLongValue(context, "KEY_USAGE_USED_SPACE", 0L);
    }

    public final void setUsageUsedSpace(final long usageUsedSpace) {
        setLongValue(context, "KEY_USAGE_USED_SPACE", usageUsedSpace);
    }

    public final long getKeyIgnoreUsageSpaceLimit() {
        // Config-only threshold with a default of 4096; nothing in this class writes it.
        return getLongValue(context, "config.key_ignore_usage_space_limit.", 4096L);
    }

    public final int getMinBatteryPctForUpload() {
        return getIntValue(context, "config.min_battery_pct_for_upload.", 25);
    }

    public final int getUploadJobPollingDelaySeconds() {
        return getIntValue(context, "config.upload_job_polling_delay_seconds.", 15);
    }

    public final long getUploadWarningThresholdBytes() {
        // 10 × 1024 × 1024 = 10485760. It is computed as an int and widened to long for the
        // default.
        return getLongValue(context, "config.upload_warning_threshold_bytes.", 10 * 1024 * 1024);
    }

    public final int getMaxUploadBlockSize() {
        // The max and initial sizes default to 131072 bytes and the min to 4096. All three are
        // read independently, so keeping min ≤ initial ≤ max is left to the config.
        return getIntValue(context, "config.max_upload_block_size.", 128 * 1024);
    }

    public final int getMinUploadBlockSize() {
        return getIntValue(context, "config.min_upload_block_size.", 4 * 1024);
    }

    public final int getInitialUploadBlockSize() {
        return getIntValue(context, "config.initial_upload_block_size.", 128 * 1024);
    }

    public final int getLastUploadBlockSize() {
        // Zero means no block size has been recorded yet.
        return getIntValue(context, "LAST_UPLOAD_BLOCK_SIZE", 0);
    }

    public final void setLastUploadBlockSize(final int lastUploadBlockSize) {
        setIntValue(context, "LAST_UPLOAD_BLOCK_SIZE", lastUploadBlockSize);
    }

    public final void setSyncRevision(final long syncRevision) {
        setLongValue(context, "SYNC_REVISION", syncRevision);
    }

    public final long getSyncRevision() {
        // Sync and playlist revisions all start at 0 until a setter stores one.
        return getLongValue(context, "SYNC_REVISION", 0);
    }

    public final long getPlaylistRevision() {
        return getLongValue(context, "PLAYLIST_REVISION", 0);
    }

    public final void setPlaylistRevision(final long revision) {
        setLongValue(context, "PLAYLIST_REVISION", revision);
    }

    public final long getPlaylistElementsRevision() {
        return getLongValue(context, "PLAYLIST_ELEMENTS_REVISION", 0);
    }

    public final void setPlaylistElementsRevision(final long revision) {
        setLongValue(context, "PLAYLIST_ELEMENTS_REVISION", revision);
    }

    public final boolean isBackupAllowedRun() {
        return getBooleanValue(context, "BACKUP_ALLOWED_RUN", false);
    }

    public final void setBackupAllowedRun(final boolean backupAllowedRun) {
        setBooleanValue(context, "BACKUP_ALLOWED_RUN", backupAllowedRun);
    }

    public final boolean isListModeSelected() {
        return getBooleanValue(context, "LIST_MODE_SELECTED", false);
    }

    public final void setListModeSelected(final boolean listModeSelected) {
        setBooleanValue(context, "LIST_MODE_SELECTED", listModeSelected);
    }

    public final void setShowAutomaticUploadSetup(final boolean showSetup) {
        setBooleanValue(context, "SHOW_AUTOMATIC_UPLOAD_SETUP", showSetup);
    }

    public final boolean isShowAutomaticUploadSetup() {
        return getBooleanValue(context, "SHOW_AUTOMATIC_UPLOAD_SETUP", true);
    }
    
    public final void setRegistrationState(final LoginState loginState) {
        // The state is saved as the enum ordinal, so reordering or inserting LoginState constants
        // changes the meaning of values already on disk.
        setIntValue(context, "REGISTRATION_STATE", loginState.ordinal());
    }

    public final LoginState getRegistrationState() {
        final int initialValue = LoginState.FIRST_TIME.ordinal();
        final int savedValue = getIntValue(context, "REGISTRATION_STATE", initialValue);
        // An ordinal that is negative or at least the number of constants falls back to FIRST_TIME
        // instead of indexing out of range. For example, a stored -1 yields FIRST_TIME.
        return LoginState.values()[savedValue >= LoginState.values().length || savedValue < 0 ? initialValue : savedValue];
    }

    public void setIntroUsingOperatorNetwork(final boolean introUsingOperatorNetwork) {
        setBooleanValue(context, "INTRO_USING_OPERATOR_NETWORK", introUsingOperatorNetwork);
    }

    public boolean isIntroUsingOperatorNetwork() {
        return getBooleanValue(context, "INTRO_USING_OPERATOR_NETWORK", false);
    }

    public void setImsi(final String imsi) {
        setStringValue(context, "IMSI", imsi);
    }

    public final String getImsi() {
        return getStringValue(context, "IMSI", null);
    }

    public void setMccMnc(final String mccMnc) {
        setStringValue(context, "MCC_MNC", mccMnc);
    }

    public final String getMccMnc() {
        return getStringValue(context, "MCC_MNC", null);
    }

    public void setSimMccMnc(final String simMccMnc) {
        setStringValue(context, "SIM_MCC_MNC", simMccMnc);
    }

    public final String getSimMccMnc() {
        return getStringValue(context, "SIM_MCC_MNC", null);
    }

    public void setSimSerial(final String simSerial) {
        setStringValue(context, "SIM_SERIAL", simSerial);
    }

    public final String getSimSerial() {
        return getStringValue(context, "SIM_SERIAL", null);
    }

    public final void setMsisdn(final String msisdn) {
        setStringValue(context, "MSISDN", msisdn);
    }

    public final String getMsisdn() {
        return getStringValue(context, "MSISDN", null);
    }

    public final void setMsisdnAlt(final String msisdn) {
        setStringValue(context, "MSISDN_ALT", msisdn);
    }

    public final String getMsisdnAlt() {
        return getStringValue(context, "MSISDN_ALT", null);
    }

    public final void setInputMsisdn(final String msisdn) {
        setStringValue(context, "INPUT_MSISDN", msisdn);
    }

    public final String getInputMsisdn() {
        return getStringValue(context, "INPUT_MSISDN", null);
    }

    public void setUserId(final String userId) {
        setStringValue(context, "USER_ID", userId);
    }

    public final String getUserId() {
        return getStringValue(context, "USER_ID", null);
    }

    public void setAccessToken(final String accessToken) {
        setStringValue(context, "ACCESS_TOKEN", accessToken);
    }

    public final String getAccessToken() {
        return getStringValue(context, "ACCESS_TOKEN", null);
    }

    public void setAccessTokenExpiry(final long accessTokenExpiry) {
        setLongValue(context, "ACCESS_TOKEN_EXPIRY", accessTokenExpiry);
    }

    public final long getAccessTokenExpiry() {
        // -1 means no expiry has been stored.
        return getLongValue(context, "ACCESS_TOKEN_EXPIRY", -1);
    }

    public void setRefreshToken(final String refreshToken) {
        setStringValue(context, "REFRESH_TOKEN", refreshToken);
    }

    public final String getRefreshToken() {
        return getStringValue(context, "REFRESH_TOKEN", null);
    }

    public final void setPin(String pin) {
        setStringValue(context, "PIN", pin);
    }

    public final void setSsoToken(String ssoToken) {
        setStringValue(context, "SSO_TOKEN", ssoToken);
    }

    public final String getSsoToken() {
        return getStringValue(context, "SSO_TOKEN", null);
    }

    public final void setEmail(final String email) {
        setStringValue(context, "EMAIL", email);
    }

    public final String getEmail() {
        return getStringValue(context, "EMAIL", null);
    }

    public String getApplicationId() {
        // Unlike getDeviceId, only null triggers generation here; a stored empty string is
        // returned as it is.
        String applicationId = getStringValue(context, "APPLICATION_ID", null);
        if (applicationId == null) {
            // The value is a fixed prefix followed by the DeviceIdentity identifier, persisted on
            // the first call so it stays stable afterwards.
            applicationId = "VFCloud." + DeviceIdentity.getIdentifier(context);

            setStringValue(context, "APPLICATION_ID", applicationId);
        }
        return applicationId;
    }

    public String getBridatoMsidn3gUrl() {
        // These endpoint getters have no built-in address: they return null until a config file
        // supplies the matching key.
        return getStringValue(context, "config.bridato_msidn_3g_url.", null);
    }

    public String getBridatoMsidnWifiUrl() {
        return getStringValue(context, "config.bridato_msidn_wifi_url.", null);
    }

    public String getBridatoProvisionUrl() {
        return getStringValue(context, "config.bridato_provision_url.", null);
    }

    public String getBridatoTokenUrl() {
        return getStringValue(context, "config.bridato_token_url.", null);
    }

    public String getBridatoVerifyUrl() {
        return getStringValue(context, "config.bridato_verify_url.", null);
    }

    public String getBridatoSetEmailUrl() {
        return getStringValue(context, "config.bridato_set_email_url.", null);
    }

    public String getBridatoContentUrl() {
        return getStringValue(context, "config.bridato_content_url.", null);
    }

    public String getBridatoExtendedContentUrl() {
        return getStringValue(context, "config.bridato_extended_content_url.", null);
    }

    public String getBridatoMediaStreamingUrl() {
        return getStringValue(context, "config.bridato_media_streaming_url.", null);
    }

    public String getBridatoTariffUrl() {
        return getStringValue(context, "config.bridato_tariff_url.", null);
    }

    public String getServicePath() {
        // Unlike the URL getters, this one and the expiry date return an empty string rather than
        // null when absent.
        return getStringValue(context, "config.bridato_tariff_path.", "");
    }

    public String getExpiryDate() {
        return getStringValue(context, "config.subscription_expiry_date.", "");
    }

    public String getConfigBaseUrl() {
        return getStringValue(context, "config.config_base_url.", null);
    }

    public String getGlobalUrl() {
        return getStringValue(context, "config.global.url.", null);
    }

    public int getGlobalVersion() {
        // A missing configured version reads as 0.
        return getIntValue(context, "config.global.version.", 0);
    }

    public int getCurrentGlobalVersion() {
        // The default -1 differs from getGlobalVersion's default of 0, so the two never compare
        // equal when neither is stored. resetCurrentGlobalVersion puts the value back to -1.
        return getIntValue(context, "config.current_global_version.", -1);
    }

    public void resetCurrentGlobalVersion() {
        setIntValue(context, "config.current_global_version.", -1);
    }

    public String getLocalUrl() {
        return getStringValue(context, "config.local.url.", null);
    }

    public int getLocalVersion() {
        return getIntValue(context, "config.local.version.", 0);
    }

    public int getCurrentLocalVersion() {
        // Same pairing as the global versions: -1 here against a default of 0 for the configured
        // local version.
        return getIntValue(context, "config.current_local_version.", -1);
    }

    public void resetCurrentLocalVersion() {
        setIntValue(context, "config.current_local_version.", -1);
    }

    public String getVodafoneLogin3gUrl() {
        // The login, registration and reset-password getters come in mobile-network and Wi-Fi
        // variants, and each returns null when config lacks the key.
        return getStringValue(context, "config.vodafone_login_3g_url.", null);
    }

    public String getVodafoneLoginWifiUrl() {
        return getStringValue(context, "config.vodafone_login_wifi_url.", null);
    }

    public String getVodafoneRegistration3gUrl() {
        return getStringValue(context, "config.vodafone_registration_3g_url.", null);
    }

    public String getVodafoneRegistrationWifiUrl() {
        return getStringValue(context, "config.vodafone_registration_wifi_url.", null);
    }

    public String getVodafoneOpcoRegistration3gUrl() {
        return getStringValue(context, "config.vodafone_opco_registration_3g_url.", null);
    }

    public String getVodafoneOpcoRegistrationWifiUrl() {
        return getStringValue(context, "config.vodafone_opco_registration_wifi_url.", null);
    }

    public String getVodafoneResetPassword3gUrl() {
        return getStringValue(context, "config.vodafone_reset_password_3g_url.", null);
    }

    public String getVodafoneResetPasswordWifiUrl() {
        return getStringValue(context, "config.vodafone_reset_password_wifi_url.", null);
    }

    public String getVodafoneBasicAuth() {
        return getStringValue(context, "config.vodafone_basic_auth.", null);
    }

    public String getUpdateMandatoryUrl() {
        return getStringValue(context, "config.update.mandatory.url.", null);
    }

    public String getUpdateMandatoryMessage() {
        return getStringValue(context, "config.update.mandatory.message.", null);
    }

    public int getUpdateMandatoryVersion() {
        // -1 means no mandatory update is configured; the optional update version uses the same
        // convention.
        return getIntValue(context, "config.update.mandatory.version.", -1);
    }

    public String getUpdateOptionalUrl() {
        return getStringValue(context, "config.update.optional.url.", null);
    }

    public String getUpdateOptionalMessage() {
        return getStringValue(context, "config.update.optional.message.", null);
    }

    public int getUpdateOptionalVersion() {
        return getIntValue(context, "config.update.optional.version.", -1);
    }

    public void setOptionalUpdateShown(final boolean optionalUpdateShown) {
        setBooleanValue(context, "OPTIONAL_UPDATE_SHOWN", optionalUpdateShown);
    }

    public boolean isDeprovisionAllowed() {
        // Config-only flag; deprovisioning counts as not allowed unless a config file sets it.
        return getBooleanValue(context, "config.deprovision_allowed.", false);
    }

    public boolean isOptionalUpdateShown() {
        return getBooleanValue(context, "OPTIONAL_UPDATE_SHOWN", false);
    }

    public boolean isEndOfLife() {
        return getBooleanValue(context, "config.end_of_life.", false);
    }

    public String getDownloadFolder() {
        // The default folder name applies when config gives no download_folder.
        return getStringValue(context, "config.download_folder.", "/CloudDownloads");
    }

    /**
     * Returns an object containing info on file system filters.
     * The ignore expression, the separator, the paths and all four suffix lists
     * must be present in the settings; otherwise null is returned.
     * Paths and suffix lists are split by the configured separator.
     *
     * @return filter object.
     */
    public ItemSelection getMediaTypeConfig() {
        ItemSelection ret = null;
        final String ignore_reg_exp = getStringValue(context, "config.filesystem_media_types.ignore_reg_exp.", null);
        final String separator = getStringValue(context, "config.filesystem_media_types.separator.", null);
        final String paths = getStringValue(context, "config.filesystem_media_types.paths.", null);
        final String photo_suffix = getStringValue(context, "config.filesystem_media_types.photo_suffix.", null);
        final String music_suffix = getStringValue(context, "config.filesystem_media_types.music_suffix.", null);
        final String video_suffix = getStringValue(context, "config.filesystem_media_types.video_suffix.", null);
        final String other_suffix = getStringValue(context, "config.filesystem_media_types.other_suffix.", null);


        if (ignore_reg_exp != null &&
                separator != null &&
                paths != null &&
                photo_suffix != null &&
                music_suffix != null &&
                video_suffix != null &&
                other_suffix != null) {

            ret = new ItemSelection();
            ret.title = ignore_reg_exp;
            // String.split treats the separator as a regular expression, so characters such as |
            // or . must be escaped in config, and trailing empty entries are dropped. For example,
            // separator "," and paths "/DCIM,/Pictures" give ["/DCIM", "/Pictures"].
            ret.array = paths.split(separator);
            // Each suffix list becomes a HashSet, so duplicate suffixes collapse into one entry.
            ret.firstSet = new HashSet<>(Arrays.asList(photo_suffix.split(separator)));
            ret.secondSet = new HashSet<>(Arrays.asList(music_suffix.split(separator)));
            ret.thirdSet = new HashSet<>(Arrays.asList(video_suffix.split(separator)));
            ret.fourthSet = new HashSet<>(Arrays.asList(other_suffix.split(separator)));

            // With music hidden, every music suffix moves into the other-files set and the music
            // set is emptied, so music files are classified as other files. This matches
            // setAutobackupOtherFileEnabled.
            if (!isShowMusic()) {
                ret.fourthSet.addAll(ret.secondSet);
                ret.secondSet.clear();
            }
        }

        return ret;
    }

    public int getFileSystemDailyScanStartTime() {
        return getIntValue(context, "config.file_system_daily_scan_start_time.", 0);
    }

    public int getFileSystemDailyScanRandomDelay() {
        // The default is 5 × 60 = 300; the unit is left to the callers.
        return getIntValue(context, "config.file_system_daily_scan_random_delay.", 5 * 60);
    }

    public int getUsedStorageThresholdLower() {
        // The defaults are 75 for the lower threshold and 95 for the upper one.
        return getIntValue(context, "config.used_storage_threshold_lower.", 75);
    }

    public int getUsedStorageThresholdUpper() {
        return getIntValue(context, "config.used_storage_threshold_upper.", 95);
    }

    public boolean isBridatoSandbox() {
        return getBooleanValue(context, "config.bridato_sandbox.", false);
    }

    public long getRefreshTokenExpiryOffset() {
        // Zero offset unless config gives one.
        return getLongValue(context, "config.refresh_token_expiry_offset.", 0L);
    }

    public boolean isOpcoWantsSignupImplicit() {
        return getBooleanValue(context, "config.opco_wants_signup_implicit.", false);
    }

    public boolean isOpcoWantsSignupMsisdn() {
        // The signup and login screen flags below are config-only, and each default stands until a
        // config file supplies the key.
        return getBooleanValue(context, "config.opco_wants_signup_msisdn.", true);
    }

    public boolean isOpcoWantsSignupTermsAndConditionsLink() {
        return getBooleanValue(context, "config.opco_wants_signup_terms_and_conditions_link.", true);
    }

    public boolean isOpcoWantsSignupTermsAndConditionsCheckbox() {
        return getBooleanValue(context, "config.opco_wants_signup_terms_and_conditions_checkbox.", false);
    }

    public boolean isOpcoWantsSignupPasswordCheckbox() {
        return getBooleanValue(context, "config.opco_wants_signup_password_checkbox.", false);
    }

    public boolean isOpcoWantsSignupEmailInput() {
        return getBooleanValue(context, "config.opco_wants_signup_email_input.", true);
    }

    public boolean isOpcoWantsSignupLoginLink() {
        return getBooleanValue(context, "config.opco_wants_signup_login_link.", true);
    }

    public boolean isOpcoWantsLoginImplicit() {
        return getBooleanValue(context, "config.opco_wants_login_implicit.", false);
    }

    public boolean isOpcoWantsLoginMsisdn() {
        return getBooleanValue(context, "config.opco_wants_login_msisdn.", true);
    }

    public boolean isOpcoWantsLoginPasswordCheckbox() {
        return getBooleanValue(context, "config.opco_wants_login_password_checkbox.", true);
    }

    public boolean isOpcoWantsLoginForgotPasswordLink() {
        return getBooleanValue(context, "config.opco_wants_login_forgot_password_link.", true);
    }

    public boolean isOpcoWantsLoginChangeAccountLink() {
        return getBooleanValue(context, "config.opco_wants_login_change_account_link.", true);
    }

    public boolean isOpcoWantsLoginTermsAndConditionsLink() {
        return getBooleanValue(context, "config.opco_wants_login_terms_and_conditions_link.", true);
    }

    public boolean isOpcoWantsLoginTermsAndConditionsCheckbox() {
        return getBooleanValue(context, "config.opco_wants_login_terms_and_conditions_checkbox.", false);
    }

    public boolean isOpcoWantsLoginSignupLink() {
        return getBooleanValue(context, "config.opco_wants_login_signup_link.", true);
    }

    public boolean isOpcoWantsAlphaPin() {
        return getBooleanValue(context, "config.opco_wants_alpha_pin.", false);
    }

    public boolean isOpcoIsGroup() {
        return getBooleanValue(context, "config.opco_is_group.", true);
    }

    public boolean isOpcoIsFederated() {
        return getBooleanValue(context, "config.opco_is_federated.", false);
    }

    public int getOpcoWantsMsisdnMinLength() {
        // The MSISDN length bounds default to 6 and 15.
        return getIntValue(context, "config.opco_wants_msisdn_min_length.", 6);
    }

    public int getOpcoWantsMsisdnMaxLength() {
        return getIntValue(context, "config.opco_wants_msisdn_max_length.", 15);
    }

    public String getOpcoWantsMsisdnValidationRegExp() {
        // The default is a format template with the positional placeholders %1$s and %2$s inside
        // the quantifier, so it only becomes a usable pattern after String.format fills them. With
        // 6 and 15 it would read \d{6,15}.
        return getStringValue(context, "config.opco_wants_msisdn_validation_reg_exp.", "\\d{%1$s,%2$s}");
    }

    public String getOpcoWantsEmailValidationRegExp() {
        return getStringValue(context, "config.opco_wants_email_validation_reg_exp.", "^[a-zA-Z0-9\\.\\_\\%\\+\\-]+@[a-zA-Z0-9\\.\\-]+\\.[a-zA-Z]{2,6}$");
    }

    public String getOpcoWantsPasswordValidationRegExp() {
        // The default demands at least 8 characters plus either a lowercase letter, an uppercase
        // letter and a digit or listed symbol, or else both a digit and a listed symbol.
        return getStringValue(context, "config.opco_wants_password_validation_reg_exp.", "((?=.*[a-z])(?=.*[A-Z])(?=.*[0-9\\!\\#\\$\\%\\&\\+\\-\\?])|((?=.*[0-9])(?=.*[\\!\\#\\$\\%\\&\\+\\-\\?]))).{8,}");
    }

    public boolean isEnableSharingPhotos() {
        return getBooleanValue(context, "config.enable_sharing_photos.", true);
    }

    public boolean isEnableSharingVideos() {
        return getBooleanValue(context, "config.enable_sharing_videos.", true);
    }

    public boolean isEnableSharingMusic() {
        return getBooleanValue(context, "config.enable_sharing_music.", false);
    }

    public boolean isEnableSharingFiles() {
        return getBooleanValue(context, "config.enable_sharing_files.", true);
    }

    public boolean isCheckboxRemindMeLater() {
        return getBooleanValue(context, "CHECKBOX_REMIND_ME_LATER", true);
    }

    public boolean isTariffImplicitUpgrade() {
        return getBooleanValue(context, "config.tariff_implicit_upgrade.", false);
    }

    public boolean isTariffShowDowngrade() {
        return getBooleanValue(context, "config.tariff_show_downgrade.", false);
    }

    public boolean isTariffAllowChange() {
        return getBooleanValue(context, "config.tariff_allow_change.", true);
    }

    public long getTariffLastChangedTimestamp() {
        // This key sits in the config. namespace but is also written by the setter below, so a
        // config file carrying it overwrites the stored timestamp on the next load.
        return getLongValue(context, "config.tariff_last_changed_timestamp.", 0L);
    }

    public void setTariffLastChangedTimestamp(long lastChangedTimestamp) {
        setLongValue(context, "config.tariff_last_changed_timestamp.", lastChangedTimestamp);
    }

    public String getTariffConfirmationVatMessage() {
        return getStringValue(context, "config.tariff_confirmation_extra.vat_message.", "");
    }

    public int getTariffConfirmationVatArgumentCount() {
        return getIntValue(context, "config.tariff_confirmation_extra.vat_argument_count.", 0);
    }

    public long getTariffConfirmationVatArgument(int argumentNumber) {
        // For argumentNumber 2 the key becomes config.tariff_confirmation_extra.vat_argument_2.,
        // the path produced by an element vat_argument_2 inside tariff_confirmation_extra inside
        // config. The method returns -1 when absent. The XML text needs the L suffix so that
        // storeParsedValue stores it as a long, because getLongValue casts to Long.
        StringBuffer buf = new StringBuffer("config.tariff_confirmation_extra.vat_argument_");
        buf.append(argumentNumber);
        buf.append(".");
        return getLongValue(context, buf.toString(), -1L);
    }

    public String getVodafoneCloudTermsAndConditionsLink() {
        return getStringValue(context, "config.vodafone_cloud_terms_and_conditions_link.", "");
    }

    public String getVodafoneCloudFaqUrl() {
        return getStringValue(context, "config.vodafone_cloud_faq_url.", "");
    }

    public String getVodafoneCloudPasswordRecoveryUrl() {
        return getStringValue(context, "config.vodafone_cloud_password_recovery_url.", null);
    }

    public String getVodafoneCloudWebClientUrl() {
        return getStringValue(context, "config.vodafone_cloud_web_client_url.", "");
    }

    public String getDiskCachePath() {
        final File externalCache = context.getExternalCacheDir();
        // Returns null whenever the external cache directory is unavailable, even if a path is
        // configured. Otherwise it returns the configured path, or the directory's absolute path
        // as the default. That default is cached on first use.
        return externalCache != null ? getStringValue(context, "config.disk_cache_path.", externalCache.getAbsolutePath()) : null;
    }

    public long getRefetchDelayMillis() {
        return getLongValue(context, "config.refetch_delay_millis.", 2 * 60 * 1000L);
    }

    public int[] getConnectionMatrix() {
        // A parsed matrix is kept in the shared map under CONNECTION_MATRIX and returned from
        // there until reset clears the map.
        int[] ret = (int[]) cache.get("CONNECTION_MATRIX");
        if (ret == null) {
            final String value = getStringValue(context, "config.connections.", null);
            if (value != null) {
                try {
                    // A list of exactly 24 comma-separated integers is parsed and cached. With 23
                    // or 25 entries, or with a token that Integer.parseInt rejects (including one
                    // with a space such as " 2"), the method falls back to the defaults.
                    final String[] in = value.split(",");
                    if (in.length == defaultConnections.length) {
                        ret = new int[defaultConnections.length];
                        for (int i = 0; i < defaultConnections.length; i++) {
                            ret[i] = Integer.parseInt(in[i]);
                        }
                        cache.put("CONNECTION_MATRIX", ret);
                        return ret;
                    }
                } catch (Exception ex) {
                    // do nothing
                }
            }
            // The fallback is not cached, so an invalid config string is split and parsed again on
            // every call.
            ret = defaultConnections;
        }
        return ret;
    }

    public int getLogLevel() {
        return getIntValue(context, "config.log_level.", 0);
    }

    public int getDiskCacheSizeLimit() {
        // The defaults are a size limit of 1000 and a pattern matching every path.
        return getIntValue(context, "config.disk_cache_size_limit.", 1000);
    }

    public String getDiskCacheRegExp() {
        return getStringValue(context, "config.disk_cache_reg_exp.", ".*");
    }

    public String getInternalRegExp() {
        // The default matches entries under shared_prefs, databases and files directories, while
        // negative lookaheads exclude the preference file CACHE.xml and the named seclib and
        // database files from each group.
        return getStringValue(context, "config.internal_reg_exp.", ".*/shared_prefs/(?!CACHE\\.xml|seclib_lifecycle\\.xml|seclib_configuration\\.xml).*|.*/databases/(?!cloud\\.db|seclib_events\\.db).*|.*/files/(?!seclib_mobile\\.me|seclib_wifi\\.me|seclib_roaming\\.me).*");
    }

    public String getExternalRegExp() {
        return getStringValue(context, "config.external_reg_exp.", ".*/files/.*");
    }

    public int getCleanupProgress() {
        return getIntValue(context, "config.cleanup_progress.", 0);
    }

    public void setCleanupProgress(int progress) {
        setIntValue(context, "config.cleanup_progress.", progress);
    }

    public String getForcedLocaleLanguage() {
        return getStringValue(context, "config.forced_locale_language.", null);
    }

    public String getForcedLocaleCountry() {
        return getStringValue(context, "config.forced_locale_country.", null);
    }

    public final SecEnvironment getSeclibEnvironment() {
        // The raw configured name, or null when none is configured, is handed to
        // SecEnvironment.fromName.
        return SecEnvironment.fromName(getStringValue(context, "config.seclib_environment.", null));
    }

    public final void reset() {
        // The bundle must be built before editor.clear() commits; otherwise the version name and
        // dialog flag would read back as their defaults.
        cache.clear();
        final Bundle savedState = buildStateBundle();
        final SharedPreferences.Editor editor = context.getSharedPreferences("CACHE", Context.MODE_PRIVATE).edit();
        editor.clear();
        boolean deleted = editor.commit();
        if (!deleted) {
            // A failed commit is reported by throwing NullPointerException, as every write helper
            // in this class does.
            throw new NullPointerException("MainApplication.reset() Failed to reset prefs.");
        }
        // Marking the wiped file as version 1 lets the next checkPreferencesVersion treat it as
        // current. Config is then reloaded, and the two preserved values are written back last.
        setPreferencesFileVersion(1);
        loadConfigFiles();
        restoreStateBundle(savedState);
    }

    private Bundle buildStateBundle() {
        final Bundle ret = new Bundle();
        ret.putString("VERSION_NAME", getVersionName());
        ret.putBoolean("DECOMMISSION_DIALOG_SHOWN", isDecommissionDialogShown());
        return ret;
    }

    private void restoreStateBundle(final Bundle bundle) {
        // getVersionName defaults to "0.0.0", so after a reset with no stored name, the
        // VERSION_NAME key holds "0.0.0".
        setVersionName(bundle.getString("VERSION_NAME"));
        setDecommissionDialogShown(bundle.getBoolean("DECOMMISSION_DIALOG_SHOWN"));
    }

    public void loadConfigFiles() {
        // The load order sets precedence: the bundled asset first, then default.xml, then
        // override.xml, each overwriting keys set before it. A name without / is opened from the
        // assets (see loadConfigFile). Parse errors from these files are not reported back.
        loadConfigFile("cloud_2_0.xml");
        if (new File(defaultConfigPath).exists()) {
            loadConfigFile(defaultConfigPath);
        }
        loadOverrideFile();
    }

    public Throwable parseConfigString(final String config) {
        final StringReader reader = new StringReader(config);
        // Values stored before a parse error stay in place, and the exception, or null on success,
        // is what the method returns.
        final Throwable ret = parseConfigXml(reader);
        CursorUtils.closeQuietly(reader);
        // override.xml is reapplied after the supplied text so that its values still win over it.
        loadOverrideFile();
        return ret;
    }

    // In a private folder of the app, where no other app can write them and that the cleanup of
    // CacheSizeLimiter leaves alone.
    private final String defaultConfigPath;
    private final String overrideConfigPath;

    /**
     * The override file is optional; when it is absent, nothing changes.
     */
    private void loadOverrideFile() {
        if (new File(overrideConfigPath).exists()) {
            loadConfigFile(overrideConfigPath);
        }
    }

    private void loadConfigFile(final String fileName) {
        final AssetManager assetManager = context.getAssets();
        InputStream is = null;
        InputStreamReader reader = null;
        try {
            // A name containing / is treated as a filesystem path (the private config files);
            // anything else is opened as an asset name.
            if (fileName.contains("/")) {
                reader = new FileReader(fileName);
            } else {
                is = assetManager.open(fileName);
                reader = new InputStreamReader(is);
            }
            AppLogger.verbose("Reading " + fileName);
            // The returned Throwable is ignored here, so XML errors in these files go unlogged;
            // only an IOException while opening is logged.
            parseConfigXml(reader);
        } catch (IOException ex) {
            AppLogger.error("Failed reading defaults from " + fileName + ", ", ex);
        } finally {
            CursorUtils.closeQuietly(reader);
            CursorUtils.closeQuietly(is);
        }
    }

    @SuppressLint("DefaultLocale")
    private Throwable parseConfigXml(final Reader reader) {
        Throwable ret = null;
        try {
            final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            final XmlPullParser parser = factory.newPullParser();
            parser.setInput(reader);
            int eventType = parser.getEventType();
            // nodePath holds the lowercased element names, each followed by a dot. After
            // <config><log_level> it reads "config.log_level.", exactly the key getLogLevel reads.
            final StringBuilder nodePath = new StringBuilder();
            String currentName;
            while (XmlPullParser.END_DOCUMENT != eventType) {
                if (XmlPullParser.START_TAG == eventType) {
                    currentName = parser.getName();
                    nodePath.append(currentName.toLowerCase());
                    nodePath.append(".");
                    final String deleteAttribute = parser.getAttributeValue(null, "delete");
                    // delete="true" (matched case-insensitively by Boolean.valueOf) removes the
                    // key for the element's own path from both the map and the file. Any text
                    // inside that element is still stored afterwards.
                    if (deleteAttribute != null && Boolean.valueOf(deleteAttribute)) {
                        final String key = nodePath.toString();
                        removeValue(context, key);
                        AppLogger.debug("Deleted from cache: " + key);
                    }
                } else if (XmlPullParser.END_TAG == eventType) {
                    currentName = parser.getName();
                    // Trims the closing element's name and its dot from the end. This relies on
                    // the end tag matching the start tag, which the parser enforces for
                    // well-formed input.
                    nodePath.delete(nodePath.length() - currentName.length() - 1, nodePath.length());
                } else if (XmlPullParser.TEXT == eventType) {
                    final String key = nodePath.toString();
                    // Text is trimmed so that whitespace between elements is skipped. Any
                    // remaining text is stored under the current path, whatever its nesting.
                    final String value = parser.getText().trim();
                    if (value.length() > 0) {
                        storeParsedValue(context, key, value);
                    }
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException | IOException ex) {
            // The exception is returned rather than thrown, and keys written before the failure
            // remain.
            ret = ex;
        }
        return ret;
    }

    private void checkPreferencesVersion() {
        // Version 1 is current. A version above 1 means a newer format and triggers a full reset.
        // Version 0, also the value when the key is absent as on a fresh install, triggers
        // migration, and a migration failure falls back to reset.
        if (getPreferencesFileVersion() == 1) {
            AppLogger.verbose("Preferences file up to date.");
        } else if (getPreferencesFileVersion() > 1) {
            AppLogger.error("Preferences file downgrading is not supported.", null);
            // reset writes version 1, so the next check passes instead of resetting again.
            reset();
        } else {
            try {
                AppLogger.verbose("Starting preferences file update...");
                upgradePreferencesFromV0();
                AppLogger.verbose("Preferences file update done.");
            } catch (Throwable t) {
                AppLogger.error("Something went wrong updating the preferences file.", new Exception(t));
                AppLogger.verbose("Flushing settings.");
                reset();
                AppLogger.verbose("Settings flushed.");
            }
        }
    }

    private void upgradePreferencesFromV0() {
        if (getPreferencesFileVersion() == 0) {
            AppLogger.verbose("Updating preferences file from version 0 to 1.");
            // All entries are read up front, then each String value is rewritten through
            // AesCipherUtil.encrypt in a single commit, so getStringValue's decrypt can read it.
            // Int, long and boolean entries are left untouched. On a fresh install the map is
            // empty, the commit writes nothing, and the version becomes 1.
            final Map prefs = context.getSharedPreferences("CACHE", Context.MODE_PRIVATE).getAll();
            final SharedPreferences.Editor editor = context.getSharedPreferences("CACHE", Context.MODE_PRIVATE).edit();
            for (Object o : prefs.entrySet()) {
                Map.Entry entry = (Map.Entry) o;
                Object value = entry.getValue();
                if (value != null && value.getClass() == String.class) {
                    editor.putString((String) entry.getKey(), AesCipherUtil.encrypt((String) entry.getValue()));
                }
            }
            final boolean updated = editor.commit();
            if (!updated) {
                throw new NullPointerException("Failed to update preferences.");
            }
            // The version is written only after the commit succeeds, so a migration that throws
            // leaves version 0 behind.
            setPreferencesFileVersion(1);
        }
    }


    private static final String KEY_PREFS_FILE_VERSION = "KEY_PREFS_FILE_VERSION";

    private final int getPreferencesFileVersion() {
        // An absent key reads as 0, the old format.
        return getIntValue(context, KEY_PREFS_FILE_VERSION, 0);

    }

    private final void setPreferencesFileVersion(final int version) {
        setIntValue(context, KEY_PREFS_FILE_VERSION, version);
    }

    /**
     * Key-value methods for editing and retrieving preferences.
     */
    private void setStringValue(Context context, final String key, final String value) {
        // The map gets the plain value and the file gets the encrypted one. Because the map is
        // updated first, it already holds the new value when a failed commit throws.
        cache.put(key, value);
        final String encrypted = AesCipherUtil.encrypt(value);
        final SharedPreferences.Editor editor = context.getSharedPreferences("CACHE", Context.MODE_PRIVATE).edit();
        editor.putString(key, encrypted);
        boolean succeeded = editor.commit();
        if (!succeeded) {
            throw new NullPointerException("MainApplication.setValue() Failed to set key["
                    + key + "] with value[" + value + "]");
        }
    }

    private String getStringValue(Context context, final String key, final String defaultValue) {
        // A null in the map triggers a file lookup, so a key whose result is null is looked up
        // again on every call. A non-null default is cached, so a later call with a different
        // default still gets the first one.
        String ret = (String) cache.get(key);
        if (ret == null) {
            final SharedPreferences prefs = context.getSharedPreferences("CACHE", Context.MODE_PRIVATE);
            ret = defaultValue;
            // The contains check keeps the default from being passed through decrypt when the key
            // is absent.
            if (prefs.contains(key)) {
                ret = AesCipherUtil.decrypt(prefs.getString(key, defaultValue));
            }
            cache.put(key, ret);
        }
        return ret;
    }

    private void setIntValue(Context context, final String key, final int value) {
        cache.put(key, value);
        final SharedPreferences.Editor editor = context.getSharedPreferences("CACHE", Context.MODE_PRIVATE).edit();
        editor.putInt(key, value);
        boolean succeeded = editor.commit();
        if (!succeeded) {
            throw new NullPointerException("MainApplication.setValue() Failed to set key["
                    + key + "] with value[" + value + "]");
        }
    }

    private int getIntValue(Context context, final String key, final int defValue) {
        Integer ret = (Integer) cache.get(key);
        if (ret == null) {
            final SharedPreferences prefs = context.getSharedPreferences("CACHE", Context.MODE_PRIVATE);
            // SharedPreferences.getInt throws ClassCastException if the stored entry has another
            // type; the long and boolean getters behave the same way.
            ret = prefs.getInt(key, defValue);
            cache.put(key, ret);
        }
        return ret;
    }

    /**
     * The method is public, so other classes can write booleans under any key through the same
     * write-then-commit path.
     */
    public void setBooleanValue(Context context, final String key, final boolean value) {
        cache.put(key, value);
        final SharedPreferences.Editor editor = context.getSharedPreferences("CACHE", Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, value);
        boolean succeeded = editor.commit();
        if (!succeeded) {
            throw new NullPointerException("MainApplication.setValue() Failed to set key["
                    + key + "] with value[" + value + "]");
        }
    }

    private boolean getBooleanValue(Context context, final String key, final boolean defValue) {
        Boolean ret = (Boolean) cache.get(key);
        if (ret == null) {
            final SharedPreferences prefs = context.getSharedPreferences("CACHE", Context.MODE_PRIVATE);
            ret = prefs.getBoolean(key, defValue);
            cache.put(key, ret);
        }
        return ret;
    }

    private void setLongValue(Context context, final String key, final long value) {
        cache.put(key, value);
        final SharedPreferences.Editor editor = context.getSharedPreferences("CACHE", Context.MODE_PRIVATE).edit();
        editor.putLong(key, value);
        boolean succeeded = editor.commit();
        if (!succeeded) {
            throw new NullPointerException("MainApplication.setValue() Failed to set key["
                    + key + "] with value[" + value + "]");
        }
    }

    private long getLongValue(Context context, final String key, final long defValue) {
        Long ret = (Long) cache.get(key);
        if (ret == null) {
            final SharedPreferences prefs = context.getSharedPreferences("CACHE", Context.MODE_PRIVATE);
            ret = prefs.getLong(key, defValue);
            cache.put(key, ret);
        }
        return ret;
    }

    private void removeValue(Context context, final String key) {
        cache.remove(key);
        final SharedPreferences.Editor editor = context.getSharedPreferences("CACHE", Context.MODE_PRIVATE).edit();
        editor.remove(key);
        boolean succeeded = editor.commit();
        if (!succeeded) {
            throw new NullPointerException("MainApplication.setValue() Failed to remove key["
                    + key + "]");
        }
    }

    private void storeParsedValue(Context context, final String key, final String value) {
        // Plain integers such as "42" or "-7" are stored as Integer via setIntValue.
        if (value.matches("^-?\\d+$")) {
            Integer intVal = null;
            try {
                intVal = Integer.parseInt(value);
            } catch (final NumberFormatException nfe) {
                AppLogger.debug("Failed to parse integer in Cache::setValueOfUnknownType().");
            }
            setIntValue(context, key, intVal);
            AppLogger.debug("Wrote integer to cache: " + key + " = " + value);
        } else if (value.matches("^-?\\d+[lL]{1}$")) {
            Long longVal = null;
            try {
                longVal = Long.parseLong(value.substring(0, value.length() - 1));
            } catch (final NumberFormatException nfe) {
                AppLogger.debug("Failed to parse long in Cache::setValueOfUnknownType().");
            }
            setLongValue(context, key, longVal);
            AppLogger.debug("Wrote long to cache: " + key + " = " + value);
        } else if (value.equalsIgnoreCase("true")) {
            setBooleanValue(context, key, true);
            AppLogger.debug("Wrote boolean to cache: " + key + " = " + value);
        } else if (value.equalsIgnoreCase("false")) {
            setBooleanValue(context, key, false);
            AppLogger.debug("Wrote boolean to cache: " + key + " = " + value);
        } else if (value != null && value.length() > 0) {
            // Everything else is stored as a string and goes through AesCipherUtil.encrypt in
            // setStringValue.
            setStringValue(context, key, value);
            // String values may hold credentials, so only the key is logged.
            AppLogger.debug("Wrote string to cache: " + key);
        }
    }

    // PENDING SCAN COUNTER SECTION BEGIN

    /**
     * Adds value to pending scan counter.
     *
     * @param which if true, increases the counter, decreases otherwise.
     * @return new value of the pending scan counter.
     */
    public int adjustPendingScans(Context context, final boolean which) {
        int currentCount = getPendingScans(context);
        // A negative stored count is treated as 0 before adjusting. For example, 3 with which=true
        // gives 4, while 0 with which=false gives -1, which the next line clamps to 0.
        currentCount = (which ? 1 : -1) + (currentCount < 0 ? 0 : currentCount);
        currentCount = currentCount >= 0 ? currentCount : 0;
        // The count persists like any other int key, so it survives restarts until reset clears
        // it.
        setIntValue(context, "count_pending_scans", currentCount);
        AppLogger.debug("Media adjustMountedCounter: " + currentCount);

        return currentCount;
    }

    /**
     * Returns value of the pending scan counter.
     *
     * @return value of the pending scan counter.
     */
    public int getPendingScans(Context context) {
        return getIntValue(context, "count_pending_scans", 0);

    }

    // PENDING SCAN COUNTER SECTION END

    ////////////////////// BACKUP SECTION BEGIN /////////////////////////////

    public long getBackupSelectionSkippedTimestamp() {
        // Zero means the backup selection has never been skipped or checked.
        return getLongValue(context, "BACKUP_SELECTION_SKIPPED_TIMESTAMP", 0L);
    }

    public void setBackupSelectionSkippedTimestamp(long backupSelectionSkippedTimestamp) {
        setLongValue(context, "BACKUP_SELECTION_SKIPPED_TIMESTAMP", backupSelectionSkippedTimestamp);
    }

    public long getBackupSelectionLastCheckedTimestamp() {
        return getLongValue(context, "BACKUP_SELECTION_LAST_CHECKED_TIMESTAMP", 0L);
    }

    public void setBackupSelectionLastCheckedTimestamp(long backupSelectionLastCheckedTimestamp) {
        setLongValue(context, "BACKUP_SELECTION_LAST_CHECKED_TIMESTAMP", backupSelectionLastCheckedTimestamp);
    }

    public void setAutomaticBackupPaused(final boolean automaticBackupPaused) {
        setBooleanValue(context, "AUTOMATIC_BACKUP_PAUSED", automaticBackupPaused);
    }

    public boolean isAutomaticBackupPaused() {
        return getBooleanValue(context, "AUTOMATIC_BACKUP_PAUSED", false);
    }

    ////////////////////// BACKUP SECTION END /////////////////////////////

    public void setUserCrid(final String userCrid) {
        setStringValue(context, "key_user_crid", userCrid);
    }

    public String getUserCrid() {
        return getStringValue(context, "key_user_crid", null);
    }

    public final void setVersionName(String versionName) {
        setStringValue(context, "VERSION_NAME", versionName);
    }

    public final String getVersionName() {
        // "0.0.0" is returned when no version name has been stored.
        return getStringValue(context, "VERSION_NAME", "0.0.0");
    }

    public final void setLastActivity(String lastActivity) {
        setStringValue(context, "LAST_ACTIVITY", lastActivity);
    }

    public final String getLastActivity() {
        return getStringValue(context, "LAST_ACTIVITY", null);
    }

    public final void setSdcardCheckedDone(final boolean sdcardScanDone) {
        setBooleanValue(context, "SDCARD_CHECKED_DONE", sdcardScanDone);
    }

    public final boolean isSdcardCheckedDone() {
        return getBooleanValue(context, "SDCARD_CHECKED_DONE", false);
    }
    
    public void setLowBatteryAlreadyNotified(final boolean lowBatteryAlreadyNotified) {
        setBooleanValue(context, "LOW_BATTERY_ALREADY_NOTIFIED", lowBatteryAlreadyNotified);
    }

    public boolean isLowBatteryAlreadyNotified() {
        return getBooleanValue(context, "LOW_BATTERY_ALREADY_NOTIFIED", false);
    }

    public boolean isCloseRegistration() {
        // The registration-closed and account-freeze flags are config-only and default to false.
        return getBooleanValue(context, "config.close_registration.", false);
    }

    public boolean isAccountFrozen() {
        return getBooleanValue(context, "config.account_freeze.freeze.", false);
    }

    public String getAccountFreezeMessage() {
        // The default comes from a string resource and is cached on the first read.
        return getStringValue(context, "config.account_freeze.freeze_message.", context.getString(R.string.account_freeze_message));
    }

    public boolean isDecommissionDialogShown() {
        return getBooleanValue(context, "DECOMMISSION_DIALOG_SHOWN", false);
    }

    public void setDecommissionDialogShown(boolean decommissionDialogShown) {
        setBooleanValue(context, "DECOMMISSION_DIALOG_SHOWN", decommissionDialogShown);
    }
}
