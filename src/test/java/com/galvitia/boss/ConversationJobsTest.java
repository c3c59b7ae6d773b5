/*
 * Drives the conversation folder, thread info and group screens. It opens them from the main list
 * or a chat, renames threads and groups, creates groups and repairs group members. Each test logs
 * in, launches or opens screens, and performs taps, dialog input or button presses. It then checks
 * both the visible text and the projects stored in server.state(). Results from the info screens
 * are passed back to the chat by hand with receiveResult. The helpers gather every view in
 * pre-order to read visible texts or fill dialog inputs.
 */
package com.galvitia.boss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

public class ConversationJobsTest extends StandInTest {
    @Test
    public void folderListsItsThreadsAndOpensOne() {
        MainActivity main = loggedIn();
        // The folder row's text carries the device name and thread count. The folder screen shows
        // the folder name as its title and the device as its subtitle.
        clickText(main, "Studio 工作站 · 2 个线程");
        ConversationFolderActivity folder = openStarted(main, ConversationFolderActivity.class);
        waitForText(folder, "共 2 个线程");
        assertEquals("boss-app", folder.titleView.getText().toString());
        assertEquals("Studio 工作站", folder.subtitleView.getText().toString());
        waitForText(folder, "首页改版");
        clickText(folder, "聊天附件");
        waitForText(openStarted(folder, ProjectDetailActivity.class), "清单已读");
    }

    @Test
    public void conversationInfoRenamesAndOpensTheThread() {
        MainActivity main = loggedIn();
        ProjectDetailActivity chat = launch(ProjectDetailActivity.class, "project_id", "p-api", "project_name", "接口联调");
        clickText(chat, "信息");
        ConversationInfoActivity info = openStarted(chat, ConversationInfoActivity.class);
        waitForText(info, "th-api-01 · boss-server · 1 个参与线程");
        clickText(info, "来源线程 · boss-server");
        assertEquals("p-api", shadowOf(info).getNextStartedActivity().getStringExtra("project_id"));
        clickText(info, "线程详情");
        waitForText(openStarted(info, ProjectDetailActivity.class), "按最新消息时间排序");

        // Renaming updates the stored name. The new name then reaches the chat header through the
        // result handed back below, and the main list shows it after a restart.
        rename(info, "接口联调 v2");
        waitForToast("线程名已更新");
        assertEquals("接口联调 v2", project("p-api").optString("name"));
        // The info screen's result code and intent are delivered to the chat by hand, since the
        // two activities were built separately.
        shadowOf(chat).receiveResult(info.getIntent(), shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
        waitUntil("chat header", () -> chat.titleView.getText().toString().equals("接口联调 v2"));
        // onRestart is called directly so the main list reloads and shows the new thread name.
        main.onRestart();
        waitForText(main, "接口联调 v2");
    }

    @Test
    public void emptyThreadNameIsRefused() {
        loggedIn();
        ConversationInfoActivity info = launch(ConversationInfoActivity.class, "project_id", "p-api", "project_name", "接口联调");
        waitForText(info, "1 个参与线程");
        // A name made only of spaces is refused, and the stored name stays unchanged.
        rename(info, "  ");
        waitForToast("线程名不能为空");
        assertEquals("接口联调", project("p-api").optString("name"));
    }

    @Test
    public void groupFromAChatStartsWithTheOtherThreadsSelected() {
        loggedIn();
        ConversationInfoActivity info = launch(ConversationInfoActivity.class, "project_id", "p-api", "project_name", "接口联调");
        clickText(info, "发起群聊");
        GroupCreateActivity create = openStarted(info, GroupCreateActivity.class);
        // Starting from 接口联调, the other three threads are preselected. The group then has four
        // members, with the source thread first: p-api, p-ui, p-chat, p-notes.
        waitForText(create, "已选 3 个线程");
        clickText(create, "创建群聊");
        waitForToast("群聊已创建");
        waitForText(openStarted(create, ProjectDetailActivity.class), "群聊已创建，成员：接口联调、首页改版、聊天附件、周报整理");
        JSONObject group = newGroup();
        assertEquals("p-api", group.optString("sourceProjectId"));
        assertEquals("[\"p-api\",\"p-ui\",\"p-chat\",\"p-notes\"]", group.optJSONArray("memberProjectIds").toString());
        waitForText(reopenedMain(), group.optString("name"));
    }

    @Test
    public void groupFromTheListNeedsTwoAndShowsTheSelection() {
        MainActivity main = loggedIn();
        // Here refresh_button opens the group creation screen with nothing preselected.
        main.findViewById(R.id.refresh_button).performClick();
        GroupCreateActivity create = openStarted(main, GroupCreateActivity.class);
        TextView button = waitForText(create, "创建群聊");
        // No 已选 counter is shown before any pick, and creating stays disabled until two threads
        // are chosen.
        assertFalse(texts(create).contains("已选"));
        assertFalse(button.isEnabled());
        clickText(create, "周报整理");
        waitForText(create, "已选 1 个线程");
        assertTrue(texts(create).contains("已选"));
        assertFalse(waitForText(create, "创建群聊").isEnabled());
        clickText(create, "聊天附件");
        waitForText(create, "已选 2 个线程");
        clickText(create, "创建群聊");
        waitForToast("群聊已创建");
        openStarted(create, ProjectDetailActivity.class);
        JSONObject group = newGroup();
        assertFalse(group.has("sourceProjectId"));
        // Members are stored in tap order, 周报整理 then 聊天附件. Because no source thread was given,
        // sourceProjectId is absent.
        assertEquals("[\"p-notes\",\"p-chat\"]", group.optJSONArray("memberProjectIds").toString());
    }

    @Test
    public void groupInfoShowsMembersAndRenames() {
        loggedIn();
        ProjectDetailActivity chat = launch(ProjectDetailActivity.class, "project_id", "g-release", "project_name", "发布协调群");
        clickText(chat, "信息");
        GroupInfoActivity info = openStarted(chat, GroupInfoActivity.class);
        // One of the three members is marked as no longer valid, so the screen offers the 修复群成员
        // action and shows a 失效 tag.
        waitForText(info, "grp-release · 3 个成员");
        waitForText(info, "存在 1 个失效成员");
        waitForText(info, "当前群聊 · boss-server");
        waitForText(info, "scripts · 线程已失效");
        List<String> texts = texts(info);
        assertTrue(texts.contains("修复群成员") && texts.contains("当前") && texts.contains("失效"));
        rename(info, "发布群");
        waitForToast("群名已更新");
        assertEquals("发布群", project("g-release").optString("name"));
        waitUntil("renamed header", () -> texts(info).contains("发布群"));
    }

    @Test
    public void emptyGroupNameIsRefused() {
        loggedIn();
        GroupInfoActivity info = launch(GroupInfoActivity.class, "project_id", "g-release", "project_name", "发布协调群");
        waitForText(info, "3 个成员");
        rename(info, "");
        waitForToast("群名不能为空");
        assertEquals("发布协调群", project("g-release").optString("name"));
    }

    @Test
    public void repairReplacesTheMembers() {
        loggedIn();
        ProjectDetailActivity chat = launch(ProjectDetailActivity.class, "project_id", "g-release", "project_name", "发布协调群");
        clickText(chat, "去修复");
        GroupInfoActivity info = openStarted(chat, GroupInfoActivity.class);
        AlertDialog dialog = openRepair(info);
        ListView list = dialog.getListView();
        // The picker offers four threads with the two valid members already checked. Checking 聊天附件
        // as well replaces the member list with exactly those three, which drops the member that
        // was no longer valid.
        assertEquals(4, list.getCount());
        assertTrue(list.isItemChecked(item(dialog, "接口联调")) && list.isItemChecked(item(dialog, "首页改版")));
        assertFalse(list.isItemChecked(item(dialog, "聊天附件")));
        list.performItemClick(null, item(dialog, "聊天附件"), 0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast("群成员已更新");
        assertEquals("[\"p-api\",\"p-ui\",\"p-chat\"]", project("g-release").optJSONArray("memberProjectIds").toString());
        waitForText(info, "聊天附件");
        assertFalse(texts(info).contains("修复群成员"));
        shadowOf(chat).receiveResult(info.getIntent(), shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
        // The repair card must be gone only after the chat has finished refreshing from the
        // handed-back result.
        waitUntil("repair card gone", () -> !chat.refreshLayout.isRefreshing() && findText(chat.contentLayout, "去修复") == null);
    }

    @Test
    public void repairWithFewerThanTwoIsRefused() {
        loggedIn();
        GroupInfoActivity info = launch(GroupInfoActivity.class, "project_id", "g-release", "project_name", "发布协调群");
        AlertDialog dialog = openRepair(info);
        // Unchecking 首页改版 leaves only one member selected, so the update is refused and the stored
        // count stays at three.
        dialog.getListView().performItemClick(null, item(dialog, "首页改版"), 0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast("群聊至少需要 2 个真实线程成员");
        assertEquals(3, project("g-release").optJSONArray("memberProjectIds").length());
    }

    private AlertDialog openRepair(GroupInfoActivity info) {
        clickText(info, "修复群成员");
        // The picker is looked for only once it is the latest dialog and is showing.
        waitUntil("repair picker", () -> ShadowDialog.getLatestDialog() != null && latestDialog().isShowing());
        return latestDialog();
    }

    private static int item(AlertDialog dialog, String label) {
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            // Labels are matched by prefix, so a row that shows more text after the thread name
            // still matches.
            if (list.getItemAtPosition(i).toString().startsWith(label)) {
                return i;
            }
        }
        throw new AssertionError("no item " + label);
    }

    private static void rename(Activity screen, String name) {
        clickText(screen, "改名");
        AlertDialog dialog = latestDialog();
        List<View> views = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), views);
        // The rename dialog's inputs are all set to the new name. An empty name here exercises the
        // refusal path.
        for (View view : views) {
            if (view instanceof EditText) {
                ((EditText) view).setText(name);
            }
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static List<String> texts(Activity activity) {
        List<View> views = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), views);
        List<String> texts = new ArrayList<>();
        for (View view : views) {
            // Only the view's own visibility is checked, not that of its ancestors. A VISIBLE text
            // inside a hidden parent would still be listed.
            if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
                texts.add(((TextView) view).getText().toString());
            }
        }
        return texts;
    }

    private static void collect(View view, List<View> into) {
        // Each view is added before its children, which yields a pre-order list of the whole
        // subtree.
        into.add(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), into);
        }
    }

    private JSONObject newGroup() {
        JSONArray projects = server.state().optJSONArray("projects");
        // The newest project is taken to be the created group. The g-1 prefix tells it apart from
        // the seeded g-release.
        JSONObject last = projects.optJSONObject(projects.length() - 1);
        assertEquals("group", last.optString("conversationType"));
        assertTrue(last.optString("id").startsWith("g-1"));
        return last;
    }
}
