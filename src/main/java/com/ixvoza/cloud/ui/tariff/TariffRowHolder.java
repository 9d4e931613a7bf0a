package com.ixvoza.cloud.ui.tariff;

import android.widget.TextView;

/**
 * View holder for the Adapter used in {@link ChooseTariffActivity}.
 */
class TariffRowHolder {

    /**
     * All four views are looked up once, when a row is inflated.
     */
    TextView quantifier;
    TextView line1;
    TextView line2;
    TextView line3;

}
