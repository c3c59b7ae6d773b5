/*
 * Drives the main screen and the screens under its Me tab. This covers login, session restore, tab
 * switching, pull to refresh, settings, security and the about page, checking both the views and
 * the test server's JSON state. Tests steer the server directly to reach failure branches: they
 * refuse logins, fail one path or stop it. They also read and edit the client's shared preferences
 * to seed or inspect the stored session. The helpers flatten a tappable row's texts into one
 * "|"-terminated string so a single assertion can match several fields, and they judge a tab's
 * highlight by its text colour and background resource.
 */
package com.galvitia.boss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

/** The root screen's jobs, driven through the real screens against the stand-in. */
public class RootJobsTest extends StandInTest {

    @Test
    public void loginListsConversationsOrShowsTheRefusal() {
        // While logins are refused, the error text shows and the content panel stays hidden.
        // Passing null then lifts the refusal, so the same activity can retry.
        server.refuseLogins("登录入口已关闭");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        clickText(activity, "进入会话");
        waitForText(activity, "登录失败：登录入口已关闭");
        assertFalse(shown(activity));

        server.refuseLogins(null);
        clickText(activity, "进入会话");
        waitUntil("content", () -> shown(activity));
        waitForText(activity, "接口联调");
        // Each text in the flattened row ends with "|". So "|2|" matches a field whose whole text
        // is 2, not a 2 inside a longer text.
        assertTrue(row(activity, "接口联调").contains("会话列表接口现在按最新消息时间排序。|"));
        assertTrue(row(activity, "接口联调").contains("|2|"));
        assertTrue(row(activity, "boss-app").contains("|1|"));
        String group = row(activity, "发布协调群");
        // The flattened row is passed as the failure message so a mismatch shows what the row
        // actually held.
        assertTrue(group, group.contains("主 Agent：旧版发布脚本 已失效，请修复群成员后再下发。|") && group.contains("|1|"));
    }

    @Test
    public void startRestoresAStoredOrStaleSessionAndElseStaysOnLogin() {
        loggedIn();
        MainActivity stored = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil("content", () -> shown(stored));
        waitForText(stored, "接口联调");

        // With a stale cookie, start-up must still reach content and must replace the stored
        // cookie. Only when both the cookie and restore_token are removed does the app stay on the
        // login screen.
        prefs().edit().putString("session_cookie", "boss_session=stale").commit();
        MainActivity restored = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForText(restored, "接口联调");
        assertTrue(shown(restored));
        assertNotEquals("boss_session=stale", prefs().getString("session_cookie", ""));

        prefs().edit().remove("session_cookie").remove("restore_token").commit();
        MainActivity none = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForText(none, "进入会话");
        assertFalse(shown(none));
    }

    @Test
    public void tabsShowDevicesAndMeAndOpenTheirActions() {
        MainActivity activity = loggedIn();
        waitForText(activity, "接口联调");
        assertTab(activity, R.id.tab_conversations);
        // The same header button opens group creation on the conversations tab and enrollment on
        // the devices tab, so its action depends on the active tab.
        activity.findViewById(R.id.refresh_button).performClick();
        waitForText(openStarted(activity, GroupCreateActivity.class), "发起群聊");

        activity.findViewById(R.id.tab_devices).performClick();
        assertTab(activity, R.id.tab_devices);
        assertTrue(row(activity, "Studio 工作站").contains("账号: owner@boss.local · 项目: boss-app / boss-server|额度: 5h 62% · 7d 35%|"));
        assertTrue(row(activity, "出差笔记本").contains("项目: docs / scripts|额度: 5h 100% · 7d 88% · 当前离线|"));
        activity.findViewById(R.id.refresh_button).performClick();
        waitForText(openStarted(activity, DeviceEnrollmentActivity.class), "添加设备");

        activity.findViewById(R.id.tab_me).performClick();
        assertTab(activity, R.id.tab_me);
        waitForText(activity, "Boss 管理员");
        waitForText(activity, "owner@boss.local");
        // Of the Me rows checked, only the about row carries the OTA badge.
        for (String title : new String[] {"账号与安全", "设置", "运维与修复", "AI 账号", "技能"}) {
            assertFalse(title, row(activity, title).contains("OTA"));
        }
        assertTrue(row(activity, "关于").contains("|OTA|"));

        // A new MainActivity opens on Me, the tab active before it was built, so the active tab
        // carries over to a new instance.
        MainActivity relaunched = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil("content", () -> shown(relaunched));
        assertEquals("我的", title(relaunched));
        assertTab(relaunched, R.id.tab_me);

        // Back on a non-conversations tab switches to conversations instead of finishing the
        // activity.
        activity.onBackPressed();
        assertEquals("会话", title(activity));
        assertTab(activity, R.id.tab_conversations);
    }

    @Test
    public void pullToRefreshReloadsAndReportsAFailedCall() throws Exception {
        MainActivity activity = loggedIn();
        waitForText(activity, "周报整理");
        // The rename goes through the API client, not the screen, so seeing it after a pull proves
        // the pull reloads from the server.
        new BossApiClient(activity).renameConversation("p-notes", "周报归档", false);
        pull(activity.findViewById(R.id.screen_refresh));
        waitForText(activity, "周报归档");

        activity.findViewById(R.id.tab_me).performClick();
        // Failing the OTA path makes a pull on the Me tab fail, which must surface as the
        // refresh-failed toast.
        server.failPath("api/v1/user/ota");
        pull(activity.findViewById(R.id.screen_refresh));
        waitForToast("刷新失败，请稍后重试");

        // Clearing the recorded toasts keeps the next wait from matching the earlier failure
        // toast.
        ShadowToast.reset();
        activity.findViewById(R.id.tab_conversations).performClick();
        // With the server stopped, the failed refresh must keep the list already loaded, so the
        // renamed title stays visible.
        server.stop();
        pull(activity.findViewById(R.id.screen_refresh));
        waitForToast("刷新失败，请稍后重试");
        waitForText(activity, "周报归档");
    }

    @Test
    public void settingsLoadSaveAndSetTheEntryTab() throws Exception {
        loggedIn();
        SettingsActivity settings = launch(SettingsActivity.class);
        // The save button in the header is enabled only after a load, so waiting on it means the
        // toggles now hold the server's values.
        waitUntil("settings loaded", () -> settings.headerActionButton.isEnabled());
        assertTrue(toggle(settings, "启用实时刷新").isChecked());
        assertTrue(toggle(settings, "显示风险徽标").isChecked());
        assertTrue(toggle(settings, "危险操作前确认").isChecked());
        toggle(settings, "启用实时刷新").performClick();
        toggle(settings, "显示风险徽标").performClick();
        // Spinner position 1 is expected to save as the "devices" entry point.
        spinner(settings).setSelection(1);
        clickText(settings, "保存");
        waitForToast("设置已保存");
        JSONObject saved = server.state().getJSONObject("settings");
        assertFalse(saved.getBoolean("liveUpdates"));
        assertFalse(saved.getBoolean("showRiskBadges"));
        assertTrue(saved.getBoolean("confirmDangerousActions"));
        assertEquals("devices", saved.getString("preferredEntryPoint"));

        SettingsActivity reloaded = launch(SettingsActivity.class);
        waitUntil("settings loaded", () -> reloaded.headerActionButton.isEnabled());
        assertFalse(toggle(reloaded, "启用实时刷新").isChecked());
        assertFalse(toggle(reloaded, "显示风险徽标").isChecked());
        assertTrue(toggle(reloaded, "危险操作前确认").isChecked());
        assertEquals("devices", spinner(reloaded).getSelectedItem());

        // A new main screen must open on the devices tab, following the saved entry point.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil("devices tab", () -> shown(main) && "设备".equals(title(main)));
        assertTab(main, R.id.tab_devices);
    }

    @Test
    public void settingsSaveIsRefusedBeforeALoad() {
        // No login happens here, so the settings load fails. performClick still runs the listener
        // on a disabled view, so the toast proves the save handler itself refuses before a load.
        SettingsActivity settings = launch(SettingsActivity.class);
        waitForText(settings, "设置加载失败：");
        assertFalse(settings.headerActionButton.isEnabled());
        settings.headerActionButton.performClick();
        waitForToast("设置尚未加载完成，请先刷新成功后再保存。");
    }

    @Test
    public void securityShowsTheSessionOpensDevicesAndLogsOut() throws Exception {
        // The controller is kept so a new intent can later be delivered to this same activity.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        clickText(main, "进入会话");
        waitUntil("content", () -> shown(main));
        main.findViewById(R.id.tab_me).performClick();
        clickText(main, "账号与安全");
        SecurityActivity security = openStarted(main, SecurityActivity.class);
        waitForText(security, "账号 owner@boss.local · ");
        waitForText(security, "登录方式 native_auto_login");

        clickText(security, "打开设备页");
        // The devices link carries FLAG_ACTIVITY_SINGLE_TOP. Delivered with newIntent it switches
        // the existing main screen to devices, and a fresh activity built from the same intent
        // also opens there.
        Intent toDevices = shadowOf(security).getNextStartedActivity();
        assertTrue((toDevices.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
        controller.newIntent(toDevices);
        waitUntil("devices tab", () -> "设备".equals(title(main)));
        assertTab(main, R.id.tab_devices);
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, toDevices).setup().get();
        SwipeRefreshLayout refresh = opened.findViewById(R.id.screen_refresh);
        waitUntil("devices loaded", () -> shown(opened) && !refresh.isRefreshing() && "设备".equals(title(opened)));
        // After back returns to conversations, a pull must end its spinner and leave the
        // conversations title in place.
        opened.onBackPressed();
        pull(refresh);
        waitUntil("refreshed", () -> !refresh.isRefreshing());
        assertEquals("会话", title(opened));

        main.findViewById(R.id.tab_me).performClick();
        clickText(main, "账号与安全");
        security = openStarted(main, SecurityActivity.class);
        // The cookie is captured before logout and then replayed directly against the session
        // endpoint. A 401 proves the server ended the session, not only that the local copy was
        // cleared.
        String cookie = prefs().getString("session_cookie", "");
        clickText(security, "退出登录");
        SecurityActivity closing = security;
        waitUntil("security closed", closing::isFinishing);
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + "/api/auth/session").openConnection();
        connection.setRequestProperty("Cookie", cookie);
        assertEquals(401, connection.getResponseCode());
        // Logout must start a MainActivity that shows the login screen with the content panel
        // hidden.
        MainActivity after = openStarted(security, MainActivity.class);
        waitForText(after, "进入会话");
        assertFalse(shown(after));
    }

    @Test
    public void aboutShowsTheVersionAndChecksAndAppliesTheUpdate() throws Exception {
        MainActivity main = loggedIn();
        main.findViewById(R.id.tab_me).performClick();
        clickText(main, "关于");
        AboutActivity about = openStarted(main, AboutActivity.class);
        // The expected version comes from BuildConfig, so the check follows whatever the build
        // sets.
        waitForText(about, "v" + BuildConfig.VERSION_NAME);
        waitForText(about, "发现新版本 2.6.0");
        waitForText(about, "状态 available");

        clickText(about, "检查更新");
        waitForToast("已检查更新");
        // After checking, checkedAt must no longer hold its initial value.
        assertNotEquals("2025-06-12T18:30:00+08:00", server.state().getJSONObject("ota").getString("checkedAt"));

        clickText(about, "立即更新");
        waitForToast("已提交更新");
        // Applying the update must set the server status to ready, and the screen must then show
        // it.
        assertEquals("ready", server.state().getJSONObject("ota").getString("status"));
        waitForText(about, "状态 ready");
    }

    private static SharedPreferences prefs() {
        // The client's preferences file, which tests edit directly to seed session_cookie and
        // restore_token or to read session_cookie back.
        return RuntimeEnvironment.getApplication().getSharedPreferences("boss_native_client", Context.MODE_PRIVATE);
    }

    private static boolean shown(MainActivity activity) {
        // The logged-in content counts as shown only while content_panel is visible. Otherwise the
        // login view is up.
        return activity.findViewById(R.id.content_panel).getVisibility() == View.VISIBLE;
    }

    private static String title(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.top_title)).getText().toString();
    }

    /** The texts of the tappable row holding the given text, each followed by "|". */
    private static String row(Activity activity, String text) {
        // Climbs from the text to its first clickable ancestor, the row. If no ancestor is
        // clickable, it stops at the root and flattens the whole tree.
        View view = waitForText(activity, text);
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        return texts(view);
    }

    private static String texts(View view) {
        // A TextView, including the buttons and toggles that extend it, adds its text and ends the
        // recursion. A group adds its children's texts in order, and any other view adds nothing.
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "|";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            builder.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return builder.toString();
    }

    /**
     * All three tabs are checked each time, so exactly one may look active, with green text and
     * the active background. The others must show muted text and the inactive background.
     */
    private static void assertTab(MainActivity activity, int activeId) {
        for (int id : new int[] {R.id.tab_conversations, R.id.tab_devices, R.id.tab_me}) {
            Button tab = activity.findViewById(id);
            boolean active = id == activeId;
            assertEquals(activity.getColor(active ? R.color.boss_green : R.color.boss_text_muted), tab.getCurrentTextColor());
            assertEquals(active ? R.drawable.bg_tab_active : R.drawable.bg_tab_inactive,
                    shadowOf(tab.getBackground()).getCreatedFromResId());
        }
    }

    private static CompoundButton toggle(Activity activity, String text) {
        // Finds the view whose own text is the label, which for a toggle is the CompoundButton
        // itself. A label held by another kind of view fails the cast.
        return (CompoundButton) findText(activity.getWindow().getDecorView(), text);
    }

    private static Spinner spinner(Activity activity) {
        // Returns the first Spinner found in depth-first order over the whole window.
        return find(activity.getWindow().getDecorView(), Spinner.class);
    }

    /**
     * Searches pre-order and depth-first, returning the first view of the type or null if none
     * exists.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
