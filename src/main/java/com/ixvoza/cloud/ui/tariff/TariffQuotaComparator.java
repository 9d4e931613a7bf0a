/*
 * Orders TariffOption objects by ascending quota for the sort in ChooseTariffActivity. Quotas 50
 * and 20 give 1, putting 20 first, while equal or missing quotas give 0. compare casts both
 * arguments, so the list must hold only TariffOption objects.
 */
package com.ixvoza.cloud.ui.tariff;

import com.ixvoza.cloud.service.tariff.TariffOption;

import java.util.Comparator;

class TariffQuotaComparator implements Comparator {
    final ChooseTariffActivity activity;

    TariffQuotaComparator(ChooseTariffActivity activity) {
        this.activity = activity;
    }

    @Override
    public int compare(Object leftObj, Object rightObj) {

        TariffOption left = (TariffOption) leftObj;
        TariffOption right = (TariffOption) rightObj;

        return compareTariffs(left, right);
    }

    /**
     * Orders tariffs by ascending quota; tariffs without a quota compare as equal.
     */
    public int compareTariffs(TariffOption left, TariffOption right) {

        if (left.getQuota() != null && right.getQuota() != null) {
            // The quotas are compared as long values, because != on two Long objects compares
            // references.
            if (left.getQuota().longValue() != right.getQuota().longValue()) {
                return left.getQuota() > right.getQuota() ? 1 : -1;
            }
        }
        return 0;
    }
}
