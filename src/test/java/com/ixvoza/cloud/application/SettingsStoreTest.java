/*
 * Tests SettingsStore against the real "CACHE" SharedPreferences file. Most tests write through
 * one store and read back through a newly constructed one, so the values must come from disk and
 * not from fields in memory. Raw reads through file() show what is actually stored: encrypted
 * strings and the KEY_PREFS_FILE_VERSION number. Other tests cover config XML parsing, where
 * nested element names select keys and the text selects the stored type. They also cover delete
 * markers, which override file is read, and the upgrade or reset of a preference file by its
 * version.
 */
package com.ixvoza.cloud.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.ixvoza.cloud.utils.AesCipherUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Settings persist (strings encrypted), config XML is typed by value, old preference files are upgraded. */
@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Reads the preference file directly, bypassing SettingsStore, so the tests can see the stored
     * form of a value.
     */
    private SharedPreferences file() {
        return context.getSharedPreferences("CACHE", Context.MODE_PRIVATE);
    }

    @Test
    public void storedSettingsSurviveANewStoreAndStringsAreStoredEncrypted() {
        SettingsStore store = new SettingsStore(context);
        store.setAccessToken("token-123");
        store.setSyncRevision(42L);
        store.setAutomaticBackupPaused(true);

        // The raw value differs from the plaintext, and AesCipherUtil.decrypt returns the
        // plaintext, which shows that strings are encrypted before they are stored.
        String raw = file().getString("ACCESS_TOKEN", null);
        assertNotEquals("token-123", raw);
        assertEquals("token-123", AesCipherUtil.decrypt(raw));
        // A second store has no state in memory, so these values must be read back from the file.
        SettingsStore restarted = new SettingsStore(context);
        assertEquals("token-123", restarted.getAccessToken());
        assertEquals(42L, restarted.getSyncRevision());
        assertTrue(restarted.isAutomaticBackupPaused());
    }

    @Test
    public void configXmlStoresTypedValuesByElementPathAndDeletesMarkedKeys() {
        SettingsStore store = new SettingsStore(context);
        // On this input parseConfigString returns null. The text decides the type: "40" is read
        // back as int 40, "5000L" as long 5000 and "FALSE" as boolean false. Nested
        // update/mandatory/version sets the value that getUpdateMandatoryVersion returns.
        assertNull(store.parseConfigString("<config><min_battery_pct_for_upload>40</min_battery_pct_for_upload>"
                + "<refetch_delay_millis>5000L</refetch_delay_millis><show_music>FALSE</show_music>"
                + "<update><mandatory><version>7</version><url>http://h/app.apk</url></mandatory></update></config>"));
        SettingsStore reread = new SettingsStore(context);
        assertEquals(40, reread.getMinBatteryPctForUpload());
        assertEquals(5000L, reread.getRefetchDelayMillis());
        assertFalse(reread.isShowMusic());
        assertEquals(7, reread.getUpdateMandatoryVersion());
        assertEquals("http://h/app.apk", reread.getUpdateMandatoryUrl());

        // delete="true" removes one key at a time. The URL becomes null, the refetch delay falls
        // back to its default of 120000, and the mandatory version of 7 stays untouched.
        store.parseConfigString("<config><update><mandatory><url delete=\"true\"/></mandatory></update>"
                + "<refetch_delay_millis delete=\"true\"/></config>");
        SettingsStore afterDelete = new SettingsStore(context);
        assertNull(afterDelete.getUpdateMandatoryUrl());
        assertEquals(120000L, afterDelete.getRefetchDelayMillis());
        assertEquals(7, afterDelete.getUpdateMandatoryVersion());
    }

    @Test
    public void onlyTheAppsOwnOverrideFileIsRead() throws Exception {
        // A file on shared external storage must be ignored even though its XML is valid, so 41
        // must never appear.
        File shared = new File(Environment.getExternalStorageDirectory(), "vodafone/cloud/override.xml");
        File own = new File(context.getDir("config", Context.MODE_PRIVATE), "override.xml");
        shared.getParentFile().mkdirs();
        Files.write(shared.toPath(), "<config><min_battery_pct_for_upload>41</min_battery_pct_for_upload></config>"
                .getBytes(StandardCharsets.UTF_8));
        SettingsStore store = new SettingsStore(context);
        // loadConfigFiles is called explicitly after construction; the constructor alone does not
        // show that config files are read.
        store.loadConfigFiles();
        assertNotEquals(41, store.getMinBatteryPctForUpload());

        // The same file name in the app's private "config" folder is read, and a second
        // loadConfigFiles call picks up the 43 it contains.
        Files.write(own.toPath(), "<config><min_battery_pct_for_upload>43</min_battery_pct_for_upload></config>"
                .getBytes(StandardCharsets.UTF_8));
        store.loadConfigFiles();
        assertEquals(43, store.getMinBatteryPctForUpload());
    }

    @Test
    public void version0PreferencesHaveTheirStringsEncryptedOnLoad() {
        // No version key is present, so getInt falls back to 0 and the file counts as version 0
        // with a plaintext string.
        file().edit().clear().putString("USER_ID", "plain-user").commit();

        new SettingsStore(context).loadSettings();

        // loadSettings raises the version to 1 and rewrites the stored string in encrypted form,
        // and a new store still decrypts it to the original value.
        assertEquals(1, file().getInt("KEY_PREFS_FILE_VERSION", 0));
        assertNotEquals("plain-user", file().getString("USER_ID", null));
        assertEquals("plain-user", new SettingsStore(context).getUserId());
    }

    @Test
    public void newerPreferencesFileIsResetKeepingTheVersionName() {
        SettingsStore old = new SettingsStore(context);
        old.setUserId("u1");
        old.setVersionName("9.9");
        // Version 2 is higher than the 1 that loadSettings writes, which leads it to reset the
        // file.
        file().edit().putInt("KEY_PREFS_FILE_VERSION", 2).commit();

        SettingsStore store = new SettingsStore(context);
        store.loadSettings();

        // The reset drops the user id but keeps the version name, and writes the version back as
        // 1.
        assertNull(store.getUserId());
        assertEquals("9.9", store.getVersionName());
        assertEquals(1, file().getInt("KEY_PREFS_FILE_VERSION", 0));
    }
}
