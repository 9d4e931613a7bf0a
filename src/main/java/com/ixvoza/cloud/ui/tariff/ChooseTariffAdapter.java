/*
 * Lists the activity's tariff options, reading activity.tariffs directly for the count, the items
 * and each row. getView builds or reuses a row, then fills in the name, the description, the HTML
 * price and a photo-count line. A row's name is greyed out when the space already used does not
 * fit the tariff's quota.
 */
package com.ixvoza.cloud.ui.tariff;

import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixvoza.cloud.R;
import com.ixvoza.cloud.service.tariff.TariffOption;
import com.ixvoza.cloud.utils.AppLogger;

class ChooseTariffAdapter extends BaseAdapter {

    final ChooseTariffActivity activity;

    ChooseTariffAdapter(ChooseTariffActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return activity.tariffs.size();
    }

    @Override
    public Object getItem(int i) {
        return activity.tariffs.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        TariffRowHolder holder;

        // A recycled view is used only if it already carries a TariffRowHolder tag. Otherwise the
        // row layout is inflated and its four text views are looked up once and stored in the tag.
        if (view == null || view.getTag() == null) {
            view = activity.getLayoutInflater().inflate(R.layout.upgrade_choose_tariff_row, null);
            holder = new TariffRowHolder();
            holder.quantifier = (TextView) view.findViewById(R.id.space_quantifier);
            holder.line1 = (TextView) view.findViewById(R.id.line1);
            holder.line2 = (TextView) view.findViewById(R.id.line2);
            holder.line3 = (TextView) view.findViewById(R.id.line3);
            view.setTag(holder);
        } else {
            holder = (TariffRowHolder) view.getTag();
        }

        TariffOption tariff = (TariffOption) activity.tariffs.get(i);
        String line1 = tariff.getName();
        holder.line1.setText(line1);

        // The name stays in the normal grey only when used space is strictly below the quota. For
        // example, 5 GB used against a 2 GB tariff, or exactly 2 GB used, gives the light grey
        // colour.
        if (activity.getAppState().getUsageUsedSpace() < tariff.getQuotaBytes()) {
            holder.line1.setTextColor(activity.getResources().getColor(R.color.vf_primary_gray));
        } else {
            holder.line1.setTextColor(activity.getResources().getColor(R.color.vf_light_gray));
        }

        String line2 = tariff.getDescription();
        holder.line2.setText(line2);

        Spanned line3 = Html.fromHtml(activity.getResources().getString(R.string.choose_tariff_price, tariff.getPriceValue(), tariff.getPriceCurrency()));
        holder.line3.setText(line3);

        String quantifier;
        try {
            // The photo count arrives as a string. If it is not a plain integer, for example empty
            // or "10k", the quantifier text becomes empty and a warning is logged instead of
            // failing the row.
            quantifier = String.format(activity.getResources().getString(R.string.choose_tariff_number_of_photos), Integer.parseInt(tariff.getPhotoCount()));
        } catch (NumberFormatException e) {
            AppLogger.warn("Upgrade package does not contain photo count");
            quantifier = "";
        }
        holder.quantifier.setText(Html.fromHtml(quantifier));

        return view;
    }

}
