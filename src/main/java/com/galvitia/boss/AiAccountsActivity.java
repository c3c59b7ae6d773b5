/*
 * Shows the AI accounts returned by the backend and lets the user add, edit, activate, validate
 * and delete them, or onboard an OpenAI API key or a Master Codex Node through short guided
 * dialogs. Each network call runs on the inherited executor and posts its result back with
 * runOnUiThread, because views may only be touched on the UI thread. reload() fetches the account
 * list and hands the JSON to renderAccounts, which rebuilds the whole screen. Every successful
 * change calls reload() again, so the list is never patched in place. Each call sets refreshing on
 * before it starts, and it is cleared either in renderAccounts or in the failure branch of that
 * call.
 */
package com.galvitia.boss;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no per-account state of its own; each card's buttons capture the JSONObject from the
 * latest render, so actions use the ids and fields as they were when the list was drawn.
 */
public class AiAccountsActivity extends BossScreenActivity {
    /**
     * The value arrays and label arrays are paired by index: the editor's spinners show the
     * labels, and the selected position indexes straight into the values, so the two arrays must
     * keep the same length and order.
     */
    private static final String[] ROLE_VALUES = {"primary", "backup", "api_fallback"};
    private static final String[] ROLE_LABELS = {"主 GPT", "备用 GPT", "API 容灾"};
    private static final String[] PROVIDER_VALUES = {"master_codex_node", "openai_api"};
    private static final String[] PROVIDER_LABELS = {"Master Codex Node", "OpenAI API"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The header action opens the general editor with no account, which makes the save a
        // create rather than an update.
        configureScreen("AI 账号", "OpenAI API / Master Codex Node");
        setHeaderAction("新增", v -> openAccountEditor(null, null));
        // Clears the content area before the first fetch, so nothing stale shows while reload()
        // runs.
        replaceContent();
        reload();
    }

    @Override
    protected void reload() {
        // Refreshing stays on until renderAccounts finishes on success, or until the catch branch
        // below clears it.
        setRefreshing(true);
        executor.execute(() -> {
            try {
                BossApiClient.ApiResponse response = apiClient.getAccounts();
                // A response that is not ok is turned into an exception, so the server's message
                // reaches the same failure card as a network or parse error.
                if (!response.ok()) {
                    throw new IllegalStateException(response.message());
                }
                // The lambda captures response.json from the worker thread and renders it on the
                // UI thread.
                runOnUiThread(() -> renderAccounts(response.json));
            } catch (Exception exception) {
                runOnUiThread(() -> {
                    setRefreshing(false);
                    // The whole content area is replaced by one error card that carries the
                    // exception message, so no partial list is left behind.
                    replaceContent(BossUi.buildEmptyCard(this, "AI 账号加载失败：" + exception.getMessage()));
                });
            }
        });
    }

    /**
     * Rebuilds the screen from scratch in a fixed order: intro row, active identity, onboarding
     * entries, account list. A missing "accounts" array or "activeIdentity" object comes back from
     * optJSONArray/optJSONObject as null, and the section builders handle null.
     */
    private void renderAccounts(JSONObject data) {
        JSONArray accounts = data.optJSONArray("accounts");
        JSONObject activeIdentity = data.optJSONObject("activeIdentity");
        // Clears whatever an earlier render or error card left before the new sections are
        // appended.
        replaceContent();
        appendContent(BossUi.buildWechatMenuRow(
                this,
                "AI 账号",
                "这里统一管理主 GPT、备用 GPT 与 API 容灾账号。",
                "OpenAI API 可以在手机直接登录；Master Codex Node 仍然在绑定设备上完成登录。",
                null,
                null));

        appendContent(buildActiveIdentityCard(activeIdentity));
        appendContent(buildOnboardingEntrySection());
        appendContent(buildAccountsSection(accounts));
        // Refreshing is cleared only after every section has been appended.
        setRefreshing(false);
    }

    /**
     * Builds the row for the identity currently in control, joining its fields with " · " and
     * putting "-" in for any missing field, for example label "Main", displayName "Work" gives
     * "Main · Work".
     */
    private LinearLayout buildActiveIdentityCard(JSONObject activeIdentity) {
        // A null identity, which means the response had no such object, gets a fixed row that asks
        // the user to add or enable an account.
        if (activeIdentity == null) {
            return BossUi.buildWechatMenuRow(
                    this,
                    "当前主控身份",
                    "当前没有可用账号。",
                    "请先新增或启用一个账号。",
                    null,
                    null);
        }
        return BossUi.buildWechatMenuRow(
                this,
                "当前主控身份",
                activeIdentity.optString("label", "AI 账号") + " · " + activeIdentity.optString("displayName", "-"),
                activeIdentity.optString("roleLabel", "-") + " · "
                        + activeIdentity.optString("providerLabel", "-") + " · "
                        + activeIdentity.optString("statusLabel", "-"),
                null,
                null);
    }

    /**
     * Returns a vertical container with a header row, then either one empty card or one card per
     * account in server order.
     */
    private LinearLayout buildAccountsSection(JSONArray accounts) {
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        // The header's second line changes with the list: it says the list is empty when accounts
        // is null or has length 0, and otherwise tells the user to tap to edit.
        container.addView(BossUi.buildWechatMenuRow(
                this,
                "账号列表",
                (accounts == null || accounts.length() == 0) ? "当前还没有 AI 账号。" : "点开可编辑，按钮可激活、校验或删除。",
                null,
                null,
                null));
        // A null array and an empty array are treated alike, and both stop here after the empty
        // card.
        if (accounts == null || accounts.length() == 0) {
            container.addView(BossUi.buildEmptyCard(this, "尚未配置任何 AI 账号。"));
            return container;
        }
        for (int index = 0; index < accounts.length(); index += 1) {
            JSONObject item = accounts.optJSONObject(index);
            // Entries that are not JSON objects, such as a string or null in the array, are
            // skipped without a message.
            if (item != null) {
                container.addView(buildAccountCard(item));
            }
        }
        return container;
    }

    /**
     * Offers two entry points to onboarding. Only the OpenAI row carries a badge, and each row
     * opens its own dialog.
     */
    private LinearLayout buildOnboardingEntrySection() {
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.addView(BossUi.buildWechatMenuRow(
                this,
                "登录 OpenAI 平台账号",
                "填写 API Key 后直接设为当前主控。",
                "适合手机端直连主 Agent。",
                "推荐",
                v -> openOpenAiOnboardingDialog()));
        container.addView(BossUi.buildWechatMenuRow(
                this,
                "绑定电脑上的 Codex 节点",
                "把这台 Mac 上的 Codex / ChatGPT Plus 节点接回主 Agent。",
                "登录发生在绑定设备上。",
                null,
                v -> openMasterNodeOnboardingDialog()));
        return container;
    }

    /**
     * Builds one account's card: a tappable summary row that opens the editor, then a row of
     * action buttons. The login guide button is added only for Master Codex Node accounts.
     */
    private LinearLayout buildAccountCard(JSONObject account) {
        // Prefers the server's "statusLabel" and falls back to the raw "status", then to "-".
        String status = account.optString("statusLabel", account.optString("status", "-"));
        // Subtitle example: roleLabel "Backup", providerLabel "OpenAI API", statusLabel "Ready"
        // and apiKeyConfigured true give "Backup · OpenAI API · Ready", followed by the
        // key-configured suffix.
        String subtitle = account.optString("roleLabel", "-") + " · "
                + account.optString("providerLabel", "-") + " · "
                + status
                + (account.optBoolean("apiKeyConfigured") ? " · 已配置 Key" : "");
        StringBuilder detailBuilder = new StringBuilder(account.optString("displayName", "-"));
        // optString with no fallback returns an empty string for a missing key, so each optional
        // part, and its " · " separator, is added only when the field is present and non-empty.
        if (!account.optString("accountIdentifier").isEmpty()) {
            detailBuilder.append(" · ").append(account.optString("accountIdentifier", "-"));
        }
        if (!account.optString("nodeLabel").isEmpty()) {
            detailBuilder.append(" · ").append(account.optString("nodeLabel", "-"));
        }

        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.addView(BossUi.buildWechatMenuRow(
                this,
                account.optString("label", "未命名账号"),
                detailBuilder.toString(),
                subtitle,
                account.optBoolean("isActive") ? "当前" : null,
                v -> openAccountEditor(account, null)));

        // The active account's button shows the current-control text and is disabled, since
        // activating it again would change nothing. Other accounts get the highlighted activate
        // button.
        Button activateButton = BossUi.buildMiniActionButton(this, account.optBoolean("isActive") ? "当前主控" : "设为当前", !account.optBoolean("isActive"));
        activateButton.setEnabled(!account.optBoolean("isActive"));
        activateButton.setOnClickListener(v -> activateAccount(account));

        Button deleteButton = BossUi.buildMiniActionButton(this, "删除账号", false);
        deleteButton.setOnClickListener(v -> confirmDeleteAccount(account));

        Button validateButton = BossUi.buildMiniActionButton(this, "校验连接", false);
        validateButton.setOnClickListener(v -> validateAccount(account));

        // Stays null for any provider other than master_codex_node, and the null picks the
        // three-button row below.
        Button loginGuideButton = null;
        if ("master_codex_node".equals(account.optString("provider"))) {
            loginGuideButton = BossUi.buildMiniActionButton(this, "登录指引", false);
            loginGuideButton.setOnClickListener(v -> showMasterNodeLoginGuide(account));
        }

        // Button order is activate, then the optional login guide, then validate, then delete.
        container.addView(loginGuideButton == null
                ? BossUi.buildInlineActionRow(this, activateButton, validateButton, deleteButton)
                : BossUi.buildInlineActionRow(this, activateButton, loginGuideButton, validateButton, deleteButton));
        return container;
    }

    /**
     * Shows a one-button dialog telling the user that this provider logs in on the bound device
     * and not on the phone, and that they should come back and run the connection check
     * afterwards.
     */
    private void showMasterNodeLoginGuide(JSONObject account) {
        String nodeLabel = account.optString("nodeLabel");
        // A blank nodeLabel falls back to nodeId. If both are blank, a generic device phrase goes
        // into the message instead.
        if (nodeLabel == null || nodeLabel.trim().isEmpty()) {
            nodeLabel = account.optString("nodeId");
        }
        String message = "主 GPT 不在手机里直接登录。\n\n请到绑定设备 "
                + (nodeLabel == null || nodeLabel.trim().isEmpty() ? "绑定设备" : nodeLabel)
                + " 上打开 Codex / ChatGPT Plus 会话完成登录。\n"
                + "登录完成后，回到这里点“校验连接”，确认主 Agent relay 已经接通。";
        new AlertDialog.Builder(this)
                .setTitle("主 GPT 登录指引")
                .setMessage(message)
                .setPositiveButton("知道了", null)
                .show();
    }

    /**
     * Opens a form prefilled with a default label, display name and model. Pressing the positive
     * button trims every field and passes the values to submitOpenAiOnboarding. The account
     * identifier starts empty and is optional.
     */
    private void openOpenAiOnboardingDialog() {
        EditText labelInput = BossUi.buildInput(this, "标签，例如 主 GPT", false);
        labelInput.setText("主 GPT");
        EditText displayNameInput = BossUi.buildInput(this, "显示名称", false);
        displayNameInput.setText("OpenAI 平台账号");
        EditText accountIdentifierInput = BossUi.buildInput(this, "账号标识 / 备注", false);
        EditText modelInput = BossUi.buildInput(this, "模型，例如 gpt-5.4", false);
        modelInput.setText("gpt-5.4");
        EditText apiKeyInput = BossUi.buildInput(this, "OpenAI API Key", false);
        // The password variation masks the API key while it is typed.
        apiKeyInput.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(BossUi.buildFormCell(this, "标签", "建议使用 主 GPT", labelInput));
        content.addView(BossUi.buildFormCell(this, "显示名称", "会展示在账号列表中", displayNameInput));
        content.addView(BossUi.buildFormCell(this, "账号标识", "可填邮箱、账号名或自定义备注", accountIdentifierInput));
        content.addView(BossUi.buildFormCell(this, "模型", "例如 gpt-5.4", modelInput));
        content.addView(BossUi.buildFormCell(this, "API Key", "填写后会直接登录并设为当前主控", apiKeyInput));

        // The fields are read when the button is pressed, not when the dialog is built, so they
        // hold whatever the user typed.
        new AlertDialog.Builder(this)
                .setTitle("登录 OpenAI 平台账号")
                .setView(scrollingForm("手机端直接输入 OpenAI API Key，登录成功后立即设为当前主控。", content))
                .setNegativeButton("取消", null)
                .setPositiveButton("登录", (dialog, which) -> submitOpenAiOnboarding(
                        labelInput.getText().toString().trim(),
                        displayNameInput.getText().toString().trim(),
                        accountIdentifierInput.getText().toString().trim(),
                        modelInput.getText().toString().trim(),
                        apiKeyInput.getText().toString().trim()))
                .show();
    }

    /**
     * Works like the OpenAI onboarding form but collects node ID and node name in place of an API
     * key, and passes six trimmed values to submitMasterNodeOnboarding.
     */
    private void openMasterNodeOnboardingDialog() {
        EditText labelInput = BossUi.buildInput(this, "标签，例如 主 GPT", false);
        labelInput.setText("主 GPT");
        EditText displayNameInput = BossUi.buildInput(this, "显示名称", false);
        displayNameInput.setText("绑定电脑上的 Codex 节点");
        EditText accountIdentifierInput = BossUi.buildInput(this, "账号标识 / 备注", false);
        EditText nodeIdInput = BossUi.buildInput(this, "节点 ID", false);
        EditText nodeLabelInput = BossUi.buildInput(this, "节点名称", false);
        EditText modelInput = BossUi.buildInput(this, "模型，例如 gpt-5.4", false);
        modelInput.setText("gpt-5.4");

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(BossUi.buildFormCell(this, "标签", "建议使用 主 GPT", labelInput));
        content.addView(BossUi.buildFormCell(this, "显示名称", "会展示在账号列表中", displayNameInput));
        content.addView(BossUi.buildFormCell(this, "账号标识", "可填账号名或自定义备注", accountIdentifierInput));
        content.addView(BossUi.buildFormCell(this, "节点 ID", "本机 Codex 节点的唯一标识", nodeIdInput));
        content.addView(BossUi.buildFormCell(this, "节点名称", "例如 Mac Studio", nodeLabelInput));
        content.addView(BossUi.buildFormCell(this, "模型", "例如 gpt-5.4", modelInput));

        // The positive button dismisses the dialog, so if validation in the submit method rejects
        // the input, the user has to open the form again.
        new AlertDialog.Builder(this)
                .setTitle("绑定电脑上的 Codex 节点")
                .setView(scrollingForm("主 GPT 不在手机里直接登录，请在绑定设备上的 Codex / ChatGPT Plus 会话里登录后再回来校验。", content))
                .setNegativeButton("取消", null)
                .setPositiveButton("绑定", (dialog, which) -> submitMasterNodeOnboarding(
                        labelInput.getText().toString().trim(),
                        displayNameInput.getText().toString().trim(),
                        accountIdentifierInput.getText().toString().trim(),
                        nodeIdInput.getText().toString().trim(),
                        nodeLabelInput.getText().toString().trim(),
                        modelInput.getText().toString().trim()))
                .show();
    }

    /**
     * The form scrolls, so the dialog's buttons stay on screen. A message goes at the form's top:
     * the dialog can't share its height between a message and a view.
     */
    private View scrollingForm(String message, LinearLayout content) {
        // A null message, which is what the general editor passes, leaves the content unchanged.
        // Otherwise the message view is inserted at index 0 of the caller's layout, so it sits
        // above the first form cell.
        if (message != null) {
            TextView messageView = new TextView(this);
            messageView.setText(message);
            messageView.setPadding(BossUi.dp(this, 4), 0, BossUi.dp(this, 4), BossUi.dp(this, 8));
            content.addView(messageView, 0);
        }
        // The ScrollView holds the content layout as its single child.
        ScrollView scroll = new ScrollView(this);
        scroll.addView(content);
        return scroll;
    }

    /**
     * Sends an OpenAI API onboarding request that always sets enabled, setActive, provider
     * "openai_api" and role "primary". Any other values come from the form.
     */
    private void submitOpenAiOnboarding(String label, String displayName, String accountIdentifier, String model, String apiKey) {
        // Label, display name and key are required. Model and account identifier may be empty and
        // are sent as empty strings.
        if (label.isEmpty() || displayName.isEmpty() || apiKey.isEmpty()) {
            showMessage("标签、显示名称和 API Key 不能为空");
            return;
        }
        // This UI-thread check happens before any work, so an empty field never starts a network
        // call.
        setRefreshing(true);
        executor.execute(() -> {
            try {
                JSONObject payload = new JSONObject();
                payload.put("label", label);
                payload.put("displayName", displayName);
                payload.put("accountIdentifier", accountIdentifier);
                payload.put("model", model);
                payload.put("apiKey", apiKey);
                payload.put("enabled", true);
                payload.put("setActive", true);
                payload.put("provider", "openai_api");
                payload.put("role", "primary");
                BossApiClient.ApiResponse response = apiClient.onboardOpenAiApiAccount(payload);
                if (!response.ok()) {
                    throw new IllegalStateException(response.message());
                }
                // On success reload() takes over the refreshing state, setting it again and
                // clearing it when the new list renders.
                runOnUiThread(() -> {
                    showMessage("OpenAI 平台账号已登录，并设为当前主控。");
                    reload();
                });
            } catch (Exception exception) {
                runOnUiThread(() -> {
                    setRefreshing(false);
                    String detail = exception.getMessage();
                    // An exception with a null or blank message, such as some parse or I/O errors,
                    // gets a generic retry message instead of a dangling colon.
                    showMessage(detail == null || detail.trim().isEmpty()
                            ? "OpenAI 平台账号登录失败，请稍后重试。"
                            : "OpenAI 平台账号登录失败：" + detail);
                });
            }
        });
    }

    /**
     * Binds a Master Codex Node as the primary, active account and then, when the server returns
     * the new account's id, validates it in the same worker task before reloading.
     */
    private void submitMasterNodeOnboarding(String label, String displayName, String accountIdentifier, String nodeId, String nodeLabel, String model) {
        // Node ID is required here, where the OpenAI path requires an API key. Node name and model
        // may be empty.
        if (label.isEmpty() || displayName.isEmpty() || nodeId.isEmpty()) {
            showMessage("标签、显示名称和节点 ID 不能为空");
            return;
        }
        setRefreshing(true);
        executor.execute(() -> {
            try {
                JSONObject payload = new JSONObject();
                payload.put("label", label);
                payload.put("displayName", displayName);
                payload.put("accountIdentifier", accountIdentifier);
                payload.put("nodeId", nodeId);
                payload.put("nodeLabel", nodeLabel);
                payload.put("model", model);
                payload.put("enabled", true);
                payload.put("setActive", true);
                payload.put("provider", "master_codex_node");
                payload.put("role", "primary");
                BossApiClient.ApiResponse response = apiClient.onboardMasterNodeAccount(payload);
                if (!response.ok()) {
                    throw new IllegalStateException(response.message());
                }
                // Looks for the id at the top level of the response and then under "account". See
                // extractAccountId.
                String accountId = extractAccountId(response.json);
                // Without an id, validation is skipped and only the bind is reported before the
                // list reloads.
                if (accountId.isEmpty()) {
                    runOnUiThread(() -> {
                        showMessage("Master Codex Node 已绑定，并设为当前主控。");
                        reload();
                    });
                    return;
                }
                // A validation result that is not ok is not thrown. The bind already succeeded, so
                // the message only adds a prefix and the list still reloads.
                BossApiClient.ApiResponse validateResponse = apiClient.validateAccount(accountId);
                runOnUiThread(() -> {
                    // When validation succeeds, the server's own message is shown as it is.
                    showMessage(validateResponse.ok() ? validateResponse.message() : "绑定完成，但校验失败：" + validateResponse.message());
                    reload();
                });
            } catch (Exception exception) {
                runOnUiThread(() -> {
                    setRefreshing(false);
                    showMessage("绑定失败：" + exception.getMessage());
                });
            }
        });
    }

    /**
     * Returns the new account's id from a response, or "" when there is none. {"accountId":"a1"}
     * gives "a1", {"account":{"accountId":"a2"}} gives "a2", and a null payload or neither shape
     * gives "".
     */
    private String extractAccountId(JSONObject payload) {
        if (payload == null) {
            return "";
        }
        // A non-empty top-level id wins, even if a nested "account" object is also present.
        String directAccountId = payload.optString("accountId", "");
        if (!directAccountId.isEmpty()) {
            return directAccountId;
        }
        JSONObject accountJson = payload.optJSONObject("account");
        if (accountJson != null) {
            return accountJson.optString("accountId", "");
        }
        return "";
    }

    /**
     * Opens the general create/edit form. A null account means create, with empty fields, enabled
     * on, set-active off and both spinners at index 0. A non-null account prefills every field
     * except the API key, which stays empty unless apiKeyPrefill is non-empty.
     */
    private void openAccountEditor(JSONObject account, String apiKeyPrefill) {
        EditText labelInput = BossUi.buildInput(this, "标签，例如 主 GPT", false);
        EditText displayNameInput = BossUi.buildInput(this, "显示名称", false);
        EditText accountIdentifierInput = BossUi.buildInput(this, "账号标识 / 邮箱 / 登录名", false);
        EditText nodeIdInput = BossUi.buildInput(this, "节点 ID", false);
        EditText nodeLabelInput = BossUi.buildInput(this, "节点名称", false);
        EditText modelInput = BossUi.buildInput(this, "模型，例如 gpt-5.4", false);
        EditText apiKeyInput = BossUi.buildInput(this, "API Key", false);
        EditText loginStatusInput = BossUi.buildInput(this, "登录状态备注", true);

        Spinner roleSpinner = new Spinner(this);
        // The adapters show the label arrays. Only the position is read back later, and it is
        // mapped through the matching value array.
        roleSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, ROLE_LABELS));
        Spinner providerSpinner = new Spinner(this);
        providerSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, PROVIDER_LABELS));

        SwitchCompat enabledSwitch = new SwitchCompat(this);
        enabledSwitch.setText("启用");
        // A new account starts enabled. An existing one keeps its "enabled" flag and counts as
        // enabled when the flag is missing.
        enabledSwitch.setChecked(account == null || account.optBoolean("enabled", true));

        SwitchCompat setActiveSwitch = new SwitchCompat(this);
        setActiveSwitch.setText("保存后设为当前主控");
        // Set-active starts on only for the account that is already active, so saving another
        // account does not take over control unless the user switches it on.
        setActiveSwitch.setChecked(account != null && account.optBoolean("isActive"));

        if (account != null) {
            labelInput.setText(account.optString("label", ""));
            displayNameInput.setText(account.optString("displayName", ""));
            accountIdentifierInput.setText(account.optString("accountIdentifier", ""));
            nodeIdInput.setText(account.optString("nodeId", ""));
            nodeLabelInput.setText(account.optString("nodeLabel", ""));
            modelInput.setText(account.optString("model", ""));
            loginStatusInput.setText(account.optString("loginStatusNote", ""));
            // An unknown or missing role or provider maps to index 0 through indexOf, so the
            // spinner shows the first entry, and saving writes that entry's value back.
            roleSpinner.setSelection(indexOf(ROLE_VALUES, account.optString("role", "primary")));
            providerSpinner.setSelection(indexOf(PROVIDER_VALUES, account.optString("provider", "master_codex_node")));
        }
        // Both null and empty leave the key field blank.
        if (apiKeyPrefill != null && !apiKeyPrefill.isEmpty()) {
            apiKeyInput.setText(apiKeyPrefill);
        }

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(BossUi.buildFormCell(this, "标签", "例如 主 GPT", labelInput));
        content.addView(BossUi.buildFormCell(this, "显示名称", "会展示在账号列表中", displayNameInput));
        content.addView(BossUi.buildFormCell(this, "账号标识", "邮箱、登录名或备注信息", accountIdentifierInput));
        content.addView(BossUi.buildFormCell(this, "节点 ID", "Master Codex Node 的唯一标识", nodeIdInput));
        content.addView(BossUi.buildFormCell(this, "节点名称", "用于快速识别节点", nodeLabelInput));
        content.addView(BossUi.buildFormCell(this, "模型", "例如 gpt-5.4", modelInput));
        content.addView(BossUi.buildFormCell(this, "API Key", "仅 OpenAI API 模式需要", apiKeyInput));
        content.addView(BossUi.buildFormCell(this, "登录状态备注", "可记录 Plus、有无风控等状态", loginStatusInput));
        content.addView(BossUi.buildFormCell(this, "账号角色", null, roleSpinner));
        content.addView(BossUi.buildFormCell(this, "提供方", null, providerSpinner));
        content.addView(BossUi.buildFormCell(this, "启用状态", null, enabledSwitch));
        content.addView(BossUi.buildFormCell(this, "保存后动作", null, setActiveSwitch));

        // The title depends only on whether an account was passed. The positive button trims all
        // text fields and maps both spinner positions to their wire values before calling
        // saveAccount.
        new AlertDialog.Builder(this)
                .setTitle(account == null ? "新增 AI 账号" : "编辑 AI 账号")
                .setView(scrollingForm(null, content))
                .setNegativeButton("取消", null)
                .setPositiveButton("保存", (dialog, which) -> saveAccount(
                        account,
                        labelInput.getText().toString().trim(),
                        displayNameInput.getText().toString().trim(),
                        accountIdentifierInput.getText().toString().trim(),
                        nodeIdInput.getText().toString().trim(),
                        nodeLabelInput.getText().toString().trim(),
                        modelInput.getText().toString().trim(),
                        apiKeyInput.getText().toString().trim(),
                        loginStatusInput.getText().toString().trim(),
                        enabledSwitch.isChecked(),
                        setActiveSwitch.isChecked(),
                        ROLE_VALUES[roleSpinner.getSelectedItemPosition()],
                        PROVIDER_VALUES[providerSpinner.getSelectedItemPosition()]))
                .show();
    }

    /**
     * Saves the form as a create when account is null, and otherwise as an update keyed by the
     * original account's "accountId". Every field is sent, including empty strings, so an update
     * carries an empty apiKey when the key field was left blank.
     */
    private void saveAccount(
            JSONObject account,
            String label,
            String displayName,
            String accountIdentifier,
            String nodeId,
            String nodeLabel,
            String model,
            String apiKey,
            String loginStatusNote,
            boolean enabled,
            boolean setActive,
            String role,
            String provider) {
        // Only label and display name are checked here, whichever provider is chosen.
        if (label.isEmpty() || displayName.isEmpty()) {
            showMessage("标签和显示名称不能为空");
            return;
        }
        setRefreshing(true);
        executor.execute(() -> {
            try {
                JSONObject payload = new JSONObject();
                payload.put("label", label);
                payload.put("displayName", displayName);
                payload.put("accountIdentifier", accountIdentifier);
                payload.put("nodeId", nodeId);
                payload.put("nodeLabel", nodeLabel);
                payload.put("model", model);
                payload.put("apiKey", apiKey);
                payload.put("loginStatusNote", loginStatusNote);
                payload.put("enabled", enabled);
                payload.put("setActive", setActive);
                payload.put("role", role);
                payload.put("provider", provider);
                // The branch reuses the captured account. An account object without an "accountId"
                // makes optString return "", and that empty id is passed to updateAccount.
                BossApiClient.ApiResponse response = account == null
                        ? apiClient.createAccount(payload)
                        : apiClient.updateAccount(account.optString("accountId"), payload);
                if (!response.ok()) {
                    throw new IllegalStateException(response.message());
                }
                runOnUiThread(() -> {
                    showMessage(account == null ? "AI 账号已新增" : "AI 账号已更新");
                    reload();
                });
            } catch (Exception exception) {
                runOnUiThread(() -> {
                    setRefreshing(false);
                    showMessage("保存失败：" + exception.getMessage());
                });
            }
        });
    }

    /**
     * Returns the position of the first exact, case-sensitive match, or 0 when there is none. For
     * ROLE_VALUES, "backup" gives 1 and "Backup" gives 0.
     */
    private int indexOf(String[] values, String value) {
        for (int index = 0; index < values.length; index += 1) {
            if (values[index].equals(value)) {
                return index;
            }
        }
        // Falling back to 0 means any unrecognized value silently selects the first option.
        return 0;
    }

    /**
     * Asks the server to make this account the one in control, sending a fixed reason string with
     * the id, then reloads so the active card and the identity row update together.
     */
    private void activateAccount(JSONObject account) {
        setRefreshing(true);
        executor.execute(() -> {
            try {
                BossApiClient.ApiResponse response = apiClient.activateAccount(account.optString("accountId"), "原生页面手动切换");
                if (!response.ok()) {
                    throw new IllegalStateException(response.message());
                }
                runOnUiThread(() -> {
                    showMessage("已切换当前主控");
                    reload();
                });
            } catch (Exception exception) {
                runOnUiThread(() -> {
                    setRefreshing(false);
                    showMessage("切换失败：" + exception.getMessage());
                });
            }
        });
    }

    /**
     * Runs a server-side connection check for one account. Success shows the server's message, and
     * a response that is not ok is reported with a failure prefix.
     */
    private void validateAccount(JSONObject account) {
        setRefreshing(true);
        executor.execute(() -> {
            try {
                BossApiClient.ApiResponse response = apiClient.validateAccount(account.optString("accountId"));
                if (!response.ok()) {
                    throw new IllegalStateException(response.message());
                }
                runOnUiThread(() -> {
                    // Reloads after showing the message, so any status the check changed shows up
                    // in the list.
                    showMessage(response.message());
                    reload();
                });
            } catch (Exception exception) {
                runOnUiThread(() -> {
                    setRefreshing(false);
                    showMessage("校验失败：" + exception.getMessage());
                });
            }
        });
    }

    /**
     * Deletion needs this extra confirmation. The prompt uses the account's label, or a generic
     * phrase when the label is missing.
     */
    private void confirmDeleteAccount(JSONObject account) {
        new AlertDialog.Builder(this)
                .setTitle("删除 AI 账号")
                .setMessage("确认删除 " + account.optString("label", "该账号") + " 吗？")
                .setNegativeButton("取消", null)
                .setPositiveButton("删除", (dialog, which) -> deleteAccount(account))
                .show();
    }

    /**
     * Deletes by the captured "accountId" and reloads on success. On failure the list is left as
     * it was and only a message is shown.
     */
    private void deleteAccount(JSONObject account) {
        setRefreshing(true);
        executor.execute(() -> {
            try {
                BossApiClient.ApiResponse response = apiClient.deleteAccount(account.optString("accountId"));
                if (!response.ok()) {
                    throw new IllegalStateException(response.message());
                }
                runOnUiThread(() -> {
                    showMessage("AI 账号已删除");
                    reload();
                });
            } catch (Exception exception) {
                runOnUiThread(() -> {
                    setRefreshing(false);
                    showMessage("删除失败：" + exception.getMessage());
                });
            }
        });
    }
}
