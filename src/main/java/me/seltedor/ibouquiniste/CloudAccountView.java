/*
 * Card that shows the signed-in cloud account: email, full name, plan label, paid-through date,
 * limits and an upgrade offer. It starts in the loading state. The caller then calls show with
 * account metadata, or unavailable, and either one resets every field. The offer's button runs the
 * supplied callback. onMeasure sets side padding so the content stays centred and limited in width
 * on wide screens.
 */
package me.seltedor.ibouquiniste;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

import me.seltedor.ibouquiniste.network.CloudClient;

/** Shows the cloud account's identity, subscription plan and limits. */
final class CloudAccountView extends LinearLayout {
    /**
     * Bound once from the inflated layout; later calls only change their text and visibility.
     */
    private final TextView identity, name, plan, term, limits;
    private final View offer;

    CloudAccountView(Context context, Runnable openWebAccount) {
        super(context);
        setOrientation(VERTICAL); setBackgroundColor(context.getColor(R.color.subscription_paper));
        LayoutInflater.from(context).inflate(R.layout.cloud_subscription, this, true);
        identity = findViewById(R.id.cloud_identity); name = findViewById(R.id.cloud_name);
        plan = findViewById(R.id.cloud_plan_name); term = findViewById(R.id.cloud_expiry);
        limits = findViewById(R.id.cloud_limits); offer = findViewById(R.id.cloud_offer);
        ((TextView) findViewById(R.id.cloud_offer_capacity)).setText(text(R.string.cloud_plan_capacity, 50));
        findViewById(R.id.cloud_upgrade).setOnClickListener(view -> openWebAccount.run());
        loading();
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        // Side margin is half the width beyond 620dp, but at least 16dp; at density 1 a width of
        // 1000px gives (1000-620)/2 = 190, while 360px gives a negative value and so 16.
        int margin = Math.max(CloudAuthUi.dp(getContext(), 16), (MeasureSpec.getSize(widthSpec) - CloudAuthUi.dp(getContext(), 620)) / 2);
        // Padding is set only when the margin changes, so a measure pass with the same width
        // leaves it alone.
        if (getPaddingLeft() != margin) setPadding(margin, CloudAuthUi.dp(getContext(), 16), margin, CloudAuthUi.dp(getContext(), 16));
        super.onMeasure(widthSpec, heightSpec);
    }

    private String text(int id, Object... arguments) { return getContext().getString(id, arguments); }
    /**
     * Empty text hides the view, so unset fields take no space.
     */
    private static void optional(TextView target, String value) { target.setText(value); target.setVisibility(value.isEmpty() ? GONE : VISIBLE); }
    void loading() { clear(R.string.cloud_details_loading); }
    void unavailable() { clear(R.string.cloud_details_unavailable); }
    /**
     * Clears the identity, then shows the status message in the plan slot with the term, limits
     * and offer hidden.
     */
    private void clear(int status) { optional(identity, ""); optional(name, ""); showPlanStatus(status); }
    private void showPlanStatus(int status) {
        plan.setText(status); optional(term, ""); optional(limits, ""); offer.setVisibility(GONE);
    }

    void show(CloudClient.AccountMetadata account) {
        optional(identity, account.email()); optional(name, account.fullName());
        // Identity stays visible even when the subscription details are unavailable.
        if (!account.subscriptionAvailable()) { showPlanStatus(R.string.cloud_details_unavailable); return; }
        String planText = switch (account.plan()) {
            case "cloudsize50gb" -> text(R.string.cloud_plan_capacity, 50);
            case "cloudsize100gb" -> text(R.string.cloud_plan_capacity, 100);
            case "cloudbookslimit1500" -> text(R.string.cloud_plan_books, 1500);
            case "cloudbookslimit3000" -> text(R.string.cloud_plan_books, 3000);
            case "cloudbookslimit5000" -> text(R.string.cloud_plan_books, 5000);
            // Free plans are shown as legacy when the book limit is at least 500, for example 500
            // gives legacy and 50 gives free.
            case "free", "android_free50" -> text(account.bookLimit() != null && account.bookLimit() >= 500 ? R.string.cloud_plan_legacy : R.string.cloud_plan_free);
            // An unknown plan id throws out of show, leaving whatever was shown before apart from
            // the identity lines.
            default -> throw new IllegalArgumentException("Unrecognized cloud plan");
        };
        // Any non-empty period other than "year" uses the monthly wording around the plan label.
        if (!account.period().isEmpty()) planText = text(account.period().equals("year") ? R.string.cloud_plan_year : R.string.cloud_plan_month, planText);
        plan.setText(planText); offer.setVisibility(account.freePlan() ? VISIBLE : GONE);
        // With no paid-through instant the no-expiry text is shown. Otherwise the date is
        // formatted in UTC with the first configured locale.
        if (account.paidThrough() == null) optional(term, text(R.string.cloud_account_no_expiry));
        else { DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, getResources().getConfiguration().getLocales().get(0)); dateFormat.setTimeZone(TimeZone.getTimeZone("UTC")); optional(term, text(R.string.cloud_paid_until, dateFormat.format(Date.from(account.paidThrough())))); }

        // A null book limit means unlimited.
        String books = account.bookLimit() == null ? text(R.string.cloud_account_unlimited) : text(R.string.cloud_account_book_limit, account.bookLimit());
        long fileBytes = account.fileLimitBytes();
        // Whole decimal gigabytes are shown in GB, everything else in truncated MB: 2_000_000_000
        // gives 2 GB, 1_500_000_000 gives 1500 MB.
        String file = fileBytes >= 1_000_000_000L && fileBytes % 1_000_000_000L == 0
            ? text(R.string.cloud_account_file_limit_gb, fileBytes / 1_000_000_000L)
            : text(R.string.cloud_account_file_limit, fileBytes / 1_000_000L);
        // Storage is omitted when it is unknown or just repeats the size plan's own capacity;
        // otherwise it is shown in truncated decimal GB.
        String storage = account.storageLimitBytes() == null
            || account.plan().equals("cloudsize50gb") && account.storageLimitBytes() == 50_000_000_000L
            || account.plan().equals("cloudsize100gb") && account.storageLimitBytes() == 100_000_000_000L
            ? "" : " · " + text(R.string.cloud_account_storage_limit, account.storageLimitBytes() / 1_000_000_000L);
        optional(limits, books + " · " + file + storage);
    }
}
