/*
 * Lists the apps that can receive every one of a set of file URIs, then shares all of them with
 * the app the user picks. Each URI's MIME type is guessed from its path's extension, the apps that
 * accept an ACTION_SEND for it are queried, and the lists are intersected by package name. An
 * empty result shows an error and closes the screen. Otherwise the apps are sorted by label, and a
 * tap sends ACTION_SEND_MULTIPLE to the chosen activity.
 */
package com.ixvoza.cloud.ui.contextmenu;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ixvoza.cloud.R;
import com.ixvoza.cloud.ui.BaseActivity;
import com.ixvoza.cloud.ui.intro.NotificationActivity;
import com.ixvoza.cloud.utils.IconResolver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShareFileActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private ArrayList sharedUris;
    private ShareAppsAdapter appsAdapter;
    private ListView appsList;

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_file_apps_list);

        // The URI list comes from the launching intent the first time and from saved state after
        // recreation.
        if (savedInstanceState == null) {
            // get uris to share
            sharedUris = getIntent().getParcelableArrayListExtra("EXTRA_URIS");
        } else {
            sharedUris = savedInstanceState.getParcelableArrayList("KEY_SAVED_URIS");
        }

        // retrieve available apps for sharing
        final PackageManager packageManager = getPackageManager();
        Intent shareIntent;
        String extension;
        Uri uri;
        String mimetype;
        List<ResolveInfo> appsResolver;
        appsList = (ListView) findViewById(R.id.apps_share_list);

        final List<ResolveInfo> resolver = new ArrayList<ResolveInfo>();
        for (int i = 0; i < sharedUris.size(); i++) {
            uri = (Uri) sharedUris.get(i);
            // The extension is lowercased before lookup, so "JPG" is looked up as "jpg"; a missing
            // or unknown extension falls back to application/octet-stream.
            extension = MimeTypeMap.getFileExtensionFromUrl(uri.getPath());
            if (extension != null) {
                mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
            } else {
                mimetype = null;
            }
            if (mimetype == null) {
                mimetype = "application/octet-stream";
            }

            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setData(uri);
            shareIntent.setType(mimetype);
            appsResolver = IconResolver.queryActivities(this, shareIntent);
            if (i == 0) {
                // the first file's apps are the starting set
                resolver.addAll(appsResolver);
            } else {
                // keep only apps that can also handle this file
                boolean found;
                // Intersection example: if the first file allows A, B and C and the second allows
                // B, C and D, B and C remain. Matching uses the package name only, and j-- after
                // remove stops the next entry from being skipped.
                for (int j = 0; j < resolver.size(); j++) {
                    found = false;
                    for (int k = 0; k < appsResolver.size() && !found; k++) {
                        if (resolver.get(j).activityInfo.packageName.equals(appsResolver.get(k).activityInfo.packageName)) {
                            found = true;
                        }
                    }
                    if (!found) {
                        resolver.remove(j);
                        j--;
                    }
                }
            }
        }

        // An empty URI list also ends here, since no apps are ever added.
        if (resolver.isEmpty()) {
            // no apps
            NotificationActivity.showError(this, R.string.error_no_apps_found);
            finish();
        } else {
            // populate the list of apps
            Collections.sort(resolver, new ResolveInfo.DisplayNameComparator(packageManager));
            appsAdapter = new ShareAppsAdapter(this, packageManager, resolver);
            appsList.setAdapter(appsAdapter);
            appsList.setOnItemClickListener(this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the URIs so that recreation does not depend on the intent.
        outState.putParcelableArrayList("KEY_SAVED_URIS", sharedUris);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onItemClick(AdapterView parent, View v, int position, long id) {
        // send all uris to the chosen app
        final Intent shareIntent = new Intent();
        // Every URI is sent as EXTRA_STREAM with a wildcard type, addressed to the chosen activity
        // by its package and class name.
        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, sharedUris);
        shareIntent.setType("*/*");
        final ResolveInfo resolveInfo = (ResolveInfo) appsAdapter.getItem(position);
        final ActivityInfo activityInfo = resolveInfo.activityInfo;
        shareIntent.setComponent(new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name));
        startActivity(shareIntent);
        finish();
    }
}
