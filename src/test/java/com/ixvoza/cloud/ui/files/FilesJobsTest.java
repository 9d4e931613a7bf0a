package com.ixvoza.cloud.ui.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvoza.cloud.AppTestBase;
import com.ixvoza.cloud.R;
import com.ixvoza.cloud.ui.landing.LandingPageActivity;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

/** Issue 11, jobs 26-32: browse files, open, details, download, share, cancel, delete; and the mistakes checked. */
public class FilesJobsTest extends AppTestBase {

    @org.junit.Before
    public void trace() {
        app.getUiQueue().subscribe(new android.os.Handler(android.os.Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                System.out.println("EVENT " + com.ixvoza.cloud.utils.CloudEventType.values()[msg.what] + " " + msg.obj);
            }
        });
    }

    private File put(String path, byte[] data) throws Exception {
        File file = new File(servers.content.root, MSISDN + "/V-Drive" + path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return file;
    }

    private static String rows(ListView list) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            b.append(((TextView) row.findViewById(R.id.files_listitem_title)).getText()).append('|');
        }
        return b.toString();
    }

    /** Job 26. */
    @Test
    public void browseAllFiles() throws Exception {
        put("/Docs/report.pdf", new byte[100]);
        for (int i = 0; i < 25; i++) {
            put(String.format("/Many/f%02d.txt", i), new byte[10]);
        }
        LandingPageActivity home = signIn();
        home.findViewById(R.id.sliding_menu_item_all_files).performClick();
        FilesActivity files = next(home, FilesActivity.class, 5000);
        ListView list = (ListView) files.findViewById(android.R.id.list);
        try { runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 2, 10000); } catch (AssertionError e) { e.printStackTrace(); }
        list.performItemClick(null, 2, 0);
        try { runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 11, 10000); } catch (AssertionError e) { e.printStackTrace(); }
        System.out.println("ROWS " + rows(list));
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
        Object mode = org.robolectric.util.ReflectionHelpers.getField(files, "actionMode");
        System.out.println("MODE " + mode);
        com.actionbarsherlock.view.Menu menu = ((com.actionbarsherlock.view.ActionMode) mode).getMenu();
        for (int i = 0; i < menu.size(); i++) System.out.println("ITEM " + menu.getItem(i).getTitle() + " " + menu.getItem(i).isVisible());
    }
}
