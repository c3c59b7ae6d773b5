/*
 * Exercises the chat screen, ProjectDetailActivity, and the goals, versions and forward-target
 * screens it opens. It covers sending text, attaching files and images, copying and forwarding
 * through the long-press menu, multi-select bundles, group dispatch plans, and goal editing.
 * chat() logs in once per test, launches the chat for a project id and waits until refreshLayout
 * stops refreshing. Tests then act on views and check both the screen and the server's state JSON.
 * Picker and forward results are fed back by hand through Robolectric's shadow activity.
 */
package com.galvitia.boss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.core.content.FileProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

public class ChatJobsTest extends StandInTest {
    private boolean signedIn;

    @Test
    public void opensAConversationWithHeaderBubblesAndQuickActions() {
        MainActivity main = loggedIn();
        clickText(main, "接口联调");
        ProjectDetailActivity chat = openStarted(main, ProjectDetailActivity.class);
        waitForText(chat, "已改为 7 天");
        waitForText(chat, "boss-server · 设备：Studio 工作站");
        assertTrue(outgoing(bubble(chat, "restoreToken 过期时间")));
        assertFalse(outgoing(bubble(chat, "已改为 7 天")));
        waitForText(chat, "项目目标");
        waitForText(chat, "版本记录");
    }

    @Test
    public void sendsTextShowsItAtOnceAndTheReplyFollows() {
        ProjectDetailActivity chat = chat("p-notes");
        EditText input = chat.findViewById(R.id.project_chat_input);
        View send = chat.findViewById(R.id.project_chat_send);
        // A message of only spaces is refused with a toast, and p-notes keeps its two stored
        // messages.
        input.setText("   ");
        send.performClick();
        waitForToast("请输入消息内容");
        assertEquals(2, messages("p-notes").length());

        input.setText("周报加上发布数据");
        send.performClick();
        // This is checked right after the click with no wait, so the disabled attach button, the
        // 发送中 marker and the outgoing bubble must all appear before the reply does.
        assertFalse(chat.findViewById(R.id.project_chat_attach).isEnabled());
        assertTrue(findText(chat.findViewById(R.id.screen_content), "发送中") != null);
        assertTrue(outgoing(bubble(chat, "周报加上发布数据")));
        waitForText(chat, "收到：周报加上发布数据");
        // Once the reply arrives, the attach button is enabled again and the input has been
        // cleared.
        waitUntil("composer free", () -> chat.findViewById(R.id.project_chat_attach).isEnabled());
        assertEquals("", input.getText().toString());
    }

    @Test
    public void leavingTheChatWhileASendIsAnsweredDoesNotCrash() throws Exception {
        loggedIn();
        // The ActivityController is built directly rather than through chat(), so the test keeps
        // it and can destroy the activity later.
        ActivityController<ProjectDetailActivity> controller = Robolectric.buildActivity(ProjectDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProjectDetailActivity.class).putExtra("project_id", "p-notes")).setup();
        ProjectDetailActivity chat = controller.get();
        waitUntil("chat loaded", () -> !chat.refreshLayout.isRefreshing());
        ((EditText) chat.findViewById(R.id.project_chat_input)).setText("先走了");
        chat.findViewById(R.id.project_chat_send).performClick();
        // The answer's callback is left queued on the main looper, to run after the chat is gone.
        for (int i = 0; i < 500 && messages("p-notes").length() < 4; i++) {
            Thread.sleep(20);
        }
        Thread.sleep(500);
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(chat.isDestroyed());
    }

    @Test
    public void attachesAFileAnalysesItAndOpensIt() throws Exception {
        ProjectDetailActivity chat = chat("p-chat");
        // In UTF-8 these bytes total 23: 上线步骤 takes 12, each newline 1, "1. " 3 and 打包 6. The size
        // label is therefore expected as "23 B · 可分析".
        byte[] bytes = "上线步骤\n1. 打包\n".getBytes(StandardCharsets.UTF_8);
        File source = pick(chat, "文件", "steps.txt", bytes);
        waitForToast("附件已发送，可手动发起分析");
        waitForText(chat, "steps.txt");
        waitForText(chat, bytes.length + " B · 可分析");
        String id = lastAttachment("p-chat").optString("attachmentId");
        // The server keeps the uploaded bytes as Base64 under attachmentFiles, keyed by the
        // attachment's id.
        assertEquals(Base64.getEncoder().encodeToString(bytes), server.state().optJSONObject("attachmentFiles").optString(id));

        clickText(chat, "AI 分析");
        waitForText(chat, "共 2 行，首行：上线步骤");

        assertTrue(source.delete());
        // The picker launch is cleared first, so the next started activity seen here is the
        // chooser.
        shadowOf(chat).clearNextStartedActivities();
        clickText(chat, "steps.txt");
        waitUntil("chooser", () -> shadowOf(chat).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("com.galvitia.boss.fileprovider", view.getData().getAuthority());
        assertTrue(java.util.Arrays.equals(bytes, Files.readAllBytes(source.toPath())));
    }

    @Test
    public void anImageAsksForConfirmationWithNameAndSize() throws Exception {
        ProjectDetailActivity chat = chat("p-chat");
        // Three hundred zero bytes give the "300 B" shown in the confirmation dialog.
        pick(chat, "图片", "shot.png", new byte[300]);
        // Waiting for an androidx AlertDialog to be the latest dialog ensures its text is read
        // only once the confirmation is showing.
        waitUntil("confirm dialog", () -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        assertTrue(findText(latestDialog().getWindow().getDecorView(), "shot.png · 300 B") != null);
        latestDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitForText(chat, "图片 shot.png");
        assertEquals("image", lastAttachment("p-chat").optString("attachmentKind"));
    }

    @Test
    public void longPressCopiesAndForwardsOneMessage() {
        ProjectDetailActivity chat = chat("p-api");
        // Menu position 2 copies the message. The clipboard receives the full message text, even
        // though the bubble was found by a prefix of it.
        menu(chat, "会话列表接口现在按", 2);
        ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("会话列表接口现在按最新消息时间排序。", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Menu position 0 forwards a single message. p-notes then ends with a forward_single
        // message whose source title is 接口联调.
        menu(chat, "已改为 7 天", 0);
        forwardToNotes(chat);
        JSONObject last = last("p-notes");
        assertEquals("forward_single", last.optString("kind"));
        assertEquals("接口联调", last.optJSONObject("forwardSource").optString("sourceThreadTitle"));
        waitForText(chat("p-notes"), "转发自 接口联调");
    }

    @Test
    public void multiSelectForwardsTwoMessagesAsOneBundle() {
        ProjectDetailActivity chat = chat("p-api");
        View forward = chat.findViewById(R.id.project_chat_multi_forward);
        // Menu position 1 starts multi-select with this bubble. Tapping a second bubble adds it,
        // and forward becomes enabled only once two messages are selected.
        menu(chat, "已改为 7 天", 1);
        waitForText(chat, "已选择 1 条");
        assertFalse(forward.isEnabled());
        bubble(chat, "会话列表接口现在按").performClick();
        waitForText(chat, "已选择 2 条");
        assertTrue(forward.isEnabled());
        forward.performClick();
        forwardToNotes(chat);
        JSONObject last = last("p-notes");
        assertEquals("forward_bundle", last.optString("kind"));
        assertEquals(2, last.optJSONObject("forwardBundle").optInt("itemCount"));
        waitForText(chat("p-notes"), "共 2 条 · 会话列表接口");
    }

    @Test
    public void aGroupPlanIsConfirmedAndTheRepliesArrive() {
        // Confirming the plan dispatches the message to the member threads. p-ui receives the
        // echoed reply, the pending-approval card goes away, and the plan's status on the server
        // becomes confirmed.
        ProjectDetailActivity chat = planIn("g-release");
        latestDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitForText(chat, "汇总：2 个线程已回复");
        waitForText(chat, "首页改版 · ");
        assertNull(findText(chat.getWindow().getDecorView(), "等待你批准主 Agent 下发"));
        assertEquals("收到：准备发布 2.6.0", last("p-ui").optString("body"));
        assertEquals("confirmed", project("g-release").optJSONArray("dispatchPlans").optJSONObject(0).optString("status"));
    }

    @Test
    public void aRejectedPlanEndsAndItsCardGoes() {
        ProjectDetailActivity chat = planIn("g-release");
        // The negative button rejects the plan. Its card leaves the chat, and the stored status
        // becomes rejected.
        latestDialog().getButton(Dialog.BUTTON_NEGATIVE).performClick();
        waitForToast("已拒绝主 Agent 推荐");
        waitUntil("card gone", () -> findText(chat.getWindow().getDecorView(), "等待你批准主 Agent 下发") == null);
        assertEquals("rejected", project("g-release").optJSONArray("dispatchPlans").optJSONObject(0).optString("status"));
    }

    @Test
    public void goalsAreCreatedEditedAndToggled() {
        ProjectDetailActivity chat = chat("p-api");
        clickText(chat, "项目目标");
        ProjectGoalsActivity goals = openStarted(chat, ProjectGoalsActivity.class);
        waitForText(goals, "会话接口全部走 v1 路径");
        // The header action opens the new-goal dialog. 编辑 and 标记完成 act on the first matching goal
        // row, leaving two of three goals done.
        goals.findViewById(R.id.screen_header_action).performClick();
        save("补上接口文档");
        waitForText(goals, "补上接口文档");
        clickText(goals, "编辑");
        save("会话接口全走 v1");
        waitForText(goals, "会话接口全走 v1");
        clickText(goals, "标记完成");
        waitForText(goals, "已完成 2 / 3");

        // A new activity built from the same intent loads the goals again, so these checks show
        // that the changes reached the server and did not stay in the first screen's views.
        ProjectGoalsActivity again = Robolectric.buildActivity(ProjectGoalsActivity.class, goals.getIntent()).setup().get();
        waitForText(again, "已完成 2 / 3");
        waitForText(again, "补上接口文档");
        waitForText(again, "会话接口全走 v1");
    }

    @Test
    public void versionsListTheProjectsRecords() {
        ProjectDetailActivity chat = chat("p-api");
        clickText(chat, "版本记录");
        ProjectVersionsActivity versions = openStarted(chat, ProjectVersionsActivity.class);
        waitForText(versions, "v0.9 会话接口");
        waitForText(versions, "支持 restoreToken 恢复登录。");
    }

    /**
     * Waiting until refreshLayout stops refreshing ensures the chat's messages have loaded before
     * the caller looks for bubbles.
     */
    private ProjectDetailActivity chat(String projectId) {
        if (!signedIn) {
            loggedIn();
            signedIn = true;
        }
        ProjectDetailActivity chat = launch(ProjectDetailActivity.class, "project_id", projectId);
        waitUntil("chat loaded", () -> !chat.refreshLayout.isRefreshing());
        return chat;
    }

    private ProjectDetailActivity planIn(String groupId) {
        // Sending to a group does not post the message straight away. The toast reports it is
        // waiting for approval, a dialog lists the recommended threads, and the chat shows a
        // pending confirmation card.
        ProjectDetailActivity chat = chat(groupId);
        ((EditText) chat.findViewById(R.id.project_chat_input)).setText("准备发布 2.6.0");
        chat.findViewById(R.id.project_chat_send).performClick();
        waitForToast("消息已发送，等待你批准主 Agent 下发。");
        assertTrue(findText(latestDialog().getWindow().getDecorView(), "推荐线程：接口联调、首页改版") != null);
        waitForText(chat, "当前确认状态：待确认");
        return chat;
    }

    /** Picks a file through the attach sheet; the host answers the picker with a FileProvider uri. */
    private static File pick(ProjectDetailActivity chat, String label, String name, byte[] bytes) throws Exception {
        // FileProvider caches its roots statically, but each test here gets a new data dir.
        java.lang.reflect.Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, so it must be made accessible before it can be read
        // and cleared.
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        // FileProvider.getUriForFile throws IllegalArgumentException for a file outside the
        // provider's configured paths. The file is therefore written under
        // cache/attachment-downloads.
        File file = new File(chat.getCacheDir(), "attachment-downloads/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        chat.findViewById(R.id.project_chat_attach).performClick();
        // The attach sheet is the latest dialog, and the given label picks the file or image
        // option.
        findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(chat).getNextStartedActivityForResult();
        Uri uri = FileProvider.getUriForFile(chat, "com.galvitia.boss.fileprovider", file);
        // The provider answers name, size and type; the bytes come as a plain stream, since closing a
        // provider's file stream needs java.io opened to Robolectric on this JDK.
        shadowOf(chat.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
        // The reply reuses the captured picker intent, so the chat receives it as the result of
        // its own picker request.
        shadowOf(chat).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        return file;
    }

    private static void menu(ProjectDetailActivity chat, String text, int item) {
        // Long-pressing the bubble opens a list dialog, and the item is chosen by position with no
        // row view passed.
        bubble(chat, text).performLongClick();
        latestDialog().getListView().performItemClick(null, item, item);
    }

    private void forwardToNotes(ProjectDetailActivity chat) {
        // The forward target is built from the intent the chat started for a result. 周报整理 is
        // picked as the destination, and RESULT_OK is handed back to the chat by hand once the
        // target finishes.
        ShadowActivity.IntentForResult started = shadowOf(chat).getNextStartedActivityForResult();
        ForwardTargetActivity target = Robolectric.buildActivity(ForwardTargetActivity.class, started.intent).setup().get();
        clickText(target, "周报整理");
        waitUntil("forwarded", target::isFinishing);
        shadowOf(chat).receiveResult(started.intent, Activity.RESULT_OK, null);
    }

    private static void save(String text) {
        ((EditText) firstEdit(latestDialog().getWindow().getDecorView())).setText(text);
        latestDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
    }

    private static View firstEdit(View view) {
        // The search runs in pre-order, and the loop stops as soon as a child subtree returns an
        // EditText.
        View found = view instanceof EditText ? view : null;
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = firstEdit(((ViewGroup) view).getChildAt(i));
        }
        return found;
    }

    /** The message root (a child of the chat's content) that shows the text. */
    private static View bubble(Activity activity, String text) {
        // Starting from the text view, this climbs parents until the parent is screen_content. The
        // result is the message's root row, which is what receives clicks and long-presses.
        View view = waitForText(activity, text);
        while (((View) view.getParent()).getId() != R.id.screen_content) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static boolean outgoing(View bubble) {
        // The mask keeps the horizontal bits together with the relative-direction flag. So a
        // bubble laid out with END counts as outgoing, and one with START or an absolute RIGHT
        // does not.
        return (((LinearLayout) bubble).getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == Gravity.END;
    }

    private JSONArray messages(String projectId) {
        return project(projectId).optJSONArray("messages");
    }

    private JSONObject last(String projectId) {
        JSONArray messages = messages(projectId);
        // The message at index length - 1 is the newest one on the server. optJSONObject returns
        // null if the array is empty.
        return messages.optJSONObject(messages.length() - 1);
    }

    private JSONObject lastAttachment(String projectId) {
        // This reads the first attachment of the project's newest message.
        return last(projectId).optJSONArray("attachments").optJSONObject(0);
    }
}
