package com.ixvoza.cloud.ui.contextmenu;

import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvoza.cloud.R;

import java.util.List;

/**
 * An adapter that, given a package manager, it converts a list of resolve info instances
 * provided into a ListView. It automatically re-uses convert views if provided.
 */
class ShareAppsAdapter extends ArrayAdapter {

    /**
     * Reference to the activity that creates this list.
     */
    final ShareFileActivity activity;

    /**
     * The package manager to load text and icon resources.
     */
    private PackageManager packageManager;

    /**
     * Constructor.
     *
     * @param activity       the activity the list belongs to
     * @param packageManager the package manager responsible to get string and drawable resources about the applications in the data set
     * @param data           the data set
     */
    ShareAppsAdapter(ShareFileActivity activity, final PackageManager packageManager, final List data) {
        // The layout id given to the superclass is the same one inflated in getView.
        super(activity, R.layout.share_file_apps_list_item, data);
        this.activity = activity;
        this.packageManager = packageManager;
    }

    /**
     * Render list item with application icon and label.
     *
     * @param position    the position in the list
     * @param convertView the view  to be re-used
     * @param parent      reference to parent
     * @return the list item view
     */
    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View v = convertView;

        // Inflate only when no recycled view is given; reusing convertView avoids a new layout per
        // row while scrolling.
        if (v == null) {
            v = activity.getLayoutInflater().inflate(R.layout.share_file_apps_list_item, parent, false);
        }

        // A recycled view still shows an earlier row's label and icon, so both are always set
        // again.
        final TextView textView = (TextView) v.findViewById(R.id.label);
        // Every item must be a ResolveInfo; any other type in the data list throws
        // ClassCastException.
        textView.setText(((ResolveInfo) getItem(position)).loadLabel(packageManager));

        final ImageView imageView = (ImageView) v.findViewById(R.id.icon);
        imageView.setImageDrawable(((ResolveInfo) getItem(position)).loadIcon(packageManager));

        return v;
    }

}
