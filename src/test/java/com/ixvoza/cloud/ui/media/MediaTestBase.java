/*
 * Test helpers for the media and playlist tests, all acting as the signed-in user MSISDN from
 * AppTestBase. put and putJpeg write files straight into that user's V-Drive folder under
 * servers.content.root. putPlaylist, serverPlaylists and serverItems go through playlistApi over
 * HTTP, so they need the app's access token, which means signIn must have run first. The screen
 * helpers drive a MediaBaseActivity as a user would: chooseFromDropdown switches its view,
 * openPlaylist builds on it and on row to open one playlist, and select and tapActionModeItem
 * press menu entries after checking that they are visible.
 */
package com.ixvoza.cloud.ui.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;

import com.ixvoza.cloud.AppTestBase;
import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.database.PlaylistColumn;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.MenuItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * What the photo, video, music and playlist job tests share: the signed-in user's files and playlists put on
 * the content stand-in, and the media screens' dropdown, playlists and action bar menu used as a user does.
 */
public abstract class MediaTestBase extends AppTestBase {
    /** The start of an MP4 file (its ftyp box), padded: enough for the cloud to list it as a video. */
    protected static final byte[] MP4 = Arrays.copyOf(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm',
            0, 0, 2, 0, 'i', 's', 'o', 'm', 'i', 's', 'o', '2'}, 2048);

    /** An MP3 frame header, padding and an ID3v1 tag with the song's title, artist and album. */
    protected static byte[] song(String title, String artist, String album) {
        // The 1500-byte buffer starts with the four given bytes and is zero everywhere else, so
        // each tag field whose text is short is also padded with zeros.
        byte[] song = Arrays.copyOf(new byte[] {(byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0x64}, 1500);
        String[] tags = {"TAG", title, artist, album};
        // The ID3v1 block is the last 128 bytes, so at starts at 1372. "TAG" fills 3 bytes, then
        // title, artist and album get 30 each, landing at 1375, 1405 and 1435. The step reads i
        // before it is incremented, which is why the 3 applies only after the first entry.
        for (int i = 0, at = 1500 - 128; i < tags.length; at += i == 0 ? 3 : 30, i++) {
            byte[] tag = tags[i].getBytes(StandardCharsets.ISO_8859_1);
            // Nothing here cuts a value to 30 bytes, so each value has to fit its field; a longer
            // one runs on into the next field.
            System.arraycopy(tag, 0, song, at, tag.length);
        }
        return song;
    }

    /** Puts a file into the signed-in user's cloud on the content stand-in, dated as given. */
    protected File put(String path, byte[] data, long modified) throws IOException {
        // The path is appended as it is, so it must start with "/". The same V-Drive-relative path
        // is what putPlaylist takes.
        File file = new File(servers.content.root, MSISDN + "/V-Drive" + path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        // The date is set after the write, because writing would itself move the modification
        // time. The photos tests rely on these dates to decide which photo is the newest.
        file.setLastModified(modified);
        return file;
    }

    /** Puts a JPEG photo of the given size into the user's cloud. */
    protected File putJpeg(String path, int width, int height, long modified) throws IOException {
        File file = new File(servers.content.root, MSISDN + "/V-Drive" + path);
        file.getParentFile().mkdirs();
        // An all-black image of the given size, which ImageIO's JPEG writer encodes straight into
        // the file.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
        file.setLastModified(modified);
        return file;
    }

    /** A request of the signed-in user to the playlist API of the content stand-in; returns the reply. */
    private JSONObject playlistApi(String method, String path, JSONObject body) {
        try {
            // The URL is servers.base, then /dvx/, the user, /playlist and the path. An empty path
            // addresses the user's playlists, and "/uid/list" addresses one playlist's items.
            HttpURLConnection http = (HttpURLConnection) new URL(servers.base + "/dvx/" + MSISDN + "/playlist" + path).openConnection();
            http.setRequestMethod(method);
            // The token is read from the app's preferences, so this only works after sign-in has
            // stored it.
            http.setRequestProperty("Authorization", "NWB token=\"" + app.getPreferences().getAccessToken() + "\"");
            if (body != null) {
                // setDoOutput must come before getOutputStream, and only a request with a body
                // writes one, so GET requests send nothing.
                http.setDoOutput(true);
                http.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Any status other than 200 fails the test here, before the reply is read.
            assertEquals(200, http.getResponseCode());
            try (InputStream in = http.getInputStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (IOException | JSONException e) {
            // Both kinds of failure become an AssertionError, so callers need not declare them and
            // the test fails with the cause attached.
            throw new AssertionError(e);
        }
    }

    /** Creates a playlist (an album when the type is image) of the given files on the content stand-in. */
    protected void putPlaylist(String name, String type, String... paths) throws Exception {
        JSONArray items = new JSONArray();
        for (String path : paths) {
            // Each entry is a {"$": "V-Drive:/path"} object, and the playlist keeps the paths in
            // the order given.
            items.put(new JSONObject().put("$", "V-Drive:" + path));
        }
        playlistApi("POST", "", new JSONObject().put("playlistDefinition", new JSONObject()
                .put("name", new JSONObject().put("$", name)).put("type", new JSONObject().put("$", type))
                .put("repositoryPath", items)));
    }

    /** The names of the user's playlists on the content stand-in, in its order. */
    protected List<String> serverPlaylists() throws JSONException {
        // optJSONArray yields null when the user has no playlists, and the loop turns that into an
        // empty list. The playlistDefinitions object itself must be present.
        JSONArray list = playlistApi("GET", "", null).getJSONObject("playlistDefinitions").optJSONArray("playlistDefinition");
        List<String> names = new ArrayList<>();
        for (int i = 0; list != null && i < list.length(); i++) {
            names.add(list.getJSONObject(i).getJSONObject("name").getString("$"));
        }
        return names;
    }

    /** The file names of the named playlist on the content stand-in, in the playlist's order. */
    protected List<String> serverItems(String playlist) {
        try {
            // getJSONArray is used here, so a user with no playlists at all fails through the
            // JSONException catch rather than reaching the "no playlist" message.
            JSONArray list = playlistApi("GET", "", null).getJSONObject("playlistDefinitions").getJSONArray("playlistDefinition");
            for (int i = 0; i < list.length(); i++) {
                if (list.getJSONObject(i).getJSONObject("name").getString("$").equals(playlist)) {
                    // When names repeat, the first match in the server's order wins, and its uid
                    // addresses the second request.
                    String uid = list.getJSONObject(i).getJSONObject("uid").getString("$");
                    JSONArray items = playlistApi("GET", "/" + uid + "/list", null).getJSONObject("playlist")
                            .optJSONArray("playlistElement");
                    List<String> names = new ArrayList<>();
                    for (int j = 0; items != null && j < items.length(); j++) {
                        names.add(items.getJSONObject(j).getJSONObject("filename").getString("$"));
                    }
                    return names;
                }
            }
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        // Reached only when no playlist carries the name.
        throw new AssertionError("no playlist " + playlist);
    }

    /** Opens the screen's view dropdown, taps one of its entries and waits until it has closed. */
    protected void chooseFromDropdown(MediaBaseActivity screen, int entry) {
        View dropdown = screen.findViewById(R.id.media_spinner_dropdown);
        screen.findViewById(R.id.media_spinner_text).performClick();
        // The entry is tapped only once the dropdown is shown and its animation has finished, so
        // the click does not land during the opening.
        runUntil(() -> dropdown.getVisibility() == View.VISIBLE && dropdown.getAnimation() == null, 5000);
        screen.findViewById(entry).performClick();
        // Closing is awaited, so the caller never continues with the dropdown still open.
        runUntil(() -> dropdown.getVisibility() == View.GONE, 5000);
    }

    /**
     * Shows the screen's playlists (albums) from its dropdown, opens the one named once it is listed and waits
     * for its items; returns the screen's list (grid false) or grid.
     */
    protected AbsListView openPlaylist(MediaBaseActivity screen, int dropdownEntry, String name, int items, boolean grid) {
        chooseFromDropdown(screen, dropdownEntry);
        AbsListView list = (AbsListView) screen.findViewById(grid ? R.id.gridview : R.id.listview);
        // A one-element array lets the lambda store the found position for use after runUntil.
        int[] at = {-1};
        // The list loads asynchronously and may at first have no adapter or no such row. row
        // answers -1 then, so this keeps polling until the named playlist appears.
        runUntil(() -> (at[0] = row(list, PlaylistColumn.NAME.toString(), name)) >= 0, 20000);
        // The row's view is taken from the adapter, and the position is also passed as the id.
        list.performItemClick(list.getAdapter().getView(at[0], null, list), at[0], at[0]);
        // (a playlist's items show through the playlist details adapters)
        runUntil(() -> (screen.adapter instanceof PlaylistElementListAdapter || screen.adapter instanceof PlaylistElementGridAdapter)
                && list.getAdapter().getCount() == items, 20000);
        // This is the same view that was found above, now showing the playlist's items, as many as
        // the items argument.
        return list;
    }

    /** The position of the list's row whose column holds the value, or -1. */
    protected static int row(AbsListView list, String column, String value) {
        // The adapter is checked on every pass, since the list may have none while it is still
        // loading.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Cursor row = (Cursor) list.getAdapter().getItem(i);
            // Null rows and rows without the column are skipped. value must not be null, because
            // equals is called on it.
            if (row != null && row.getColumnIndex(column) >= 0 && value.equals(row.getString(row.getColumnIndex(column)))) {
                return i;
            }
        }
        return -1;
    }

    /** The values of one column over the list's rows. */
    protected static List<String> column(AbsListView list, String column) {
        List<String> values = new ArrayList<>();
        // Unlike row, this needs an adapter and the column on every row. It collects each row's
        // string in list order.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Cursor row = (Cursor) list.getAdapter().getItem(i);
            values.add(row.getString(row.getColumnIndex(column)));
        }
        return values;
    }

    /** Picks an item of the screen's action bar menu, as Android builds and prepares it. */
    protected static void select(Activity screen, int item) {
        // A fresh menu is built on each call, so no menu state carries over from an earlier
        // selection.
        RoboMenu menu = new RoboMenu(screen);
        screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        // Preparing after creating lets the screen show or hide items as it would before display,
        // and the visibility check below tests that prepared state.
        screen.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        assertTrue(menu.findItem(item).isVisible());
        screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(item));
    }

    /**
     * Taps an item of the screen's open action mode (the selection bar a long press opens), as its button
     * does: the platform menu item behind the action bar wrapper is invoked.
     */
    protected static void tapActionModeItem(MediaBaseActivity screen, int item) {
        // This reads the screen's private actionMode field, so an action mode must already be
        // open, for example through a long press.
        MenuItem wrapped = ((ActionMode) ReflectionHelpers.getField(screen, "actionMode")).getMenu().findItem(item);
        assertTrue(wrapped.isVisible());
        // The wrapper's private mNativeItem is invoked directly, which runs the item's handling as
        // a tap on it does.
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(wrapped, "mNativeItem"), "invoke");
    }
}
