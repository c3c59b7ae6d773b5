/*
 * Runs the app's root screen, which holds a login panel and a content panel with three tabs:
 * conversations, devices and me. Login and session restore run on one background thread, then
 * refreshAllData fetches conversations, devices, OTA status and settings in turn and posts one
 * UI-thread block that stores the results in shared fields and redraws the active tab. The active
 * tab comes from a launch intent extra, the last tab the user tapped and the settings' preferred
 * entry point, until the user taps a tab. Rows and menu items open detail screens through intents,
 * and onRestart refreshes everything when the user comes back.
 */
package com.galvitia.boss;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * Intent extra naming the starting tab. applyInitialTab accepts only "conversations",
     * "devices" or "me" and treats any other value as absent.
     */
    public static final String EXTRA_INITIAL_TAB = "initial_tab";
    /**
     * SharedPreferences file and key for the last tab the user chose. persistLastRootTab writes
     * it, and every tab resolution reads it back.
     */
    private static final String UI_PREFS = "boss_native_client";
    private static final String KEY_LAST_ROOT_TAB = "last_root_tab";
    /**
     * Two root back presses within this window send the task to the background. Presses at 0 and
     * 1400 ms exit; presses at 0 and 1600 ms only restart the window.
     */
    private static final long ROOT_BACK_EXIT_WINDOW_MS = 1500L;

    private View loginPanel;
    private View contentPanel;
    private View loginShell;
    private View mainTopBar;
    private TextView loginTitle;
    private TextView loginHint;
    private Button loginButton;
    private ProgressBar loginProgress;
    private Button backButton;
    private TextView topTitle;
    private TextView topSubtitle;
    private Button refreshButton;
    private Button tabConversations;
    private Button tabDevices;
    private Button tabMe;
    private SwipeRefreshLayout screenRefresh;
    private LinearLayout screenContent;

    private BossApiClient apiClient;
    /**
     * One worker thread with an unbounded queue, so network jobs run one at a time in the order
     * they were submitted. A refresh queued behind a login runs after the login finishes. The
     * unbounded queue means jobs are rejected only after shutdown, and DiscardPolicy drops those
     * silently.
     */
    private final ExecutorService executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>(), new ThreadPoolExecutor.DiscardPolicy());

    /**
     * Any value other than "devices" or "me" renders as the conversations tab.
     */
    private String activeTab = "conversations";
    /**
     * Updated only from a successful settings response, from its "preferredEntryPoint" key.
     */
    private String preferredEntryTab = "conversations";
    /**
     * Validated tab from the latest intent, or null when the intent named none or an unknown tab.
     */
    private String requestedInitialTab;
    /**
     * Once true, later settings no longer change the tab; a launch intent that names a tab (such as
     * 打开设备页) still does. Nothing in this class sets it back to false.
     */
    private boolean userSelectedTab = false;
    /**
     * Time of the first root back press. setActiveTab sets it back to 0, so a tab switch never
     * counts as the first of the two presses.
     */
    private long lastRootBackPressedAt = 0L;

    /**
     * Cached server data, null until the first refresh. logout and a failed session lookup set all
     * four back to null. These fields are assigned on the UI thread, inside runOnUiThread blocks
     * or UI callbacks.
     */
    private JSONObject sessionData;
    private JSONArray conversationsData;
    private JSONArray devicesData;
    private JSONObject otaData;
    /**
     * Taken from the settings "user" object. An empty id is stored as null.
     */
    private String boundDeviceId;
    private String boundDeviceName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        apiClient = new BossApiClient(this);
        bindViews();
        bindActions();
        // The tab is resolved before bootstrapSession, so showContent, through
        // setActiveTab(activeTab, false), opens on the resolved tab.
        applyInitialTab(getIntent());
        bootstrapSession();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from a screen that may have changed a conversation, a device or a setting.
        if (contentPanel.getVisibility() == View.VISIBLE) {
            refreshCurrentTab();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes getIntent return this newer intent from now on.
        setIntent(intent);
        // Sets activeTab from the new intent even after the user has tapped a tab. When the login
        // panel is showing, the new tab is used once showContent runs.
        applyInitialTab(intent);
        if (contentPanel.getVisibility() == View.VISIBLE) {
            maybeApplyPreferredEntry();
            renderCurrentTab();
        }
    }

    @Override
    public void onBackPressed() {
        // The first back press on a non-root tab returns to conversations, as the user's choice
        // and the last tab.
        if (contentPanel.getVisibility() == View.VISIBLE
                && !"conversations".equals(activeTab)) {
            setActiveTab("conversations", true);
            return;
        }
        if (contentPanel.getVisibility() == View.VISIBLE) {
            long now = System.currentTimeMillis();
            if (now - lastRootBackPressedAt < ROOT_BACK_EXIT_WINDOW_MS) {
                // Puts the task in the background instead of finishing the activity, so its state
                // and cached data stay in place.
                moveTaskToBack(true);
                return;
            }
            lastRootBackPressedAt = now;
            showMessage("再按一次返回，应用进入后台");
            return;
        }
        // While the login panel is showing, back uses the default behaviour.
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Interrupts any running request and drops queued ones. Their UI callbacks may still run,
        // and any job they submit is discarded.
        executor.shutdownNow();
        super.onDestroy();
    }

    private void bindViews() {
        loginPanel = findViewById(R.id.login_panel);
        contentPanel = findViewById(R.id.content_panel);
        loginShell = findViewById(R.id.login_shell);
        mainTopBar = findViewById(R.id.main_top_bar);
        loginTitle = findViewById(R.id.login_title);
        loginHint = findViewById(R.id.login_hint);
        loginButton = findViewById(R.id.login_button);
        loginProgress = findViewById(R.id.login_progress);
        backButton = findViewById(R.id.back_button);
        topTitle = findViewById(R.id.top_title);
        topSubtitle = findViewById(R.id.top_subtitle);
        refreshButton = findViewById(R.id.refresh_button);
        tabConversations = findViewById(R.id.tab_conversations);
        tabDevices = findViewById(R.id.tab_devices);
        tabMe = findViewById(R.id.tab_me);
        screenRefresh = findViewById(R.id.screen_refresh);
        screenContent = findViewById(R.id.screen_content);

        // Indexes 0, 1 and 2 are taken as the conversations, devices and me labels, in that order.
        String[] labels = WechatSurfaceMapper.rootTabLabels();
        tabConversations.setText(labels[0]);
        tabDevices.setText(labels[1]);
        tabMe.setText(labels[2]);
        loginTitle.setText(WechatSurfaceMapper.loginTitle());
        loginHint.setText(WechatSurfaceMapper.loginHintText());
        loginButton.setText(WechatSurfaceMapper.loginButtonLabel());
        // Adds status bar padding to both top bars, because only one panel is visible at a time.
        BossWindowInsets.applyStatusBarInset(loginShell);
        BossWindowInsets.applyStatusBarInset(mainTopBar);
    }

    private void bindActions() {
        loginButton.setOnClickListener(v -> performAutoLogin());
        // The root screen never shows a back button.
        backButton.setVisibility(View.GONE);
        // This button's action depends on the tab; handleTopAction picks it.
        refreshButton.setOnClickListener(v -> handleTopAction());
        tabConversations.setOnClickListener(v -> setActiveTab("conversations", true));
        tabDevices.setOnClickListener(v -> setActiveTab("devices", true));
        tabMe.setOnClickListener(v -> setActiveTab("me", true));
        // Pull-to-refresh reloads all four data sets using the cached session.
        screenRefresh.setOnRefreshListener(this::refreshCurrentTab);
    }

    /**
     * Example: the extra "devices" becomes requestedInitialTab "devices", while "settings" or no
     * extra gives null. RootTabMemory then combines this with the saved tab and preferredEntryTab.
     * activeTab is overwritten whatever userSelectedTab holds.
     */
    private void applyInitialTab(Intent intent) {
        String initialTab = intent == null ? null : intent.getStringExtra(EXTRA_INITIAL_TAB);
        requestedInitialTab = "devices".equals(initialTab)
                || "me".equals(initialTab)
                || "conversations".equals(initialTab)
                ? initialTab
                : null;
        activeTab = RootTabMemory.resolveInitialTab(requestedInitialTab, readLastRootTab(), preferredEntryTab);
    }

    /**
     * The login panel always shows first. Without session hints it stays idle with the button
     * enabled. Otherwise it tries getSession, then restoreSession. On success the session object
     * goes to refreshAllData, which then skips its own lookup. A not-ok result or any exception
     * falls through to the idle login state.
     */
    private void bootstrapSession() {
        showLogin(WechatSurfaceMapper.loginHintText());
        if (!apiClient.hasSessionHints()) {
            return;
        }
        setLoginLoading(true, "正在恢复上次登录状态...");
        executor.execute(() -> {
            try {
                BossApiClient.ApiResponse sessionResponse = apiClient.getSession();
                if (!sessionResponse.ok()) {
                    sessionResponse = apiClient.restoreSession();
                }
                if (sessionResponse.ok()) {
                    JSONObject session = sessionResponse.json.optJSONObject("session");
                    runOnUiThread(() -> {
                        // showContent must come first, because renderCurrentTab does nothing while
                        // the content panel is hidden.
                        showContent();
                        refreshAllData(session);
                    });
                    return;
                }
            } catch (Exception ignored) {
            }
            // Reached both on a not-ok response and on a swallowed exception, because the success
            // path returns early.
            runOnUiThread(() -> setLoginLoading(false, WechatSurfaceMapper.loginHintText()));
        });
    }

    /**
     * setLoginLoading disables the button until the request ends, so a second tap cannot queue
     * another login. A not-ok response shows the server message; an exception shows its message.
     */
    private void performAutoLogin() {
        setLoginLoading(true, "正在创建会话...");
        executor.execute(() -> {
            try {
                BossApiClient.ApiResponse response = apiClient.autoLogin();
                if (!response.ok()) {
                    runOnUiThread(() -> setLoginLoading(false, "登录失败：" + response.message()));
                    return;
                }
                JSONObject session = response.json.optJSONObject("session");
                runOnUiThread(() -> {
                    showContent();
                    refreshAllData(session);
                });
            } catch (Exception error) {
                runOnUiThread(() -> setLoginLoading(false, "登录链路异常：" + error.getMessage()));
            }
        });
    }

    /**
     * When sessionData is null, for example after a failed lookup, refreshAllData fetches the
     * session first.
     */
    private void refreshCurrentTab() {
        refreshAllData(sessionData);
    }

    /**
     * Fetches four data sets one after another on the worker thread, and each can fail on its own,
     * either with an exception or with ok() false. All results then go to the UI thread in one
     * block. There the old values are merged with the new through resolveRefreshValue, settings
     * update the preferred tab and the bound device, and the screen is redrawn.
     */
    private void refreshAllData(JSONObject currentSession) {
        setRefreshing(true);
        // The subtitle is cleared while loading; renderCurrentTab sets it again for the active
        // tab.
        topSubtitle.setText("");
        topSubtitle.setVisibility(View.GONE);
        executor.execute(() -> {
            JSONObject session = currentSession;
            // Only a refresh without a session looks one up. If getSession and restoreSession both
            // fail, all cached data is cleared and the login panel returns.
            if (session == null) {
                try {
                    BossApiClient.ApiResponse sessionResponse = apiClient.getSession();
                    if (!sessionResponse.ok()) {
                        sessionResponse = apiClient.restoreSession();
                    }
                    if (!sessionResponse.ok()) {
                        // Thrown so that a not-ok response and a network exception share the same
                        // catch path.
                        throw new IOException("SESSION_UNAVAILABLE");
                    }
                    session = sessionResponse.json.optJSONObject("session");
                } catch (Exception error) {
                    runOnUiThread(() -> {
                        setRefreshing(false);
                        sessionData = null;
                        conversationsData = null;
                        devicesData = null;
                        otaData = null;
                        showLogin("当前登录已失效或同步失败，请重新点击登录。");
                    });
                    return;
                }
            }

            // Each request has its own try, so a failure in one endpoint leaves the later ones
            // running; its response stays null and its flag false.
            BossApiClient.ApiResponse conversationResponse = null;
            boolean conversationsOk = false;
            try {
                conversationResponse = apiClient.getConversationHome();
                conversationsOk = conversationResponse.ok();
            } catch (Exception ignored) {
            }

            BossApiClient.ApiResponse devicesResponse = null;
            boolean devicesOk = false;
            try {
                devicesResponse = apiClient.getDevices();
                devicesOk = devicesResponse.ok();
            } catch (Exception ignored) {
            }

            BossApiClient.ApiResponse otaResponse = null;
            boolean otaOk = false;
            try {
                otaResponse = apiClient.getOtaStatus();
                otaOk = otaResponse.ok();
            } catch (Exception ignored) {
            }

            BossApiClient.ApiResponse settingsResponse = null;
            boolean settingsOk = false;
            try {
                settingsResponse = apiClient.getSettings();
                settingsOk = settingsResponse.ok();
            } catch (Exception ignored) {
            }

            // Copies into effectively final locals so the UI lambda can capture them.
            JSONObject finalSession = session;
            BossApiClient.ApiResponse finalConversationResponse = conversationResponse;
            BossApiClient.ApiResponse finalDevicesResponse = devicesResponse;
            BossApiClient.ApiResponse finalOtaResponse = otaResponse;
            BossApiClient.ApiResponse finalSettingsResponse = settingsResponse;
            boolean finalConversationsOk = conversationsOk;
            boolean finalDevicesOk = devicesOk;
            boolean finalOtaOk = otaOk;
            boolean finalSettingsOk = settingsOk;

            // This catch covers only the posting call; the posted block runs later on the UI
            // thread.
            try {
                runOnUiThread(() -> {
                    sessionData = finalSession;
                    // Each field passes its previous value, the newly parsed value and the ok
                    // flag; resolveRefreshValue decides which one is kept.
                    conversationsData = WechatSurfaceMapper.resolveRefreshValue(
                            conversationsData,
                            finalConversationResponse == null ? null : finalConversationResponse.json.optJSONArray("conversations"),
                            finalConversationsOk
                    );
                    devicesData = WechatSurfaceMapper.resolveRefreshValue(
                            devicesData,
                            finalDevicesResponse == null ? null : finalDevicesResponse.json.optJSONArray("devices"),
                            finalDevicesOk
                    );
                    // otaData keeps the whole response object, not a nested field; meBadgeFor
                    // reads "hasOta" from it.
                    otaData = WechatSurfaceMapper.resolveRefreshValue(
                            otaData,
                            finalOtaResponse == null ? null : finalOtaResponse.json,
                            finalOtaOk
                    );

                    JSONObject settings = finalSettingsResponse == null ? null : finalSettingsResponse.json.optJSONObject("settings");
                    JSONObject settingsUser = finalSettingsResponse == null ? null : finalSettingsResponse.json.optJSONObject("user");
                    // The preferred tab changes only when settings succeeded and contain a
                    // "settings" object; a missing key falls back to "conversations".
                    if (finalSettingsOk && settings != null) {
                        preferredEntryTab = settings.optString("preferredEntryPoint", "conversations");
                    }
                    // The bound device is updated on every successful settings call, so a response
                    // without "user" clears it. devicesData has already been updated above, so the
                    // name lookup uses the fresh list.
                    if (finalSettingsOk) {
                        updateBoundDeviceState(settingsUser);
                    }

                    // Runs before the redraw so the first render after login can switch to the
                    // preferred tab; once the user has tapped a tab it does nothing.
                    maybeApplyPreferredEntry();
                    renderCurrentTab();
                    // Clearing the refresh state after rendering recomputes the top button for the
                    // tab that is now active.
                    setRefreshing(false);
                    // Whether the toast appears depends on the active tab and which requests
                    // failed, as RootRefreshPolicy decides.
                    if (RootRefreshPolicy.shouldShowFailure(
                            activeTab,
                            !finalConversationsOk,
                            !finalDevicesOk,
                            !finalSettingsOk,
                            !finalOtaOk
                    )) {
                        showMessage("刷新失败，请稍后重试");
                    }
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    // Keeps the previous session when the new one is null.
                    sessionData = finalSession == null ? sessionData : finalSession;
                    maybeApplyPreferredEntry();
                    renderCurrentTab();
                    setRefreshing(false);
                    showMessage("刷新失败，请稍后重试");
                });
            }
        });
    }

    private void showLogin(String hint) {
        loginPanel.setVisibility(View.VISIBLE);
        contentPanel.setVisibility(View.GONE);
        setLoginLoading(false, hint);
    }

    private void showContent() {
        loginPanel.setVisibility(View.GONE);
        contentPanel.setVisibility(View.VISIBLE);
        // Passes false, so showing content neither persists the tab nor counts as a user choice.
        setActiveTab(activeTab, false);
    }

    private void setLoginLoading(boolean loading, String hint) {
        loginProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
        loginButton.setEnabled(!loading);
        loginButton.setText(loading ? "处理中..." : WechatSurfaceMapper.loginButtonLabel());
        loginHint.setText(hint);
    }

    /**
     * Only user taps and the back press to conversations pass true, which saves the tab and stops
     * later automatic tab changes.
     */
    private void setActiveTab(String tab, boolean userSelected) {
        activeTab = tab;
        if (userSelected) {
            userSelectedTab = true;
            persistLastRootTab(tab);
        }
        lastRootBackPressedAt = 0L;
        updateTabStyles();
        renderCurrentTab();
    }

    private void maybeApplyPreferredEntry() {
        if (userSelectedTab) {
            return;
        }
        // Uses the same resolution as applyInitialTab, run again because preferredEntryTab or the
        // saved tab may have changed since.
        activeTab = RootTabMemory.resolveInitialTab(requestedInitialTab, readLastRootTab(), preferredEntryTab);
    }

    private void renderCurrentTab() {
        // Does nothing while the login panel is showing, so data arriving then is drawn later,
        // when showContent runs.
        if (contentPanel.getVisibility() != View.VISIBLE) {
            return;
        }
        // The highlighted tab follows activeTab, whichever path changed it.
        updateTabStyles();
        switch (activeTab) {
            case "devices":
                updateHeader("设备", "这里管理已接入设备与账号状态。");
                // The top action is built here in its idle form; syncTopActionVisualState swaps in
                // the refreshing form.
                configureTopAction(WechatSurfaceMapper.rootTopAction(activeTab, false));
                renderDevicesRoot();
                break;
            case "me":
                updateHeader("我的", "");
                configureTopAction(WechatSurfaceMapper.rootTopAction(activeTab, false));
                renderMeRoot();
                break;
            case "conversations":
            default:
                updateHeader("会话", WechatSurfaceMapper.conversationsHeaderSubtitle());
                configureTopAction(WechatSurfaceMapper.rootTopAction(activeTab, false));
                renderConversationsRoot();
                break;
        }
    }

    private void updateHeader(String title, String subtitle) {
        topTitle.setText(title);
        topSubtitle.setText(subtitle);
        // Hidden for null or empty text; the me tab passes "".
        topSubtitle.setVisibility(subtitle == null || subtitle.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void updateTabStyles() {
        styleTab(tabConversations, "conversations".equals(activeTab));
        styleTab(tabDevices, "devices".equals(activeTab));
        styleTab(tabMe, "me".equals(activeTab));
    }

    private void styleTab(Button button, boolean active) {
        button.setBackgroundResource(active ? R.drawable.bg_tab_active : R.drawable.bg_tab_inactive);
        button.setTextColor(getColor(active ? R.color.boss_green : R.color.boss_text_muted));
    }

    private void configureTopAction(WechatSurfaceMapper.RootTopAction action) {
        refreshButton.setText(action.label);
        // compactStyle takes precedence over primaryStyle; when neither is set, the secondary text
        // style is used.
        BossUi.TopActionButtonStyle style = action.compactStyle
                ? BossUi.TopActionButtonStyle.COMPACT_ICON
                : action.primaryStyle
                ? BossUi.TopActionButtonStyle.PRIMARY_TEXT
                : BossUi.TopActionButtonStyle.SECONDARY_TEXT;
        BossUi.applyTopActionButtonStyle(this, refreshButton, style);
    }

    private void syncTopActionVisualState(boolean refreshing) {
        WechatSurfaceMapper.RootTopAction action = WechatSurfaceMapper.rootTopAction(activeTab, refreshing);
        configureTopAction(action);
        // Disabled only when the action is "refresh" and a refresh is running. A tab whose action
        // is "add_device" keeps its button enabled during a refresh.
        refreshButton.setEnabled(!"refresh".equals(action.actionKey) || !refreshing);
    }

    private void handleTopAction() {
        // Read in the idle form; any key other than the two handled below refreshes.
        String actionKey = WechatSurfaceMapper.rootTopAction(activeTab, false).actionKey;
        if ("add_device".equals(actionKey)) {
            startActivity(new Intent(this, DeviceEnrollmentActivity.class));
            return;
        }
        if ("create_group_chat".equals(actionKey)) {
            startActivity(new Intent(this, GroupCreateActivity.class));
            return;
        }
        refreshCurrentTab();
    }

    private void renderConversationsRoot() {
        screenContent.removeAllViews();
        // The hint pill is always added first, even when the list is empty.
        screenContent.addView(BossUi.buildHintPill(this, WechatSurfaceMapper.conversationsHintPillText()));

        if (conversationsData == null || conversationsData.length() == 0) {
            screenContent.addView(BossUi.buildEmptyCard(this, "当前没有会话数据。"));
            return;
        }

        for (int i = 0; i < conversationsData.length(); i++) {
            JSONObject item = conversationsData.optJSONObject(i);
            // Entries that are not JSON objects are skipped.
            if (item == null) {
                continue;
            }
            // Read once per row and captured by the click handler.
            String projectId = item.optString("projectId", "");
            String type = item.optString("conversationType", "");
            String folderKey = item.optString("folderKey", "");
            final WechatSurfaceMapper.ConversationRow row = WechatSurfaceMapper.toConversationRow(item);
            screenContent.addView(BossUi.buildConversationRow(this, row, v -> {
                // Rows of type "folder_archive" open a folder and need folderKey; every other row
                // needs projectId. A missing key shows a toast instead of opening anything. An
                // empty title opens as "未命名会话".
                if ("folder_archive".equals(type)) {
                    if (folderKey.isEmpty()) {
                        showMessage("缺少 folderKey");
                        return;
                    }
                    openConversationFolder(folderKey, row.threadTitle);
                    return;
                }
                if (projectId.isEmpty()) {
                    showMessage("缺少 projectId");
                    return;
                }
                openProject(projectId, row.threadTitle.isEmpty() ? "未命名会话" : row.threadTitle);
            }));
        }
    }

    private void renderDevicesRoot() {
        screenContent.removeAllViews();
        if (devicesData == null || devicesData.length() == 0) {
            screenContent.addView(BossUi.buildEmptyCard(this, "当前没有接入设备。"));
            return;
        }

        for (int i = 0; i < devicesData.length(); i++) {
            JSONObject item = devicesData.optJSONObject(i);
            if (item == null) {
                continue;
            }
            // Rows without an id still appear, but tapping them only shows a toast.
            String deviceId = item.optString("id", "");
            final WechatSurfaceMapper.DeviceRow row = WechatSurfaceMapper.toDeviceRow(item);
            screenContent.addView(BossUi.buildDeviceCard(this, row, v -> {
                if (deviceId.isEmpty()) {
                    showMessage("缺少 deviceId");
                    return;
                }
                openDevice(deviceId, row.title);
            }, null));
        }
    }

    private void renderMeRoot() {
        screenContent.removeAllViews();
        // Without a session, the name and account come from apiClient and the role is empty. With
        // a session, missing keys fall back to the same apiClient values, and "roleLabel" falls
        // back to "role".
        String displayName = sessionData == null ? apiClient.getDisplayName() : sessionData.optString("displayName", apiClient.getDisplayName());
        String account = sessionData == null ? apiClient.getAccountLabel() : sessionData.optString("account", apiClient.getAccountLabel());
        String role = sessionData == null ? "" : BossUi.formatRoleLabel(sessionData.optString("roleLabel", sessionData.optString("role", "")));

        screenContent.addView(BossUi.buildSimpleProfileHeader(
                this,
                displayName,
                account,
                role.isEmpty() ? "主控账号已启用安全保护" : role + " · 主控账号已启用安全保护"
        ));
        // The menu comes from WechatSurfaceMapper. Each row's badge comes from meBadgeFor, and a
        // tap goes to openMeEntry with the item key.
        for (WechatSurfaceMapper.MeMenuItem item : WechatSurfaceMapper.rootMeMenuItems()) {
            screenContent.addView(
                    BossUi.buildWechatMenuRow(
                            this,
                            item.title,
                            item.description,
                            null,
                            meBadgeFor(item.key),
                            v -> openMeEntry(item.key)
                    )
            );
        }
    }

    /**
     * A logout error from the server is ignored; local data is cleared and the login panel shown
     * in every case.
     */
    private void logout() {
        setRefreshing(true);
        executor.execute(() -> {
            try {
                apiClient.logout();
            } catch (Exception ignored) {
            }
            runOnUiThread(() -> {
                setRefreshing(false);
                sessionData = null;
                conversationsData = null;
                devicesData = null;
                otaData = null;
                showLogin("已退出登录。点击登录可重新进入系统。");
            });
        });
    }

    /**
     * Passes the id and display name as intent extras to the detail screen.
     */
    private void openProject(String projectId, String projectName) {
        Intent intent = new Intent(this, ProjectDetailActivity.class);
        intent.putExtra("project_id", projectId);
        intent.putExtra("project_name", projectName);
        startActivity(intent);
    }

    private void openConversationFolder(String folderKey, String folderName) {
        Intent intent = new Intent(this, ConversationFolderActivity.class);
        intent.putExtra("folder_key", folderKey);
        intent.putExtra("folder_name", folderName);
        startActivity(intent);
    }

    private void openDevice(String deviceId, String deviceName) {
        Intent intent = new Intent(this, DeviceDetailActivity.class);
        intent.putExtra("device_id", deviceId);
        intent.putExtra("device_name", deviceName);
        startActivity(intent);
    }

    /**
     * Keeps the pull-to-refresh spinner and the top button in the same state.
     */
    private void setRefreshing(boolean refreshing) {
        screenRefresh.setRefreshing(refreshing);
        syncTopActionVisualState(refreshing);
    }

    private void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Unknown keys show a toast containing the key instead of opening a screen.
     */
    private void openMeEntry(String entryKey) {
        switch (entryKey) {
            case "settings":
                startActivity(new Intent(this, SettingsActivity.class));
                return;
            case "skills":
                openSkillInventoryFromMe();
                return;
            case "security":
                startActivity(new Intent(this, SecurityActivity.class));
                return;
            case "ai_accounts":
                startActivity(new Intent(this, AiAccountsActivity.class));
                return;
            case "about":
                startActivity(new Intent(this, AboutActivity.class));
                return;
            case "ops":
                startActivity(new Intent(this, OpsCenterActivity.class));
                return;
            default:
                showMessage("暂未接入：" + entryKey);
        }
    }

    /**
     * Opens nothing without a device id. The name extra is added only when one is found.
     */
    private void openSkillInventoryFromMe() {
        String target = resolveSkillTargetDeviceId();
        if (target == null || target.isEmpty()) {
            showMessage("当前没有可确定的绑定设备，请先到设备页确认。");
            return;
        }

        Intent intent = new Intent(this, SkillInventoryActivity.class);
        intent.putExtra("device_id", target);
        String deviceName = resolveDeviceName(target);
        if (deviceName != null && !deviceName.isEmpty()) {
            intent.putExtra("device_name", deviceName);
        }
        startActivity(intent);
    }

    private void updateBoundDeviceState(JSONObject user) {
        // optString with a null fallback gives null when the key is missing, and also when there
        // is no user object.
        boundDeviceId = user == null ? null : user.optString("boundDeviceId", null);
        if (boundDeviceId != null && boundDeviceId.isEmpty()) {
            boundDeviceId = null;
        }
        // With a null id this gives null. With an id not in devicesData it keeps the earlier
        // boundDeviceName.
        boundDeviceName = resolveDeviceName(boundDeviceId);
    }

    /**
     * Tries, in order: the bound id if it appears in devicesData; the first device whose "account"
     * equals the session account; otherwise the first entry. Example: devices
     * [{id:"a",account:"x"},{id:"b",account:"y"}], no bound id, account "y" gives "b". The first
     * entry gives "" if it has no id, or null if it is not an object.
     */
    private String resolveSkillTargetDeviceId() {
        if (devicesData == null || devicesData.length() == 0) {
            return null;
        }

        if (boundDeviceId != null && !boundDeviceId.isEmpty()) {
            String matched = findDeviceId(devicesData, boundDeviceId);
            if (matched != null) {
                return matched;
            }
        }

        String account = sessionData == null ? apiClient.getAccountLabel() : sessionData.optString("account", apiClient.getAccountLabel());
        for (int i = 0; i < devicesData.length(); i++) {
            JSONObject item = devicesData.optJSONObject(i);
            if (item == null) {
                continue;
            }
            String deviceAccount = item.optString("account", "");
            // An empty session account never matches, even a device whose account is also empty.
            if (!account.isEmpty() && account.equals(deviceAccount)) {
                String id = item.optString("id", "");
                if (!id.isEmpty()) {
                    return id;
                }
                // Only the first device with the matching account is considered.
                break;
            }
        }

        if (devicesData.length() == 1) {
            JSONObject item = devicesData.optJSONObject(0);
            return item == null ? null : item.optString("id", "");
        }

        JSONObject first = devicesData.optJSONObject(0);
        return first == null ? null : first.optString("id", "");
    }

    /**
     * Returns targetId itself when some object entry has that id, and null otherwise, so it checks
     * presence rather than looking anything up.
     */
    private static String findDeviceId(JSONArray devices, String targetId) {
        if (targetId == null || targetId.isEmpty()) {
            return null;
        }
        for (int i = 0; i < devices.length(); i++) {
            JSONObject item = devices.optJSONObject(i);
            if (item != null && targetId.equals(item.optString("id", ""))) {
                return targetId;
            }
        }
        return null;
    }

    /**
     * Returns the matching device's "name", or the id when the entry has no name. When no entry
     * matches, it returns the cached boundDeviceName. A null id or a null list gives null.
     */
    private String resolveDeviceName(String deviceId) {
        if (deviceId == null || deviceId.isEmpty() || devicesData == null) {
            return null;
        }
        for (int i = 0; i < devicesData.length(); i++) {
            JSONObject item = devicesData.optJSONObject(i);
            if (item == null) {
                continue;
            }
            if (deviceId.equals(item.optString("id", ""))) {
                return item.optString("name", deviceId);
            }
        }
        return boundDeviceName;
    }

    /**
     * Only the "about" item gets a badge, "OTA", and only when the last OTA data has "hasOta"
     * true.
     */
    private String meBadgeFor(String entryKey) {
        if ("about".equals(entryKey)
                && otaData != null
                && otaData.optBoolean("hasOta", false)) {
            return "OTA";
        }
        return null;
    }

    /**
     * apply() writes in the background; readLastRootTab in the same process sees the new value at
     * once.
     */
    private void persistLastRootTab(String tab) {
        getSharedPreferences(UI_PREFS, MODE_PRIVATE)
                .edit()
                .putString(KEY_LAST_ROOT_TAB, tab)
                .apply();
    }

    /**
     * Returns null when the user has never tapped a tab.
     */
    private String readLastRootTab() {
        return getSharedPreferences(UI_PREFS, MODE_PRIVATE)
                .getString(KEY_LAST_ROOT_TAB, null);
    }
}
