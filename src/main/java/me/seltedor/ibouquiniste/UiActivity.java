/*
 * Base activity that applies the scaled-density context, swallows touch and key input while
 * AppVersionGate reports blocked, attaches to CloudSync between onResume and onPause, and
 * reapplies reading brightness on resume and focus. Background work goes through work, which runs
 * tasks in order on one worker thread and delivers results or errors on the UI thread only while
 * the activity is alive, optionally behind a non-cancelable progress dialog. activeTasks counts
 * submitted tasks; onDestroy subtracts those cancelled before starting, and releaseResources runs
 * once that count reaches zero after destruction. The remaining helpers build views, dialogs and
 * intents with shared styling.
 */
package me.seltedor.ibouquiniste;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

import me.seltedor.ibouquiniste.core.DetailLog;
import me.seltedor.ibouquiniste.core.ReaderDiagnostics;
import me.seltedor.ibouquiniste.library.Settings;

/** Shared UI helpers for Activities. */
public abstract class UiActivity extends Activity
        implements CloudSync.Listener {
    // A single worker runs tasks in submission order; active tasks are
    // counted separately so resources are released only after the last one.
    protected final java.util.concurrent.ExecutorService io =
            java.util.concurrent.Executors.newSingleThreadExecutor();
    /**
     * Cleared in onDestroy; every UI-thread callback checks it so results arriving after
     * destruction are dropped.
     */
    protected boolean alive = true;
    /**
     * Changed only on the UI thread: incremented in work, decremented by each task's posted
     * finally step and by the number of cancelled tasks in onDestroy.
     */
    private int activeTasks;
    /**
     * Lets onDestroy dismiss dialogs still showing; each dialog removes itself through its dismiss
     * listener.
     */
    private final java.util.Set<android.app.Dialog> progressDialogs =
            new java.util.HashSet<>();

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Returning true when blocked consumes the event so it never reaches the views.
        return AppVersionGate.blocked(this) || super.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(android.view.KeyEvent event) {
        return AppVersionGate.blocked(this) || super.dispatchKeyEvent(event);
    }

    @Override
    protected void attachBaseContext(android.content.Context base) {
        // Wrapped before the activity uses its context, so every resource lookup here sees the
        // scaled density.
        super.attachBaseContext(UiScaleContext.wrap(base));
    }

    @FunctionalInterface
    protected interface Task<T> {
        /**
         * May throw any Exception; work routes it to error on the UI thread instead of calling
         * done.
         */
        T run() throws Exception;
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
        CloudSync.get(this).attach(this);
        // Settings are read afresh each time, so window brightness follows the current stored
        // value.
        ReadingBrightness.apply(getWindow(), new Settings(this).read());
    }

    @Override
    protected void onPause() {
        CloudSync.get(this).detach(this);
        super.onPause();
    }

    /**
     * Empty default; subclasses override only if they react to sync changes.
     */
    @Override
    public void cloudChanged(long syncRevision, boolean local) {
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            android.app.Application application = getApplication();
            if (application instanceof me.seltedor.ibouquiniste.ReaderApplication) {
                ((me.seltedor.ibouquiniste.ReaderApplication) application)
                        .announcementFocus(this);
            }
        }
        if (hasFocus) {
            // Also reapplied whenever the window regains focus, again from freshly read settings.
            ReadingBrightness.apply(getWindow(), new Settings(this).read());
        }
    }

    protected <T> void work(Task<T> task, java.util.function.Consumer<T> done) {
        work(task, done, true);
    }

    /**
     * Same delivery as work, but with no progress dialog.
     */
    protected <T> void workSilently(Task<T> task, java.util.function.Consumer<T> done) {
        work(task, done, false);
    }

    private <T> void work(Task<T> task, java.util.function.Consumer<T> done,
            boolean visible) {
        // After destruction nothing is submitted and done is never called.
        if (!alive) {
            return;
        }
        ReaderDiagnostics.event(ReaderDiagnostics.Event.UI_WORK_START);
        activeTasks++;
        // Only visible work shows a progress dialog.
        ProgressDialog progress = visible ? new ProgressDialog(this) : null;
        if (progress != null) {
            progressDialogs.add(progress);
            progress.setOnDismissListener(ignored -> progressDialogs.remove(progress));
            progress.setMessage(getString(R.string.working));
            progress.setCancelable(false);
            progress.show();
        }
        // The single worker runs tasks one at a time in submission order.
        io.execute(() -> {
            long started = SystemClock.uptimeMillis();
            try {
                final T value = task.run();
                runOnUiThread(() -> {
                    // The activity may have died while the task ran; then the result is dropped
                    // and the dialog was already dismissed by onDestroy.
                    if (!alive) {
                        return;
                    }
                    if (progress != null) {
                        progress.dismiss();
                    }
                    done.accept(value);
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (!alive) {
                        return;
                    }
                    if (progress != null) {
                        progress.dismiss();
                    }
                    error(e);
                });
            } finally {
                // Logged for success and failure alike, timing only the task's run on the worker
                // thread.
                ReaderDiagnostics.event(ReaderDiagnostics.Event.UI_WORK_END,
                        ReaderDiagnostics.Metric.DURATION_MS,
                        SystemClock.uptimeMillis() - started);
                // Posted after the result post, so the UI thread handles the result first; after
                // destruction the last task to finish here triggers releaseResources.
                runOnUiThread(() -> {
                    if (--activeTasks == 0 && !alive) {
                        releaseResources();
                    }
                });
            }
        });
    }

    /**
     * Always logs the error; the dialog is skipped when the activity is dead or the version gate
     * blocks it, and the exception's class name is shown when it has no message.
     */
    protected void error(Exception e) {
        ReaderDiagnostics.error(ReaderDiagnostics.Event.UI_ERROR, e);
        if (!alive || AppVersionGate.blocked(this)) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.error)
                .setMessage(e.getMessage() == null
                        ? e.getClass().getSimpleName() : e.getMessage())
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Shows nothing while the version gate blocks the activity.
     */
    protected void message(String text) {
        if (AppVersionGate.blocked(this)) {
            return;
        }
        new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    protected void toast(int resource) {
        Toast.makeText(this, resource, Toast.LENGTH_SHORT).show();
    }

    /**
     * Rounds to the nearest pixel: 12dp at density 2.75 is 33.0 + 0.5, giving 33; 1dp at density
     * 1.5 gives 2.
     */
    protected int dp(float value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    protected LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    protected LinearLayout row() {
        LinearLayout layout = new LinearLayout(this);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    protected TextView label(String text, int size) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(Color.rgb(52, 35, 24));
        view.setPadding(dp(12), dp(8), dp(12), dp(8));
        return view;
    }

    /**
     * Uses the string as both text and content description, and logs the control press before
     * running the action.
     */
    protected Button button(int resource, Runnable action) {
        return button(getString(resource), getString(resource), () -> {
            DetailLog.action(DetailLog.Action.CONTROL, resource);
            action.run();
        });
    }

    protected Button button(String text, String description, Runnable action) {
        Button button = new Button(this);
        button.setText(text);
        button.setContentDescription(description);
        // Keeps each button at least 48dp in both directions.
        button.setMinHeight(dp(48));
        button.setMinWidth(dp(48));
        button.setTextSize(16);
        button.setAllCaps(false);
        button.setOnClickListener(ignored -> action.run());
        return button;
    }

    protected EditText input(int hint) {
        EditText edit = new EditText(this);
        edit.setHint(hint);
        edit.setTextSize(18);
        edit.setSingleLine(true);
        edit.setPadding(dp(14), dp(10), dp(14), dp(10));
        return edit;
    }

    /**
     * Pads the root by system bar and display cutout insets, passes the insets on unchanged, sets
     * it as content view and fades it in unless one of the cases below applies.
     */
    protected void mount(View view) {
        view.setBackgroundColor(Color.rgb(244, 236, 217));
        view.setOnApplyWindowInsetsListener((v, insets) -> {
            if (android.os.Build.VERSION.SDK_INT >= 30) {
                android.graphics.Insets bars = insets.getInsets(
                        WindowInsets.Type.systemBars()
                                | WindowInsets.Type.displayCutout());
                v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            } else {
                v.setPadding(insets.getSystemWindowInsetLeft(),
                        insets.getSystemWindowInsetTop(),
                        insets.getSystemWindowInsetRight(),
                        insets.getSystemWindowInsetBottom());
            }
            return insets;
        });
        setContentView(view);
        // ReaderActivity never fades its content in, and a CloudActivity skips it while its decor
        // view is not yet attached.
        boolean publicationMounted = this instanceof CloudActivity
                && !getWindow().getDecorView().isAttachedToWindow();
        if (!(this instanceof me.seltedor.ibouquiniste.ReaderActivity)
                && !publicationMounted) {
            UiMotion.appear(view);
        }
    }

    /**
     * Wraps the text in a plain-text send intent inside a chooser titled with the share string.
     */
    protected void share(String text) {
        startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, text),
                getString(R.string.share)));
    }

    /**
     * Asks for confirmation first; a missing activity to open the link is reported through error.
     */
    protected void browser(String url) {
        new AlertDialog.Builder(this)
                .setMessage(R.string.open_browser)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(url)));
                    } catch (android.content.ActivityNotFoundException e) {
                        error(e);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Reads the provider's display name; returns "book" when the cursor is null or empty or the
     * name is null, and try-with-resources closes the cursor.
     */
    protected String filename(Uri uri) throws IOException {
        String filename = null;
        try (Cursor cursor = getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                filename = cursor.getString(0);
            }
        }
        return filename == null ? "book" : filename;
    }


    /**
     * Called after the Activity is destroyed, once no submitted task remains
     * active.
     */
    protected void releaseResources() {
    }

    /**
     * Marks the UI dead immediately and defers resource release until every
     * submitted task has been cancelled or has completed.
     */
    @Override
    protected void onDestroy() {
        alive = false;
        // Dismiss the progress dialogs still showing.
        for (android.app.Dialog dialog : new java.util.ArrayList<>(progressDialogs)) {
            // Iterates a copy because each dismissal removes the dialog from the set through its
            // dismiss listener.
            dialog.dismiss();
        }
        // shutdownNow interrupts the running task and returns tasks that never started; those
        // never reach their finally post, so they are subtracted here.
        int cancelled = io.shutdownNow().size();
        activeTasks -= cancelled;
        // If a task is still running, its finally post later brings the count to zero and calls
        // releaseResources instead.
        if (activeTasks == 0) {
            releaseResources();
        }
        super.onDestroy();
    }
}
