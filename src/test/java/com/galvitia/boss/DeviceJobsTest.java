/*
 * Drives the device screens end to end: each test logs in, reaches a device screen through the
 * tabs or by launching it with device extras, works its widgets, and waits for the expected text
 * or toast. Results are checked twice. Once in the screen that made the change, and once in the
 * test server's JSON state or on a freshly reopened main screen, so a write must reach the server
 * and come back through a new load. The private helpers walk view trees to find rows, inputs and
 * clipboard text, and look up stored devices by id.
 */
package com.galvitia.boss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The devices' jobs (detail, edit, add, import, skills), driven through the real screens. */
public class DeviceJobsTest extends StandInTest {

    @Test
    public void detailShowsTheDeviceCardAndItsDescriptionRow() {
        // Waiting for a device name confirms the devices list has loaded before a row is tapped.
        MainActivity main = onTab(loggedIn(), R.id.tab_devices, "出差笔记本");
        clickText(main, "Studio 工作站");
        DeviceDetailActivity detail = openStarted(main, DeviceDetailActivity.class);
        waitForText(detail, "设备说明");
        ViewGroup content = detail.findViewById(R.id.screen_content);
        // The lookups go by child index: the card is the first child of the screen content and its
        // first child is the avatar text, and the description row is the second child. Reordering
        // the detail layout breaks these indices.
        ViewGroup card = (ViewGroup) content.getChildAt(0);
        assertEquals("工", ((TextView) card.getChildAt(0)).getText().toString());
        for (String text : new String[] {"Studio 工作站", "● 在线", "账号: owner@boss.local · 项目: boss-app / boss-server",
                "额度: 5h 62% · 7d 35%"}) {
            assertNotNull(text, findText(card, text));
        }
        // The description row joins the note, the address and the comma-separated project list
        // with " · ".
        assertNotNull(findText(content.getChildAt(1), "主力开发机，常驻在线 · http://192.168.1.20:7788 · 项目 boss-app, boss-server"));
    }

    @Test
    public void unknownDeviceShowsNotFound() {
        loggedIn();
        // The id has no record on the server, so the screen must show the not-found message rather
        // than an empty card.
        DeviceDetailActivity detail = launch(DeviceDetailActivity.class, "device_id", "dev-gone", "device_name", "旧设备");
        waitForText(detail, "设备不存在。");
    }

    @Test
    public void editSavesTheDeviceAndTheDetailAndDevicesTabShowIt() throws Exception {
        loggedIn();
        DeviceDetailActivity detail = launch(DeviceDetailActivity.class, "device_id", "dev-laptop", "device_name", "出差笔记本");
        waitForText(detail, "设备说明");
        clickText(detail, "编辑");
        waitUntil("edit dialog", () -> ShadowDialog.getLatestDialog() != null);
        // The dialog's inputs come back in view-tree order, so index i pairs with name, avatar,
        // address, note and projects in the arrays below. A dialog that reorders its fields breaks
        // this pairing.
        List<EditText> inputs = inputs(latestDialog().getWindow().getDecorView());
        String[] before = {"出差笔记本", "本", "http://10.0.0.8:7788", "出差时使用，平时合盖", "docs, scripts"};
        // The projects value holds an empty entry and a trailing comma. The assertions below
        // expect only docs and notes to survive, so blank entries must not be stored as projects.
        String[] after = {"旅行笔记本", "旅", "http://10.0.0.9:7788", "周末备用", "docs, , notes,"};
        for (int i = 0; i < before.length; i++) {
            assertEquals(before[i], inputs.get(i).getText().toString());
            inputs.get(i).setText(after[i]);
        }
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("设备已更新");
        // Waiting on the rebuilt description row proves the detail reloaded after the save, not
        // only that the toast appeared.
        waitForText(detail, "周末备用 · http://10.0.0.9:7788 · 项目 docs, notes");
        // Reads the server's own record, so persistence is checked apart from what the screen
        // shows.
        JSONObject stored = device("dev-laptop");
        assertEquals("旅行笔记本", stored.getString("name"));
        assertEquals("旅", stored.getString("avatar"));
        assertEquals("[\"docs\",\"notes\"]", stored.getJSONArray("projects").toString());

        // Reopening the main screen forces a fresh load. The devices tab must show the new name,
        // with the projects now joined by " / ".
        MainActivity main = onTab(reopenedMain(), R.id.tab_devices, "旅行笔记本");
        assertNotNull(findText(main.findViewById(R.id.screen_content), "账号: owner@boss.local · 项目: docs / notes"));
    }

    @Test
    public void addDeviceShowsTheEnrollmentAndContinuesToItsImportDraft() throws Exception {
        MainActivity main = onTab(loggedIn(), R.id.tab_devices, "出差笔记本");
        clickText(main, "+添加");
        DeviceEnrollmentActivity form = openStarted(main, DeviceEnrollmentActivity.class);
        List<EditText> inputs = inputs(form.findViewById(R.id.screen_content));
        // Inputs are taken by index. The third is prefilled with the logged-in account, the first
        // is the device name and the sixth is the project list.
        assertEquals("owner@boss.local", inputs.get(2).getText().toString());
        inputs.get(0).setText("Mac Studio");
        inputs.get(5).setText("web, api");
        clickText(form, "生成绑定草稿");
        waitForText(form, "绑定草稿已生成");
        // The enrollment is read as the first element and the device as the last element of their
        // arrays. This relies on the state holding no earlier enrollment and on a new device being
        // appended.
        JSONObject enrollment = server.state().getJSONArray("enrollments").getJSONObject(0);
        JSONArray devices = server.state().getJSONArray("devices");
        JSONObject created = devices.getJSONObject(devices.length() - 1);
        assertEquals(created.getString("id"), enrollment.getString("deviceId"));
        assertEquals("owner@boss.local", created.getString("account"));
        // The pairing code and token are read from the server record rather than written as fixed
        // text, so the check holds whatever values the server issued.
        waitForText(form, "设备 Mac Studio\npairingCode " + enrollment.getString("pairingCode")
                + "\ntoken " + enrollment.getString("token"));
        waitForText(form, enrollment.getString("status") + " · 到期 " + enrollment.getString("expiresAt"));

        clickText(form, "继续导入项目");
        DeviceImportDraftActivity draft = openStarted(form, DeviceImportDraftActivity.class);
        // The draft must open for the device just created, which it receives as the device_id
        // extra.
        assertEquals(created.getString("id"), draft.getIntent().getStringExtra("device_id"));
        waitForText(draft, "等待设备完成首次 heartbeat");

        // The typed "web, api" is shown on the reopened devices tab as "web / api".
        MainActivity again = onTab(reopenedMain(), R.id.tab_devices, "Mac Studio");
        assertNotNull(findText(again.findViewById(R.id.screen_content), "项目: web / api"));
    }

    @Test
    public void pullingToRefreshTheAddFormEndsTheSpinner() throws Exception {
        loggedIn();
        DeviceEnrollmentActivity form = launch(DeviceEnrollmentActivity.class);
        SwipeRefreshLayout layout = form.findViewById(R.id.screen_refresh_layout);
        pull(layout);
        // A spinner that never turns off makes this wait time out, so a pull on the form must
        // always end its refresh.
        waitUntil("spinner off", () -> !layout.isRefreshing());
    }

    @Test
    public void importAppliesTheSelectedThreadsToTheConversationsTab() throws Exception {
        loggedIn();
        DeviceDetailActivity detail = launch(DeviceDetailActivity.class, "device_id", "dev-studio", "device_name", "Studio 工作站");
        clickText(detail, "导入项目");
        DeviceImportDraftActivity draft = openStarted(detail, DeviceImportDraftActivity.class);
        waitForText(draft, "临时实验");
        // row climbs from the title text to the whole menu row, so each badge or thread count is
        // searched only within that one row.
        assertNotNull(findText(row(draft, "boss-app"), "2 个线程"));
        assertNotNull(findText(row(draft, "infra"), "2 个线程"));
        assertNotNull(findText(row(draft, "登录页调整"), "推荐"));
        assertNull(findText(row(draft, "临时实验"), "推荐"));
        // Tapping a row toggles its selection, and each picked row must then show the selected
        // badge.
        clickText(draft, "登录页调整");
        clickText(draft, "备份脚本");
        assertNotNull(findText(row(draft, "登录页调整"), "已选"));
        assertNotNull(findText(row(draft, "备份脚本"), "已选"));

        clickText(draft, "生成导入建议");
        waitForToast("已生成导入建议");
        waitForText(draft, "将导入 2 个线程");
        assertNotNull(findText(draft.findViewById(R.id.screen_content), "import · 推荐导入：最近活跃"));
        // The server draft must record exactly the two picked candidates, in this order.
        assertEquals("[\"cand-1\",\"cand-3\"]",
                server.state().getJSONObject("importDrafts").getJSONObject("dev-studio").getJSONArray("selectedCandidateIds").toString());

        clickText(draft, "应用导入");
        waitForToast("已应用导入");
        // After applying, the button reads the done label and is disabled.
        assertFalse(waitForText(draft, "已导入").isEnabled());
        assertNotNull(findText(draft.findViewById(R.id.screen_content), "状态 applied"));

        // The applied threads must appear on the conversations tab of a freshly loaded main
        // screen.
        MainActivity main = onTab(reopenedMain(), R.id.tab_conversations, "备份脚本");
        assertNotNull(findText(main.findViewById(R.id.screen_content), "登录页调整"));
    }

    @Test
    public void importSuggestionStaysDisabledWithNothingSelected() {
        loggedIn();
        DeviceImportDraftActivity draft = launch(DeviceImportDraftActivity.class, "device_id", "dev-studio", "device_name", "Studio 工作站");
        // With nothing selected the suggestion button starts disabled. Tapping the same thread
        // twice must return to that state, so a tap toggles the selection rather than only adding
        // to it.
        assertFalse(waitForText(draft, "生成导入建议").isEnabled());
        clickText(draft, "临时实验");
        assertTrue(findText(draft.getWindow().getDecorView(), "生成导入建议").isEnabled());
        clickText(draft, "临时实验");
        assertNull(findText(row(draft, "临时实验"), "已选"));
        assertFalse(findText(draft.getWindow().getDecorView(), "生成导入建议").isEnabled());
    }

    @Test
    public void skillsFromDetailCopyInvocationAndPath() {
        loggedIn();
        DeviceDetailActivity detail = launch(DeviceDetailActivity.class, "device_id", "dev-laptop", "device_name", "出差笔记本");
        clickText(detail, "查看技能");
        SkillInventoryActivity skills = openStarted(detail, SkillInventoryActivity.class);
        waitForText(skills, "weekly-report");
        // The meta line joins the skill's category and timestamp with " · ".
        assertNotNull(findText(row(skills, "weekly-report"), "汇总一周的提交与发布记录"));
        assertNotNull(findText(row(skills, "weekly-report"), "文档 · 2025-06-06T17:00:00+08:00"));
        // Both copy buttons write to the system clipboard. The invocation is a slash plus the
        // skill name, and the path points at the skill's SKILL.md.
        clickText(skills, "复制调用");
        assertEquals("/weekly-report", clipboard(skills));
        clickText(skills, "复制路径");
        assertEquals("~/.codex/skills/weekly-report/SKILL.md", clipboard(skills));
    }

    @Test
    public void skillsFromMeOpenTheBoundDevice() {
        MainActivity main = onTab(loggedIn(), R.id.tab_devices, "出差笔记本");
        main.findViewById(R.id.tab_me).performClick();
        clickText(main, "技能");
        // Opened from the Me tab rather than from a device detail, the skills screen still shows a
        // device. The subtitle names the Studio machine, and that device's skills are listed.
        SkillInventoryActivity skills = openStarted(main, SkillInventoryActivity.class);
        waitForText(skills, "release-check");
        assertNotNull(findText(skills.findViewById(R.id.screen_content), "api-contract"));
        assertEquals("Studio 工作站", ((TextView) skills.findViewById(R.id.screen_subtitle)).getText().toString());
    }

    /**
     * Clicks the tab and blocks until the given text appears in the screen content, so callers can
     * tap rows on that tab at once. It returns the same activity so calls can be chained.
     */
    private static MainActivity onTab(MainActivity main, int tabId, String loaded) {
        main.findViewById(tabId).performClick();
        waitUntil("\"" + loaded + "\" on the tab", () -> findText(main.findViewById(R.id.screen_content), loaded) != null);
        return main;
    }

    /** The menu row (title, subtitle, meta and badge) whose title holds the text. */
    private static View row(Activity activity, String title) {
        // Goes up two parents from the title text, which fits a text nested in one container
        // inside the row. If the title is absent, the null result is dereferenced and the test
        // fails with an exception.
        return (View) findText(activity.findViewById(R.id.screen_content), title).getParent().getParent();
    }

    /**
     * Searches depth-first, with children in index order, so the list follows the order used by
     * the index-based assertions. An EditText's own children are not searched.
     */
    private static List<EditText> inputs(View view) {
        List<EditText> found = new ArrayList<>();
        if (view instanceof EditText) {
            found.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(inputs(((ViewGroup) view).getChildAt(i)));
            }
        }
        return found;
    }

    /**
     * Scans the stored devices in order and returns the first id match. A missing id fails the
     * test with an AssertionError instead of returning null.
     */
    private JSONObject device(String id) throws Exception {
        JSONArray devices = server.state().getJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) {
            if (id.equals(devices.getJSONObject(i).getString("id"))) {
                return devices.getJSONObject(i);
            }
        }
        throw new AssertionError("no device " + id);
    }

    private static String clipboard(Activity activity) {
        ClipboardManager manager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Reads the first item of the primary clip as text. If nothing was copied this throws
        // rather than returning an empty string.
        return manager.getPrimaryClip().getItemAt(0).getText().toString();
    }
}
