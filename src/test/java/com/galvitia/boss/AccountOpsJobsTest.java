/*
 * Drives the AI account screen and the ops center through their real views, then checks the JSON
 * that server.state() returns to confirm what was stored. Each test logs in with loggedIn, opens
 * the 我的 tab, taps an entry and waits for the screen to load. It then fills dialog fields found by
 * their hint text, presses dialog buttons, and waits for a toast or on-screen text before
 * asserting. The lookup helpers exact, card, find, field and spinner all walk the view tree
 * depth-first. The counts asserted assume the server starts with two accounts (主 GPT active, API
 * 容灾 with id acc-api) and two ops tickets.
 */
package com.galvitia.boss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The jobs of 我的 → AI 账号 and 我的 → 运维与修复, driven through the screens against the stand-in. */
public class AccountOpsJobsTest extends StandInTest {

    /**
     * The primary account's card carries the 当前 badge and a login guide. The backup card has
     * neither and offers 设为当前 instead. Because exact returns null for a missing label, assertNull
     * proves a badge is absent.
     */
    @Test
    public void listShowsActiveIdentityAndOneCardPerAccount() {
        Activity screen = accounts();
        waitForText(screen, "主 GPT · Studio Codex");
        waitForText(screen, "主 GPT · Master Codex Node · 已连接");
        ViewGroup main = card(screen, "主 GPT");
        assertNotNull(exact(main, "当前"));
        // exact would return null here and throw NullPointerException if the button were missing,
        // so this line also proves the button exists.
        assertFalse(exact(main, "当前主控").isEnabled());
        assertNotNull(exact(main, "登录指引"));
        ViewGroup api = card(screen, "API 容灾");
        assertNotNull(findText(api, "API 容灾 · OpenAI API · 待校验 · 已配置 Key"));
        assertNull(exact(api, "当前"));
        assertNull(exact(api, "登录指引"));
        assertNotNull(exact(api, "设为当前"));
    }

    /**
     * Signing in adds a new account and makes it active. The card shows 当前, and the stored
     * accountId equals the server's activeAccountId.
     */
    @Test
    public void signInWithOpenAiKeyListsTheNewAccountAsCurrent() throws Exception {
        Activity screen = accounts();
        clickText(screen, "登录 OpenAI 平台账号");
        fill("标签，例如 主 GPT", "手机 GPT");
        fill("OpenAI API Key", "sk-phone-1");
        press(AlertDialog.BUTTON_POSITIVE);
        waitForToast("OpenAI 平台账号已登录");
        waitForText(screen, "手机 GPT · OpenAI 平台账号");
        ViewGroup card = card(screen, "手机 GPT");
        assertNotNull(exact(card, "当前"));
        assertNotNull(findText(card, "主 GPT · OpenAI API · 待校验 · 已配置 Key"));
        JSONObject stored = stored("手机 GPT");
        // The key typed in the dialog is stored exactly as entered.
        assertEquals(stored.getString("accountId"), server.state().getString("activeAccountId"));
        assertEquals("sk-phone-1", stored.getString("apiKey"));
    }

    @Test
    public void signInRefusesAnEmptyLabelDisplayNameOrKey() throws Exception {
        Activity screen = accounts();
        // Each pass opens a fresh dialog and fills the key first, then blanks one field, so only
        // that field is empty. On the last pass, blanking the key field overwrites the sk-x just
        // typed.
        for (String blank : new String[] {"标签，例如 主 GPT", "显示名称", "OpenAI API Key"}) {
            // The toast record is cleared so that waitForToast checks this pass's refusal rather
            // than one from an earlier pass.
            ShadowToast.reset();
            clickText(screen, "登录 OpenAI 平台账号");
            fill("OpenAI API Key", "sk-x");
            fill(blank, "");
            press(AlertDialog.BUTTON_POSITIVE);
            waitForToast("标签、显示名称和 API Key 不能为空");
        }
        // All three refusals leave the account count at its starting two.
        assertEquals(2, server.state().getJSONArray("accounts").length());
    }

    /**
     * Binding a node reports the relay connection in a toast, makes the node the active account,
     * and stores its status as connected.
     */
    @Test
    public void bindCodexNodeMakesItCurrentAndShowsTheValidation() throws Exception {
        Activity screen = accounts();
        clickText(screen, "绑定电脑上的 Codex 节点");
        fill("标签，例如 主 GPT", "工作站 GPT");
        fill("显示名称", "Studio 节点");
        fill("节点 ID", "dev-studio");
        press(AlertDialog.BUTTON_POSITIVE);
        waitForToast("主 Agent relay 已接通（Studio 工作站）");
        waitForText(screen, "工作站 GPT · Studio 节点");
        assertNotNull(findText(card(screen, "工作站 GPT"), "主 GPT · Master Codex Node · 已连接"));
        JSONObject stored = stored("工作站 GPT");
        assertEquals(stored.getString("accountId"), server.state().getString("activeAccountId"));
        assertEquals("connected", stored.getString("status"));

        // The toast record is cleared first, so the refusal checked below cannot be satisfied by
        // the earlier success toast.
        ShadowToast.reset();
        clickText(screen, "绑定电脑上的 Codex 节点");
        fill("标签，例如 主 GPT", "空节点");
        press(AlertDialog.BUTTON_POSITIVE);
        waitForToast("标签、显示名称和节点 ID 不能为空");
        // Three accounts means the two seeded ones plus the bound node. The refused bind with only
        // a label added nothing.
        assertEquals(3, server.state().getJSONArray("accounts").length());
    }

    @Test
    public void createAndEditAnAccountKeepingTheStoredKey() throws Exception {
        Activity screen = accounts();
        clickText(screen, "新增");
        fill("标签，例如 主 GPT", "备用号");
        fill("显示名称", "Backup");
        fill("API Key", "sk-backup");
        spinner(0).setSelection(1);
        spinner(1).setSelection(1);
        press(AlertDialog.BUTTON_POSITIVE);
        waitForToast("AI 账号已新增");
        waitForText(screen, "备用号");
        assertNotNull(findText(card(screen, "备用号"), "备用 GPT · OpenAI API · 待校验 · 已配置 Key"));
        assertEquals("backup", stored("备用号").getString("role"));

        clickText(screen, "OpenAI API 备用");
        assertEquals("", field("API Key").getText().toString());
        fill("显示名称", "API 备用 2");
        press(AlertDialog.BUTTON_POSITIVE);
        waitForToast("AI 账号已更新");
        waitUntil("edited card", () -> findText(card(screen, "API 容灾"), "API 备用 2") != null);
        assertEquals("sk-stand-in-0001", stored("API 容灾").getString("apiKey"));
    }

    @Test
    public void editorRefusesAnEmptyLabelOrDisplayName() throws Exception {
        Activity screen = accounts();
        // The same rule is checked twice: in the editor for an existing account, and in the
        // new-account dialog where only the label is filled. The account count stays at two.
        for (String blank : new String[] {"标签，例如 主 GPT", "显示名称"}) {
            ShadowToast.reset();
            clickText(screen, "OpenAI API 备用");
            fill(blank, "");
            press(AlertDialog.BUTTON_POSITIVE);
            waitForToast("标签和显示名称不能为空");
        }
        clickText(screen, "新增");
        fill("标签，例如 主 GPT", "无名");
        press(AlertDialog.BUTTON_POSITIVE);
        waitForToast("标签和显示名称不能为空");
        assertEquals(2, server.state().getJSONArray("accounts").length());
    }

    @Test
    public void makeCurrentThenValidate() throws Exception {
        Activity screen = accounts();
        // Switching the current account moves activeAccountId to acc-api and moves the 当前 badge.
        // The former primary card then offers 设为当前.
        exact(card(screen, "API 容灾"), "设为当前").performClick();
        waitForToast("已切换当前主控");
        // card is called inside the lambda, so each poll searches the current view tree instead of
        // reusing views found before the list redrew.
        waitUntil("API 容灾 current", () -> exact(card(screen, "API 容灾"), "当前") != null);
        assertEquals("acc-api", server.state().getString("activeAccountId"));
        assertNotNull(exact(card(screen, "主 GPT"), "设为当前"));

        // Validation reports the model in its toast and changes the stored status to connected.
        exact(card(screen, "API 容灾"), "校验连接").performClick();
        waitForToast("API 容灾 连接正常，模型 gpt-4.1。");
        waitUntil("validated", () -> findText(card(screen, "API 容灾"), "API 容灾 · OpenAI API · 已连接") != null);
        assertEquals("connected", stored("API 容灾").getString("status"));
    }

    @Test
    public void loginGuideThenDeleteAfterConfirmation() throws Exception {
        Activity screen = accounts();
        exact(card(screen, "主 GPT"), "登录指引").performClick();
        assertNotNull(findText(latestDialog().getWindow().getDecorView(), "请到绑定设备 Studio 工作站 上"));
        // The guide dialog is dismissed so that latestDialog refers to the delete confirmation
        // that opens next.
        latestDialog().dismiss();

        exact(card(screen, "主 GPT"), "删除账号").performClick();
        // Before the confirmation is pressed, both accounts still exist on the server.
        assertEquals(2, server.state().getJSONArray("accounts").length());
        press(AlertDialog.BUTTON_POSITIVE);
        waitForToast("AI 账号已删除");
        waitUntil("card gone", () -> exact(screen.getWindow().getDecorView(), "主 GPT") == null);
        assertEquals(1, server.state().getJSONArray("accounts").length());
        // After the active account is deleted, the remaining account becomes active and shows the
        // 当前 badge.
        assertEquals("acc-api", server.state().getString("activeAccountId"));
        assertNotNull(exact(card(screen, "API 容灾"), "当前"));
    }

    @Test
    public void opsCenterApprovesAndVerifiesTickets() throws Exception {
        MainActivity main = loggedIn();
        main.findViewById(R.id.tab_me).performClick();
        clickText(main, "运维与修复");
        Activity screen = openStarted(main, OpsCenterActivity.class);
        waitForText(screen, "active：");
        waitForText(screen, "relay_heartbeat_timeout");
        assertNotNull(findText(card(screen, "重启出差笔记本 relay"), "pending · not_started · dev-laptop"));
        assertNotNull(findText(card(screen, "清理构建缓存"), "等待复查磁盘占用"));

        exact(card(screen, "重启出差笔记本 relay"), "批准修复").performClick();
        waitForToast("修复工单已批准");
        waitUntil("approved", () -> findText(card(screen, "重启出差笔记本 relay"), "approved · executed") != null);
        assertEquals("approved", ticket("ticket-1").getString("approvalStatus"));

        exact(card(screen, "重启出差笔记本 relay"), "验证修复").performClick();
        waitForToast("修复结果已验证");
        waitUntil("verified", () -> findText(card(screen, "重启出差笔记本 relay"), "复查通过") != null);
        assertEquals("passed", ticket("ticket-1").getJSONObject("verification").getString("status"));

        // The second verify produces the same toast text as the first, so the record is cleared to
        // make the wait observe the new toast.
        ShadowToast.reset();
        exact(card(screen, "清理构建缓存"), "验证修复").performClick();
        waitForToast("修复结果已验证");
        waitForText(screen, "idle：");
        assertEquals("verified", ticket("ticket-2").getString("executionStatus"));
    }

    private Activity accounts() {
        // This is the shared entry path for the account tests. It returns only once the 账号列表
        // header is shown.
        MainActivity main = loggedIn();
        main.findViewById(R.id.tab_me).performClick();
        clickText(main, "AI 账号");
        Activity screen = openStarted(main, AiAccountsActivity.class);
        waitForText(screen, "账号列表");
        return screen;
    }

    /** The TextView whose text is exactly the given one, or null. */
    private static TextView exact(View view, String text) {
        // A matching node is returned before its children are searched, so the first match in
        // pre-order wins. Comparing the whole string keeps 当前 from matching 当前主控.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = exact(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The card (row and its buttons) whose title is exactly the given one. */
    private static ViewGroup card(Activity screen, String title) {
        waitUntil("card " + title, () -> exact(screen.getWindow().getDecorView(), title) != null);
        // The title is searched for again after the wait, and the view three parents above the
        // title's TextView is taken as the card. Any change to that nesting in the screen's layout
        // changes which group is returned.
        return (ViewGroup) exact(screen.getWindow().getDecorView(), title).getParent().getParent().getParent();
    }

    private static <T extends View> T find(View view, Class<T> type, int[] index) {
        // index is a one-element array, so one countdown is shared across the whole recursion. For
        // example, with {2} the first match sees 2, the second sees 1, and the third sees 0 and is
        // returned.
        if (type.isInstance(view) && index[0]-- == 0) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, index);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static EditText field(String hint) {
        View root = latestDialog().getWindow().getDecorView();
        // Each pass restarts the search from the dialog root to fetch the i-th EditText and
        // compares its hint. Once i passes the last field, find returns null and assertNotNull
        // fails with the hint's name, which ends the otherwise open loop.
        for (int i = 0; ; i++) {
            EditText input = find(root, EditText.class, new int[] {i});
            assertNotNull("no field " + hint, input);
            // String.valueOf turns a null hint into the text "null", so the comparison never
            // throws.
            if (hint.equals(String.valueOf(input.getHint()))) {
                return input;
            }
        }
    }

    private static void fill(String hint, String text) {
        field(hint).setText(text);
    }

    private static Spinner spinner(int index) {
        // Spinners are counted in tree order within the latest dialog. The result is null if the
        // dialog has fewer than index + 1 of them.
        return find(latestDialog().getWindow().getDecorView(), Spinner.class, new int[] {index});
    }

    private static void press(int button) {
        latestDialog().getButton(button).performClick();
    }

    private JSONObject stored(String label) throws Exception {
        // The first account whose label matches is returned. optString yields an empty string for
        // an account without a label, so such an account never matches a real label.
        JSONArray accounts = server.state().getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            if (label.equals(accounts.getJSONObject(i).optString("label"))) {
                return accounts.getJSONObject(i);
            }
        }
        throw new AssertionError("no stored account " + label);
    }

    private JSONObject ticket(String id) throws Exception {
        // Tickets are read from ops.tickets and matched on ticketId. A missing ticket fails the
        // test with an AssertionError.
        JSONArray tickets = server.state().getJSONObject("ops").getJSONArray("tickets");
        for (int i = 0; i < tickets.length(); i++) {
            if (id.equals(tickets.getJSONObject(i).optString("ticketId"))) {
                return tickets.getJSONObject(i);
            }
        }
        throw new AssertionError("no ticket " + id);
    }
}
