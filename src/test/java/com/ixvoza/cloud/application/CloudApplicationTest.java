/*
 * Simulates a fresh process start and checks what CloudApplication.onCreate sets up. Before each
 * test an override XML file is written to the path the app's SettingsStore reads, found by
 * reflection on its overrideConfigPath field, and after each test it is deleted. The test clears
 * the stored "CACHE" preferences, SecLib's static service and the ImageLoader singleton, so that
 * onCreate has to build each of them again. It then attaches a new CloudApplication to the
 * existing base context and calls onCreate. Finally it checks the settings from the base config
 * and the override, SecLib's environment, the image loader and the database schema.
 */
package com.ixvoza.cloud.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixvoza.lib.sec.SecLib;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** The app process starts: settings, SecLib, image loader and database. */
@RunWith(RobolectricTestRunner.class)
public class CloudApplicationTest {
    private File override;

    @Before
    public void writeOverride() throws Exception {
        // The override file in the app's private config folder, where SettingsStore reads it.
        override = new File((String) ReflectionHelpers.getField(
                ((CloudApplication) RuntimeEnvironment.getApplication()).getPreferences(), "overrideConfigPath"));
        // The config folder may not exist yet in a fresh data directory, and Files.write would
        // fail without its parent folder.
        override.getParentFile().mkdirs();
        // The override sets only the SecLib environment and the default repository name, so those
        // two assertions show that the override was applied on top of the base config.
        Files.write(override.toPath(), ("<config><seclib_environment>REFERENCE</seclib_environment>"
                + "<default_repository_name>Stub Drive</default_repository_name></config>").getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void removeOverride() {
        override.delete();
    }

    @Test
    public void firstStartLoadsConfigThenOverrideAndSetsUpSecLibImageLoaderAndDatabase() {
        Context base = RuntimeEnvironment.getApplication().getBaseContext();
        // Emptying "CACHE", the file SettingsStore keeps its values in, makes this a first start
        // with no stored settings.
        base.getSharedPreferences("CACHE", Context.MODE_PRIVATE).edit().clear().commit();
        // With the static service set to null, the assertNotNull below can only pass if onCreate
        // set up SecLib again, not because an earlier instance left it in place.
        ReflectionHelpers.setStaticField(SecLib.class, "service", null);
        // Destroying the singleton means isInited can only be true if onCreate initialised the
        // loader itself.
        ImageLoader.getInstance().destroy();

        // A new process: a new CloudApplication on the same data directory.
        CloudApplication started = new CloudApplication();
        // Application.attach is the hidden call that sets the base context before onCreate; it is
        // invoked here by reflection in the same order a real start uses.
        ReflectionHelpers.callInstanceMethod(Application.class, started, "attach", ClassParameter.from(Context.class, base));
        started.onCreate();

        SettingsStore settings = started.getPreferences();
        // Neither of these keys is in the override, so 0 and 300000 must come from the base config
        // loaded before it.
        assertEquals(0, settings.getUpdateMandatoryVersion());
        assertEquals(300000L, settings.getRefreshTokenExpiryOffset());
        assertEquals("Stub Drive", settings.getDefaultRepositoryName());
        assertNotNull(ReflectionHelpers.getStaticField(SecLib.class, "service"));
        // SecLib keeps its environment under KEY_ENVIRONMENT in its own preferences file, and the
        // override's value must reach that file.
        assertEquals("REFERENCE",
                base.getSharedPreferences("seclib_configuration", Context.MODE_PRIVATE).getString("KEY_ENVIRONMENT", null));
        assertTrue(ImageLoader.getInstance().isInited());

        // getReadableDatabase creates the database if needed, so the file-exists check has to come
        // after this call.
        SQLiteDatabase db = started.getSessionManager().getReadableDatabase();
        assertTrue(started.getDatabasePath("cloud.db").exists());
        Set<String> tables = new HashSet<>();
        // Android and SQLite create android_metadata and sqlite_sequence themselves, so they are
        // excluded and only the app's own tables are compared.
        try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'"
                + " AND name NOT IN ('android_metadata', 'sqlite_sequence')", null)) {
            while (c.moveToNext()) tables.add(c.getString(0));
        }
        // The comparison uses set equality, so a missing table or an extra one both fail the test.
        assertEquals(new HashSet<>(Arrays.asList("MimeTypeTable", "AlbumTable", "TotalCountTable", "FolderTable",
                "RemoteFileTable", "FileUploadTable", "BlockUploadTable", "PlaylistsDefinitionsTable",
                "PlaylistElementsTable", "BackupListTable", "CarrierTable")), tables);
    }
}
