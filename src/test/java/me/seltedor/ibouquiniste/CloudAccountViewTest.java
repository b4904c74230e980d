/*
 * CloudAccountView inflates cloud_subscription and shows a signed-in account: its e-mail and name,
 * the plan with its period, and the limits line; the upgrade button runs the payments callback.
 */
package me.seltedor.ibouquiniste;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import java.time.Instant;

import me.seltedor.ibouquiniste.network.CloudClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The view is built on a bare Activity, not on CloudActivity, so only the view's own binding of
 * AccountMetadata is exercised, and the upgrade callback is recorded by a lambda.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudAccountViewTest {
    @Test public void showsAccount() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-element array, because a lambda can only capture effectively final locals, but it
        // can still set the array's only slot.
        boolean[] upgrade = {false};
        var view = new CloudAccountView(activity, () -> upgrade[0] = true);
        // Until show is called, the plan line holds the loading text.
        assertEquals("Loading account details…", text(view, R.id.cloud_plan_name));

        // The arguments are positional: by the expectations below, 3000L is the book limit,
        // 1_500_000_000L is the file limit shown as 1500 MB, and 20_000_000_000L is the storage
        // shown as 20 GB, so bytes are divided by a million and a billion. The two nulls go with
        // the expected "No end date".
        view.show(new CloudClient.AccountMetadata("ann@example.com", "Ann", "Lee", "cloudbookslimit3000",
                "year", null, null, 3000L, 1_500_000_000L, 20_000_000_000L, true, 0, 0));
        assertEquals("ann@example.com", text(view, R.id.cloud_identity));
        assertEquals("Ann Lee", text(view, R.id.cloud_name));
        assertEquals("3000 books per year", text(view, R.id.cloud_plan_name));
        assertEquals("No end date", text(view, R.id.cloud_expiry));
        assertEquals("Up to 3000 books · files up to 1500 MB · 20 GB of storage", text(view, R.id.cloud_limits));
        // For this paid yearly plan, the offer block stays hidden.
        assertEquals(View.GONE, view.findViewById(R.id.cloud_offer).getVisibility());
        view.findViewById(R.id.cloud_upgrade).performClick();
        assertTrue(upgrade[0]);

        // CloudActivity binds the two switches and finds the account and sync texts by tag.
        assertTrue(view.findViewById(R.id.cloud_sync_books) instanceof Switch);
        assertTrue(view.findViewById(R.id.cloud_sync_reading) instanceof Switch);
        for (String tag : new String[]{"cloud-account", "cloud-sync-status", "cloud-sync-errors"})
            assertNotNull(tag, view.findViewWithTag(tag));
    }

    /**
     * The cast fails if id names a view that is not a TextView.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
