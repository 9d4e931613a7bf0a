/*
 * Exercises choosing a storage plan against the billing server, which refuses payment, so no plan
 * ever changes. openPlans walks from the home screen through the settings to the plan list, and
 * choose taps a plan to reach its confirmation. The tests then check the refusal dialog, a
 * cancelled confirmation, a plan smaller than the used space, and the initial plan request sent
 * over the service queue. Quotas are given in bytes, with 5L << 30 (5368709120) as the starting
 * quota.
 */
package com.ixvoza.cloud.ui.tariff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvoza.cloud.AppTestBase;
import com.ixvoza.cloud.R;
import com.ixvoza.cloud.service.tariff.TariffOption;
import com.ixvoza.cloud.ui.SettingsActivity;
import com.ixvoza.cloud.ui.intro.NotificationActivity;
import com.ixvoza.cloud.ui.landing.LandingPageActivity;
import com.ixvoza.cloud.utils.CloudEventType;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The storage plan, against the billing stand-in, which answers unpaid. */
public class TariffJobsTest extends AppTestBase {

    /** From the cloud home through the settings to the plan list, once the options are listed. */
    private ChooseTariffActivity openPlans() {
        LandingPageActivity home = signIn();
        home.findViewById(R.id.sliding_menu_item_settings).performClick();
        SettingsActivity settings = next(home, SettingsActivity.class, 5000);
        settings.findViewById(R.id.upgrade_plan_command).performClick();
        ChooseTariffActivity plans = next(settings, ChooseTariffActivity.class, 5000);
        ListView list = (ListView) plans.findViewById(R.id.tariffs_list);
        // Header views count as items, so the list holds plans only once its count exceeds the
        // header count.
        runUntil(() -> list.getCount() > list.getHeaderViewsCount(), 10000);
        return plans;
    }

    private ConfirmTariffActivity choose(ChooseTariffActivity plans, String name) {
        // Taps the first row whose text contains the name.
        Shadows.shadowOf((ListView) plans.findViewById(R.id.tariffs_list)).clickFirstItemContainingText(name);
        return next(plans, ConfirmTariffActivity.class, 5000);
    }

    @Test
    public void upgradeListsThePlansConfirmsAndShowsTheUnpaidAnswer() {
        ChooseTariffActivity plans = openPlans();
        ListView list = (ListView) plans.findViewById(R.id.tariffs_list);
        List<String> names = new ArrayList<>();
        // Positions start after the headers, because header items are not TariffOption objects.
        for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++) {
            names.add(((TariffOption) list.getItemAtPosition(i)).getName());
        }
        assertEquals(List.of("5 GB", "50 GB", "500 GB"), names); // sorted by quota

        ConfirmTariffActivity confirm = choose(plans, "50 GB");
        assertEquals(plans.getString(R.string.confirm_tariff_upgrade_to_capacity, "50 GB"),
                ((TextView) confirm.findViewById(R.id.upgrade_to)).getText().toString());
        Button upgrade = (Button) confirm.findViewById(R.id.upgrade_button);
        assertFalse(upgrade.isEnabled()); // explicit consent first
        // Ticking the disclaimer is what enables the upgrade button.
        confirm.findViewById(R.id.disclaimer_checkbox).performClick();
        upgrade.performClick();

        // The refusal comes as a dialog, which is awaited until it is showing.
        runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000);
        Dialog refused = ShadowDialog.getLatestDialog();
        assertEquals(plans.getString(R.string.confirm_tariff_unable_to_purchase),
                ((TextView) refused.findViewById(R.id.title)).getText().toString());
        // The refused upgrade left the quota at 5368709120 bytes, both in the app's preferences
        // and on the server.
        assertEquals(5L << 30, app.getPreferences().getUsageTotalAmountSpace());
        assertEquals(5L << 30, servers.content.quota);

        refused.findViewById(R.id.button).performClick();
        // The dialog's button leads back until the plan list is on top again.
        runUntil(() -> top() == plans, 5000);
    }

    @Test
    public void cancellingTheConfirmChangesNothing() {
        ChooseTariffActivity plans = openPlans();
        ConfirmTariffActivity confirm = choose(plans, "500 GB");
        confirm.onBackPressed();
        runUntil(() -> top() == plans, 5000);

        // A zero timestamp means no plan change was recorded.
        assertEquals(0L, app.getPreferences().getTariffLastChangedTimestamp());
        assertEquals(5L << 30, app.getPreferences().getUsageTotalAmountSpace());
        // The plan list still shows the upgrade offer text.
        assertEquals(plans.getString(R.string.choose_tariff_upgrade_to_premium),
                ((TextView) plans.findViewById(R.id.upgrade_text)).getText().toString());
    }

    @Test
    public void planSmallerThanTheUsedSpaceCannotBeChosen() throws Exception {
        // The quota is raised to 20 GB so that 6 GB of used space fits within it.
        servers.content.quota = 20L << 30;
        File big = new File(servers.content.root, MSISDN + "/Archive/big.bin"); // 6 GB used, kept sparse
        big.getParentFile().mkdirs();
        try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
            // 6L << 30 is 6442450944 bytes.
            file.setLength(6L << 30);
        }
        ChooseTariffActivity plans = openPlans();
        // The used space is awaited, so the app knows it before a plan is tapped.
        runUntil(() -> app.getPreferences().getUsageUsedSpace() == 6L << 30, 10000);

        // 5 GB is below the 6 GB in use, so a notice opens instead of the confirmation.
        Shadows.shadowOf((ListView) plans.findViewById(R.id.tariffs_list)).clickFirstItemContainingText("5 GB");
        NotificationActivity notice = next(plans, NotificationActivity.class, 5000);
        assertEquals(plans.getString(R.string.choose_tariff_disabled_message),
                ((TextView) notice.findViewById(R.id.custom_dialog_content)).getText().toString());
    }

    @Test
    public void initialTariffIsAnsweredUnpaid() throws Exception {
        signIn();
        List<Bundle> answers = new ArrayList<>();
        // The handler records each answer, the failure's Bundle or null for a success, and
        // returning true marks the message as handled.
        app.getUiQueue().subscribe(new Handler(Looper.getMainLooper(), message -> {
            if (message.what == CloudEventType.SET_INITIAL_TARIFF_FAILED.ordinal()
                    || message.what == CloudEventType.SET_INITIAL_TARIFF_SUCCESSFUL.ordinal()) {
                answers.add(message.what == CloudEventType.SET_INITIAL_TARIFF_FAILED.ordinal() ? (Bundle) message.obj : null);
            }
            return true;
        }));
        // The offers are read from the JSON file at a path relative to the working directory.
        JSONObject offers = new JSONObject(new String(Files.readAllBytes(new File("stubs/server/data/tariff-options.json").toPath()),
                StandardCharsets.UTF_8));
        Bundle bundle = new Bundle();
        // The second offering, wrapped in a TariffOption with "n1", is put under the TARIFF_OPTION
        // key.
        bundle.putSerializable(CloudEventType.TARIFF_OPTION.toString(),
                new TariffOption(offers.getJSONArray("productOfferings").getJSONObject(1), "n1"));
        app.getServiceQueue().postToService(CloudEventType.SET_INITIAL_TARIFF, bundle);

        // If a success arrives first, its null entry makes the next line throw, so the test fails
        // in that case too.
        runUntil(() -> !answers.isEmpty(), 10000);
        // The expected code is 402 with the 0x40000000 bit set, 1073742226 in all.
        assertEquals(0x40000000 | 402, answers.get(0).getInt(CloudEventType.TARIFF_ERROR_CODE.toString()));
        // The server's quota stays at 5 GB.
        assertEquals(5L << 30, servers.content.quota);
    }
}
