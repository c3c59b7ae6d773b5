/*
 * Base for the app's native screens. onCreate inflates a shared layout, binds the top bar and
 * content views, and wires back, the refresh button and pull-to-refresh to the subclass's reload.
 * Subclasses load data on the single background executor, then return to the UI thread with
 * runOnUiThread to render into contentLayout and call setRefreshing(false). The spinner state, the
 * header action button and the content area are shared by every subclass, so each load path must
 * end the spinner on both success and failure.
 */
package com.galvitia.boss;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class BossScreenActivity extends AppCompatActivity {
    /**
     * A single thread runs the background jobs one at a time, in the order they were submitted.
     * onDestroy shuts it down; jobs submitted after that are discarded.
     */
    protected final ExecutorService executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>(), new ThreadPoolExecutor.DiscardPolicy());
    protected BossApiClient apiClient;

    protected Button backButton;
    protected Button refreshButton;
    protected Button headerActionButton;
    protected View topBarView;
    protected TextView titleView;
    protected TextView subtitleView;
    protected SwipeRefreshLayout refreshLayout;
    protected LinearLayout contentLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView must run before the findViewById calls; a subclass layout from
        // getLayoutResId must contain all these ids, or the bindings are null and the listener
        // setup below throws.
        setContentView(getLayoutResId());

        apiClient = new BossApiClient(this);
        backButton = findViewById(R.id.screen_back_button);
        refreshButton = findViewById(R.id.screen_refresh_button);
        headerActionButton = findViewById(R.id.screen_header_action);
        topBarView = findViewById(R.id.screen_top_bar);
        titleView = findViewById(R.id.screen_title);
        subtitleView = findViewById(R.id.screen_subtitle);
        refreshLayout = findViewById(R.id.screen_refresh_layout);
        contentLayout = findViewById(R.id.screen_content);

        BossWindowInsets.applyStatusBarInset(topBarView);
        backButton.setOnClickListener(view -> finish());
        BossUi.applyTopActionButtonStyle(this, refreshButton, BossUi.TopActionButtonStyle.SECONDARY_TEXT);
        BossUi.applyTopActionButtonStyle(this, headerActionButton, BossUi.TopActionButtonStyle.SECONDARY_TEXT);
        refreshButton.setOnClickListener(view -> reload());
        refreshLayout.setOnRefreshListener(this::reload);
    }

    /**
     * Subclasses override this to supply another layout, as the conversation info screen does.
     */
    protected int getLayoutResId() {
        return R.layout.activity_screen;
    }

    @Override
    protected void onDestroy() {
        // shutdownNow drops queued jobs and interrupts the running one. After this, any further
        // execute() call, such as a reload from a late UI callback, is discarded.
        executor.shutdownNow();
        super.onDestroy();
    }

    protected void configureScreen(String title, String subtitle) {
        titleView.setText(title);
        // A null or empty subtitle falls back to a fixed label, so the subtitle row is never
        // blank.
        subtitleView.setText(subtitle == null || subtitle.isEmpty() ? "原生页面" : subtitle);
    }

    protected void setHeaderAction(String label, View.OnClickListener listener) {
        headerActionButton.setVisibility(View.VISIBLE);
        headerActionButton.setText(label);
        // The style is applied again each time a new action is set, matching what onCreate does.
        BossUi.applyTopActionButtonStyle(this, headerActionButton, BossUi.TopActionButtonStyle.SECONDARY_TEXT);
        headerActionButton.setOnClickListener(listener);
    }

    protected void hideHeaderAction() {
        headerActionButton.setVisibility(View.GONE);
        // Clearing the listener as well as hiding the button drops the reference to the previous
        // action.
        headerActionButton.setOnClickListener(null);
    }

    protected void setRefreshing(boolean refreshing) {
        refreshLayout.setRefreshing(refreshing);
        // Disabling the button while loading keeps a second tap from queuing a duplicate reload
        // behind the running one on the single-thread executor.
        refreshButton.setEnabled(!refreshing);
        refreshButton.setText(refreshing ? "同步中" : "刷新");
    }

    protected abstract void reload();

    /**
     * Clears the area before adding. Called with no arguments, it only empties the area, which the
     * renderers do before appending rows one at a time.
     */
    protected void replaceContent(View... views) {
        contentLayout.removeAllViews();
        for (View view : views) {
            contentLayout.addView(view);
        }
    }

    protected void appendContent(View view) {
        contentLayout.addView(view);
    }

    protected void showMessage(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs a server action in the background; on success it shows successText and reloads, on
     * failure it stops the refresh and shows failurePrefix with the error.
     */
    protected void runAction(Callable<BossApiClient.ApiResponse> action, String successText, String failurePrefix) {
        setRefreshing(true);
        executor.execute(() -> {
            try {
                BossApiClient.ApiResponse response = action.call();
                if (!response.ok()) {
                    // A non-ok response becomes an exception, so it takes the same failure branch
                    // as a thrown network error and its message follows failurePrefix.
                    throw new IllegalStateException(response.message());
                }
                runOnUiThread(() -> {
                    showMessage(successText);
                    // On success the spinner is left on; the subclass's reload must end it when
                    // its own load finishes.
                    reload();
                });
            } catch (Exception exception) {
                runOnUiThread(() -> {
                    setRefreshing(false);
                    showMessage(failurePrefix + exception.getMessage());
                });
            }
        });
    }
}
