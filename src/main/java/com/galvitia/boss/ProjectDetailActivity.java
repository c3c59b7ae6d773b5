/*
 * Shows one project's chat and lets the user send text or attachments, forward messages and answer
 * dispatch plans. Each load fetches the project detail on the background executor, plus dispatch
 * plans and participants for group chats, and rebuilds the whole message list on the UI thread in
 * renderProject. A send first adds a temporary outgoing bubble; the next render replaces it and a
 * failure removes it. A send or plan confirmation can start a poll that re-fetches until a message
 * past a baseline id appears. composerSending, the refresh flag and selectionState decide the
 * composer, header and multi-select chrome, so each change to them is followed by
 * updateComposerSendButtonState or updateSelectionUi.
 */
package com.galvitia.boss;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Depends on the base screen for executor, apiClient, contentLayout, refreshLayout and the header
 * views (backButton, refreshButton, titleView, subtitleView) used throughout.
 */
public class ProjectDetailActivity extends BossScreenActivity {

    /**
     * Intent extra keys; openGoals and openVersions write the same two keys as string literals, so
     * a rename here must be matched there.
     */
    public static final String EXTRA_PROJECT_ID = "project_id";
    public static final String EXTRA_PROJECT_NAME = "project_name";
    /**
     * Both limits bound the loop in pollUntilReply; changing either changes how many fetches one
     * reply wait can make.
     */
    private static final long REPLY_WAIT_POLL_INTERVAL_MS = 1500L;
    private static final long REPLY_WAIT_TIMEOUT_MS = 55_000L;

    /**
     * Read from the launching intent and never reassigned; reload finishes the screen when it is
     * null or empty.
     */
    private String projectId;
    /**
     * projectIsGroup, projectFolderName, the collaboration mode and the approval state are
     * rewritten by every renderProject from the fetched project.
     */
    private boolean projectIsGroup;
    private String projectFolderName;
    /**
     * These defaults are the same values renderProject falls back to when the payload has no
     * project object.
     */
    private String projectCollaborationMode = "development";
    private String projectApprovalState = "not_required";
    private String currentProjectName;
    /**
     * The newest pending plan from the last render, replaced directly by the send response when
     * that response carries a dispatchPlan.
     */
    private JSONObject currentPendingDispatchPlan;

    private LinearLayout quickActionsLayout;
    private LinearLayout composerRow;
    private LinearLayout multiSelectActionsLayout;
    private Button composerAttachmentButton;
    private EditText composerInput;
    private Button composerSendButton;
    private Button multiSelectForwardButton;
    private ScrollView chatScrollView;

    private ActivityResultLauncher<Intent> conversationInfoLauncher;
    private ActivityResultLauncher<Intent> forwardTargetLauncher;
    private ActivityResultLauncher<String> imagePickerLauncher;
    private ActivityResultLauncher<String> videoPickerLauncher;
    private ActivityResultLauncher<String> filePickerLauncher;

    /**
     * The single optimistic bubble added while a send or upload is in flight. Each append removes
     * any previous one first, so at most one exists; reload's failure path also checks it to
     * choose between a toast and an error card.
     */
    private View pendingOutgoingBubble;
    /**
     * Set from the start of a send until its response is handled or a reply wait ends;
     * isComposerBusy combines it with the refresh flag.
     */
    private boolean composerSending;
    /**
     * Stays false until a render receives a project object; resolveChromeState uses it, with the
     * stored title and subtitle, to build the header chrome.
     */
    private boolean conversationInfoReady;
    /**
     * Kept even while multi-selecting, when updateProjectHeader skips configureScreen, so leaving
     * selection can restore the project header.
     */
    private String currentScreenTitle;
    private String currentScreenSubtitle;
    /**
     * Starts with nothing selected; every render reconciles it against the message ids just
     * fetched.
     */
    private ProjectChatUiState.SelectionState selectionState = ProjectChatUiState.emptySelection();
    /**
     * Both are captured in reload before the fetch, because renderProject rebuilds the list and
     * the scroll position at that point would no longer say where the user was.
     */
    private boolean renderNearBottom;
    private boolean renderForcedScrollToBottom;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_project_chat;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // May be null when the launcher sent no extra; reload handles that case.
        projectId = getIntent().getStringExtra(EXTRA_PROJECT_ID);
        currentProjectName = getIntent().getStringExtra(EXTRA_PROJECT_NAME);

        quickActionsLayout = findViewById(R.id.project_chat_quick_actions);
        composerRow = findViewById(R.id.project_chat_composer_row);
        multiSelectActionsLayout = findViewById(R.id.project_chat_multi_select_actions);
        composerAttachmentButton = findViewById(R.id.project_chat_attach);
        composerInput = findViewById(R.id.project_chat_input);
        composerSendButton = findViewById(R.id.project_chat_send);
        multiSelectForwardButton = findViewById(R.id.project_chat_multi_forward);
        chatScrollView = findViewById(R.id.project_chat_scroll);

        // A RESULT_OK from conversation info may carry a new project name, which updates the
        // header at once; the project is then reloaded either way, since the server may have
        // changed other details.
        conversationInfoLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() != RESULT_OK) {
                        return;
                    }
                    Intent data = result.getData();
                    if (data != null) {
                        String updatedName = data.getStringExtra(EXTRA_PROJECT_NAME);
                        if (!TextUtils.isEmpty(updatedName)) {
                            currentProjectName = updatedName;
                            updateProjectHeader(updatedName, "正在同步项目详情...");
                        }
                    }
                    reload();
                }
        );
        // A completed forward clears the selection, then reloads with a forced scroll to the
        // bottom.
        forwardTargetLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() != RESULT_OK) {
                        return;
                    }
                    exitMultiSelect();
                    reload(true);
                }
        );
        // The three GetContent launchers differ only in the sourceType tag; a cancelled pick
        // delivers a null uri, which onAttachmentPicked ignores.
        imagePickerLauncher = registerForActivityResult(
                new ActivityResultContracts.GetContent(),
                uri -> onAttachmentPicked(uri, "image")
        );
        videoPickerLauncher = registerForActivityResult(
                new ActivityResultContracts.GetContent(),
                uri -> onAttachmentPicked(uri, "video")
        );
        filePickerLauncher = registerForActivityResult(
                new ActivityResultContracts.GetContent(),
                uri -> onAttachmentPicked(uri, "file")
        );

        // Until the first render arrives the header shows the name from the intent, or a generic
        // title when none was passed.
        updateProjectHeader(currentProjectName == null ? "项目详情" : currentProjectName, "正在同步项目详情...");

        // Only the attach button is null-checked; the send button, input and forward button are
        // used directly and must exist in the layout.
        if (composerAttachmentButton != null) {
            composerAttachmentButton.setOnClickListener(v -> showAttachmentEntrySheet());
        }
        composerSendButton.setOnClickListener(v -> sendTextMessageFromComposer());
        // The selected ids are copied into a new list before they are passed on, so later
        // selection changes cannot alter the ids sent to the forward screen.
        multiSelectForwardButton.setOnClickListener(v -> {
            if (!ProjectChatUiState.canForwardSelection(selectionState)) {
                showMessage("至少选择两条消息后才能合并转发");
                return;
            }
            openBundleForwardTarget(new ArrayList<>(selectionState.selectedMessageIds));
        });
        // Re-evaluates the send button on every edit so it follows both the text and the busy
        // state.
        composerInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateComposerSendButtonState();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Sets the composer and selection chrome before any data has loaded.
        updateComposerSendButtonState();
        updateSelectionUi();

        // A package-private hook that returns true here; a subclass can override it to skip the
        // first load.
        if (shouldLoadOnCreate()) {
            reload(true);
        }
    }

    @Override
    protected void reload() {
        // The base class refresh path comes through here without forcing a scroll, so the list
        // scrolls down only if the user was already near the bottom.
        reload(false);
    }

    private void reload(boolean forceScrollToBottom) {
        // A missing project id cannot be loaded, so the screen shows a message and closes instead
        // of fetching.
        if (projectId == null || projectId.isEmpty()) {
            showMessage("缺少 projectId");
            finish();
            return;
        }
        renderNearBottom = isChatNearBottom();
        renderForcedScrollToBottom = forceScrollToBottom;
        setRefreshing(true);
        // The network fetch runs on the executor; the resulting render and every view change go
        // back to the UI thread.
        executor.execute(() -> {
            try {
                ProjectSnapshot snapshot = fetchProjectSnapshot();
                runOnUiThread(() -> renderProject(snapshot.payload, snapshot.dispatchPlans, snapshot.participantsPayload));
            } catch (Exception e) {
                // On failure the send flag is cleared too. With no optimistic bubble on screen the
                // list is replaced by an error card; with one, only a toast appears so the pending
                // bubble and the current messages stay visible.
                runOnUiThread(() -> {
                    setRefreshing(false);
                    composerSending = false;
                    updateComposerSendButtonState();
                    if (pendingOutgoingBubble == null) {
                        replaceContent(BossUi.buildEmptyCard(this, "项目详情加载失败：" + e.getMessage()));
                    } else {
                        showMessage("项目详情刷新失败：" + e.getMessage());
                    }
                });
            }
        });
    }

    @Override
    protected void setRefreshing(boolean refreshing) {
        super.setRefreshing(refreshing);
        if (composerAttachmentButton != null) {
            composerAttachmentButton.setEnabled(!refreshing && !composerSending);
        }
        if (composerInput != null) {
            composerInput.setEnabled(!refreshing);
        }
        updateComposerSendButtonState();
        updateSelectionUi();
    }

    /**
     * Applies one fetched snapshot. It updates the project fields and header, then rebuilds the
     * list in this order: pending plan card, group repair card, then the messages or an empty
     * placeholder. Last it clears the refreshing state and applies the saved auto-scroll decision.
     */
    private void renderProject(JSONObject payload, JSONArray dispatchPlans, JSONObject participantsPayload) {
        JSONObject project = payload.optJSONObject("project");
        JSONArray devices = payload.optJSONArray("devices");
        JSONObject threadMeta = project == null ? null : project.optJSONObject("threadMeta");
        String projectName = project == null ? "项目详情" : project.optString("name", "项目详情");
        currentProjectName = projectName;
        // projectIsGroup set here is what startReplyWait later passes to the poll loop.
        projectIsGroup = project != null && project.optBoolean("isGroup", false);
        projectFolderName = threadMeta == null ? "" : threadMeta.optString("folderName", "");
        projectCollaborationMode = project == null
                ? "development"
                : project.optString("collaborationMode", "development");
        projectApprovalState = project == null
                ? "not_required"
                : project.optString("approvalState", "not_required");
        // The helper receives the plans array as fetched, which is null for non-group chats or
        // when the plans request failed.
        currentPendingDispatchPlan = ProjectChatUiState.latestPendingDispatchPlan(dispatchPlans);
        conversationInfoReady = project != null;
        updateProjectHeader(projectName, buildProjectSubtitle(projectFolderName, devices));
        renderQuickActions();

        // The list is replaced wholesale, so the optimistic bubble is no longer a child and its
        // reference is dropped; a later failure then has nothing stale to remove.
        replaceContent();
        pendingOutgoingBubble = null;
        if (currentPendingDispatchPlan != null) {
            appendContent(buildPendingDispatchPlanView(currentPendingDispatchPlan));
        }
        // The repair card appears only for group chats whose participants response sets
        // repairRequired.
        if (projectIsGroup && participantsPayload != null && participantsPayload.optBoolean("repairRequired", false)) {
            appendContent(buildRepairGroupMembersView(participantsPayload));
        }
        JSONArray messages = project == null ? null : project.optJSONArray("messages");
        // Reconciling against the fresh ids keeps the selection consistent with the messages now
        // shown.
        selectionState = ProjectChatUiState.reconcileSelection(selectionState, collectMessageIds(messages));
        if (messages == null || messages.length() == 0) {
            appendContent(BossUi.buildMessagePlaceholder(this, "还没有项目消息，先发一条开始对话。"));
        } else {
            // Messages are rendered in array order, and entries that are not JSON objects are
            // skipped.
            for (int i = 0; i < messages.length(); i++) {
                JSONObject message = messages.optJSONObject(i);
                if (message == null) {
                    continue;
                }
                appendContent(buildMessageView(message));
            }
        }
        setRefreshing(false);
        updateSelectionUi();
        // The list scrolls if the render was forced to the bottom or the user was near the bottom
        // when the reload began.
        if (ProjectChatUiState.shouldAutoScroll(renderNearBottom, renderForcedScrollToBottom)) {
            scrollChatToBottom();
        }
    }

    /**
     * Rebuilds the quick-action row from the mapper's labels. Only the two labels matched below
     * get click handlers; any other label is added as a button with no action. The first button
     * gets the primary style.
     */
    private void renderQuickActions() {
        if (quickActionsLayout == null) {
            return;
        }
        quickActionsLayout.removeAllViews();
        String[] labels = WechatSurfaceMapper.projectQuickActions();
        for (int i = 0; i < labels.length; i++) {
            String label = labels[i];
            Button button = buildQuickActionButton(label, i == 0);
            if ("项目目标".equals(label)) {
                button.setOnClickListener(v -> openGoals());
            } else if ("版本记录".equals(label)) {
                button.setOnClickListener(v -> openVersions());
            }
            quickActionsLayout.addView(button);
        }
    }

    /**
     * Width 0 with weight 1 makes the buttons share the row equally. The left margin depends on
     * how many children the row already has, so each button must be built before the previous one
     * is added, as renderQuickActions does.
     */
    private Button buildQuickActionButton(String label, boolean primary) {
        Button button = new Button(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0,
                BossUi.dp(this, 40),
                1f
        );
        if (quickActionsLayout.getChildCount() > 0) {
            params.leftMargin = BossUi.dp(this, 8);
        }
        button.setLayoutParams(params);
        button.setMinWidth(0);
        button.setText(label);
        button.setTextSize(14);
        button.setAllCaps(false);
        button.setPadding(BossUi.dp(this, 12), 0, BossUi.dp(this, 12), 0);
        button.setBackgroundResource(primary ? R.drawable.bg_primary_button : R.drawable.bg_secondary_button);
        button.setTextColor(getColor(primary ? R.color.boss_surface : R.color.boss_text_primary));
        return button;
    }

    /**
     * Trims the input; empty text gets a prompt and nothing is sent. canSend also refuses while
     * the composer is busy, and sending happens only with the trimmed text as kind "text".
     */
    private void sendTextMessageFromComposer() {
        if (composerInput == null) {
            return;
        }
        String text = composerInput.getText() == null ? "" : composerInput.getText().toString().trim();
        if (text.isEmpty()) {
            showMessage("请输入消息内容");
            return;
        }
        if (!ProjectChatUiState.canSend(text, isComposerBusy())) {
            return;
        }
        sendProjectMessage("text", text);
    }

    /**
     * Opens a bottom sheet with image, video and file choices. It does nothing while a send or
     * refresh is in progress, so a second upload cannot start on top of the first.
     */
    private void showAttachmentEntrySheet() {
        if (isComposerBusy()) {
            return;
        }
        Dialog dialog = new Dialog(this);
        LinearLayout sheet = new LinearLayout(this);
        sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.setPadding(BossUi.dp(this, 18), BossUi.dp(this, 12), BossUi.dp(this, 18), BossUi.dp(this, 18));

        TextView title = new TextView(this);
        title.setText("发送附件");
        title.setTextSize(16);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(getColor(R.color.boss_text_primary));
        title.setPadding(0, 0, 0, BossUi.dp(this, 12));
        sheet.addView(title);

        sheet.addView(buildAttachmentSheetAction("图片", () -> imagePickerLauncher.launch("image/*"), dialog));
        sheet.addView(buildAttachmentSheetAction("视频", () -> videoPickerLauncher.launch("video/*"), dialog));
        sheet.addView(buildAttachmentSheetAction("文件", () -> filePickerLauncher.launch("*/*"), dialog));

        dialog.setContentView(sheet);
        dialog.show();
        // The window is sized after show() to fill the width and sit at the bottom of the screen.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setGravity(android.view.Gravity.BOTTOM);
        }
    }

    /**
     * The sheet is dismissed before the picker launches, so it is gone when the user returns.
     */
    private View buildAttachmentSheetAction(String label, Runnable action, Dialog dialog) {
        Button button = new Button(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                BossUi.dp(this, 48)
        );
        params.bottomMargin = BossUi.dp(this, 8);
        button.setLayoutParams(params);
        button.setBackgroundResource(R.drawable.bg_secondary_button);
        button.setAllCaps(false);
        button.setGravity(android.view.Gravity.START | android.view.Gravity.CENTER_VERTICAL);
        button.setPadding(BossUi.dp(this, 16), 0, BossUi.dp(this, 16), 0);
        button.setText(label);
        button.setTextSize(15);
        button.setTextColor(getColor(R.color.boss_text_primary));
        button.setOnClickListener(v -> {
            dialog.dismiss();
            action.run();
        });
        return button;
    }

    /**
     * A cancelled pick returns a null uri. Metadata is read on the executor because
     * ContentResolver queries can block; the attachment is then either confirmed in a dialog or
     * uploaded straight away.
     */
    private void onAttachmentPicked(Uri uri, String sourceType) {
        if (uri == null) {
            return;
        }
        setRefreshing(true);
        executor.execute(() -> {
            try {
                AttachmentComposerState.PendingAttachment pendingAttachment = readPendingAttachment(uri, sourceType);
                runOnUiThread(() -> {
                    setRefreshing(false);
                    if (pendingAttachment.requiresConfirmation()) {
                        showAttachmentConfirmDialog(pendingAttachment);
                        return;
                    }
                    uploadAttachment(pendingAttachment);
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    setRefreshing(false);
                    showMessage("读取附件失败：" + e.getMessage());
                });
            }
        });
    }

    /**
     * Any source other than "image" is labelled as video. Cancel only closes the dialog; the
     * refresh state was already cleared in onAttachmentPicked.
     */
    private void showAttachmentConfirmDialog(AttachmentComposerState.PendingAttachment pendingAttachment) {
        String sourceLabel = "image".equals(pendingAttachment.sourceType) ? "图片" : "视频";
        new AlertDialog.Builder(this)
                .setTitle("发送" + sourceLabel)
                .setMessage(
                        pendingAttachment.fileName
                                + " · "
                                + ProjectChatUiState.formatAttachmentSize(pendingAttachment.fileSizeBytes)
                )
                .setNegativeButton("取消", null)
                .setPositiveButton("发送", (dialog, which) -> uploadAttachment(pendingAttachment))
                .show();
    }

    /**
     * Marks the composer busy, shows an optimistic bubble, then posts the message on the executor.
     * A response with a dispatch plan reloads and asks for confirmation; a response that asks for
     * a wait starts polling; otherwise it just reloads. The input is cleared only on success, so
     * text that failed to send stays for a retry.
     */
    private void sendProjectMessage(String kind, String text) {
        composerSending = true;
        updateComposerSendButtonState();
        setRefreshing(true);
        appendPendingOutgoingBubble(text);
        scrollChatToBottom();
        executor.execute(() -> {
            try {
                BossApiClient.ApiResponse response = apiClient.sendProjectMessage(projectId, text, kind);
                if (!response.ok()) {
                    throw new IllegalStateException(response.message());
                }
                // All response fields are read on the worker thread; only the finished values are
                // handed to the UI thread.
                JSONObject dispatchPlan = response.json.optJSONObject("dispatchPlan");
                JSONObject collaborationGate = response.json.optJSONObject("collaborationGate");
                ProjectChatUiState.ReplyWaitSpec replyWaitSpec = ProjectChatUiState.resolveReplyWaitAfterSend(response.json);
                runOnUiThread(() -> {
                    composerInput.setText("");
                    // The gate's mode and approval state are applied before the toast text and
                    // plan card are chosen, so both reflect the server's latest state.
                    if (collaborationGate != null) {
                        projectCollaborationMode = collaborationGate.optString(
                                "collaborationMode",
                                projectCollaborationMode
                        );
                        projectApprovalState = collaborationGate.optString(
                                "approvalState",
                                projectApprovalState
                        );
                    }
                    currentPendingDispatchPlan = dispatchPlan;
                    if (dispatchPlan != null) {
                        composerSending = false;
                        updateComposerSendButtonState();
                        showMessage(
                                "approval_required".equals(projectCollaborationMode)
                                        ? "消息已发送，等待你批准主 Agent 下发。"
                                        : "消息已发送，主 Agent 已给出推荐线程。"
                        );
                        // reload is asynchronous, so the confirmation dialog opens over the
                        // current list while the plan card is still loading behind it.
                        reload(true);
                        showDispatchPlanConfirmation(dispatchPlan);
                    } else if (replyWaitSpec.shouldWait) {
                        startReplyWait(replyWaitSpec, false, "消息已发送，正在等待回复…");
                    } else {
                        composerSending = false;
                        updateComposerSendButtonState();
                        showMessage("消息已发送");
                        reload(true);
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    composerSending = false;
                    setRefreshing(false);
                    // The optimistic bubble is removed on failure, so only messages the server
                    // accepted stay in the list.
                    removePendingOutgoingBubble();
                    showMessage("发送失败：" + e.getMessage());
                    updateComposerSendButtonState();
                });
            }
        });
    }

    /**
     * Uploads a picked attachment with an optimistic card. The content stream is opened on the
     * worker and closed by try-with-resources after the upload, whatever the outcome. On success
     * the send button is recomputed through the reload's refreshing changes, not directly.
     */
    private void uploadAttachment(AttachmentComposerState.PendingAttachment pendingAttachment) {
        composerSending = true;
        updateComposerSendButtonState();
        setRefreshing(true);
        appendPendingOutgoingAttachment(pendingAttachment);
        scrollChatToBottom();
        executor.execute(() -> {
            try (InputStream inputStream = openAttachmentInputStream(pendingAttachment)) {
                BossApiClient.ApiResponse response = apiClient.uploadAttachment(
                        projectId,
                        pendingAttachment.fileName,
                        pendingAttachment.mimeType,
                        inputStream,
                        pendingAttachment.sourceType
                );
                if (!response.ok()) {
                    throw new IllegalStateException(response.message());
                }
                String successMessage;
                // The server's analysisState picks the toast; for example "queued_auto" reports
                // that auto-analysis is queued, and any unknown or missing state gives the plain
                // sent message.
                JSONObject attachment = response.json.optJSONObject("attachment");
                String analysisState = attachment == null
                        ? ""
                        : attachment.optString("analysisState", "");
                if ("queued_auto".equals(analysisState)) {
                    successMessage = "附件已发送，自动分析排队中";
                } else if ("ready_manual".equals(analysisState)) {
                    successMessage = "附件已发送，可手动发起分析";
                } else if ("failed".equals(analysisState)) {
                    successMessage = "附件已发送，分析稍后可重试";
                } else {
                    successMessage = "附件已发送";
                }
                runOnUiThread(() -> {
                    composerSending = false;
                    showMessage(successMessage);
                    reload(true);
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    composerSending = false;
                    setRefreshing(false);
                    removePendingOutgoingBubble();
                    showMessage("附件发送失败：" + e.getMessage());
                    updateComposerSendButtonState();
                });
            }
        });
    }

    /**
     * The literal keys match EXTRA_PROJECT_ID and EXTRA_PROJECT_NAME.
     */
    private void openGoals() {
        Intent intent = new Intent(this, ProjectGoalsActivity.class);
        intent.putExtra("project_id", projectId);
        intent.putExtra("project_name", currentProjectName);
        startActivity(intent);
    }

    private void openVersions() {
        Intent intent = new Intent(this, ProjectVersionsActivity.class);
        intent.putExtra("project_id", projectId);
        intent.putExtra("project_name", currentProjectName);
        startActivity(intent);
    }

    /**
     * The target screen depends on whether the project is a group. It is launched through
     * conversationInfoLauncher so that returning with RESULT_OK reloads this chat.
     */
    private void openConversationInfo() {
        if (projectId == null || projectId.isEmpty()) {
            showMessage("缺少 projectId");
            return;
        }
        Intent intent = new Intent(
                this,
                WechatSurfaceMapper.resolveConversationInfoTargetClass(projectIsGroup)
        );
        intent.putExtra(EXTRA_PROJECT_ID, projectId);
        intent.putExtra(EXTRA_PROJECT_NAME, currentProjectName);
        conversationInfoLauncher.launch(intent);
    }

    /**
     * The plan card's heading follows the collaboration mode and its footer shows the described
     * approval state. Confirm opens the confirmation dialog instead of dispatching directly;
     * reject sends the rejection at once.
     */
    private View buildPendingDispatchPlanView(JSONObject planPayload) {
        LinearLayout wrapper = new LinearLayout(this);
        wrapper.setOrientation(LinearLayout.VERTICAL);
        wrapper.addView(BossUi.buildCard(
                this,
                "approval_required".equals(projectCollaborationMode)
                        ? "等待你批准主 Agent 下发"
                        : "主 Agent 推荐下发",
                ProjectChatUiState.summarizeDispatchPlan(planPayload),
                "当前确认状态：" + describeDispatchPlanApprovalState(projectApprovalState)
        ));
        Button confirmButton = BossUi.buildMiniActionButton(this, "确认下发", true);
        confirmButton.setOnClickListener(v -> showDispatchPlanConfirmation(planPayload));
        Button rejectButton = BossUi.buildMiniActionButton(this, "拒绝", false);
        rejectButton.setOnClickListener(v -> rejectDispatchPlan(planPayload));
        wrapper.addView(BossUi.buildInlineActionRow(this, confirmButton, rejectButton));
        return wrapper;
    }

    /**
     * The footer depends on invalidParticipantCount: 3 gives "存在 3 个失效成员", while 0 or a missing
     * value gives the message that there are no real threads to dispatch to. The button opens
     * conversation info, where the members can be fixed.
     */
    private View buildRepairGroupMembersView(JSONObject participantsPayload) {
        String body = participantsPayload.optString(
                "repairReason",
                "当前群聊里有失效线程，请先修复群成员。"
        );
        int invalidCount = participantsPayload.optInt("invalidParticipantCount", 0);
        String footer = invalidCount > 0
                ? "存在 " + invalidCount + " 个失效成员"
                : "当前群聊还没有可下发的真实线程";
        LinearLayout wrapper = new LinearLayout(this);
        wrapper.setOrientation(LinearLayout.VERTICAL);
        wrapper.addView(BossUi.buildCard(this, "修复群成员", body, footer));
        Button repairButton = BossUi.buildMiniActionButton(this, "去修复", true);
        repairButton.setOnClickListener(v -> openConversationInfo());
        wrapper.addView(BossUi.buildInlineActionRow(this, repairButton));
        return wrapper;
    }

    private void showDispatchPlanConfirmation(JSONObject planPayload) {
        // A send answered after the chat closed has no window to show the dialog in.
        if (isDestroyed()) return;
        // Negative rejects the plan, neutral only closes the dialog and leaves the plan pending,
        // and positive confirms it.
        String title = "approval_required".equals(projectCollaborationMode)
                ? "批准主 Agent 下发"
                : "确认主 Agent 推荐";
        String message = ProjectChatUiState.summarizeDispatchPlan(planPayload)
                + "\n\n确认后会把任务下发到推荐线程，并把线程原始回复与主 Agent 汇总一起回到群聊。";
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton("拒绝", (dialog, which) -> rejectDispatchPlan(planPayload))
                .setNeutralButton("稍后", null)
                .setPositiveButton("确认下发", (dialog, which) -> confirmDispatchPlan(planPayload))
                .show();
    }

    /**
     * Requires a non-blank planId and at least one approved target before any request is made. The
     * toast's thread count is the length of the returned executions array, or the number of
     * approved ids when the server returns none; for example 2 approved ids and no executions
     * reports 2 threads.
     */
    private void confirmDispatchPlan(JSONObject planPayload) {
        String planId = planPayload.optString("planId", "").trim();
        if (planId.isEmpty()) {
            showMessage("缺少调度方案 ID");
            return;
        }
        List<String> approvedTargetIds = ProjectChatUiState.dispatchPlanApprovedTargetIds(planPayload);
        if (approvedTargetIds.isEmpty()) {
            showMessage("当前没有可下发的目标线程");
            return;
        }
        setRefreshing(true);
        executor.execute(() -> {
            try {
                JSONArray approvedIds = new JSONArray();
                for (String approvedTargetId : approvedTargetIds) {
                    approvedIds.put(approvedTargetId);
                }
                BossApiClient.ApiResponse response = apiClient.confirmDispatchPlan(projectId, planId, approvedIds);
                if (!response.ok()) {
                    throw new IllegalStateException(response.message());
                }
                JSONArray executions = response.json.optJSONArray("executions");
                int queued = executions == null ? approvedTargetIds.size() : executions.length();
                ProjectChatUiState.ReplyWaitSpec replyWaitSpec =
                        ProjectChatUiState.resolveReplyWaitAfterDispatchConfirm(response.json);
                runOnUiThread(() -> {
                    // The approval state is set locally at once so the header and any card built
                    // before the next fetch show the decision.
                    projectApprovalState = "approval_required".equals(projectCollaborationMode)
                            ? "approved"
                            : "not_required";
                    if (replyWaitSpec.shouldWait) {
                        startReplyWait(
                                replyWaitSpec,
                                true,
                                "已确认下发到 " + queued + " 个线程，正在等待线程回复…"
                        );
                    } else {
                        showMessage("已确认下发到 " + queued + " 个线程");
                        reload(true);
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    setRefreshing(false);
                    showMessage("确认下发失败：" + e.getMessage());
                });
            }
        });
    }

    /**
     * Rejects the plan on the server, then clears the local plan, marks the approval state
     * rejected and reloads so the plan card disappears.
     */
    private void rejectDispatchPlan(JSONObject planPayload) {
        String planId = planPayload.optString("planId", "").trim();
        if (planId.isEmpty()) {
            showMessage("缺少调度方案 ID");
            return;
        }
        setRefreshing(true);
        executor.execute(() -> {
            try {
                BossApiClient.ApiResponse response = apiClient.rejectDispatchPlan(projectId, planId);
                if (!response.ok()) {
                    throw new IllegalStateException(response.message());
                }
                runOnUiThread(() -> {
                    currentPendingDispatchPlan = null;
                    composerSending = false;
                    projectApprovalState = "rejected";
                    updateComposerSendButtonState();
                    showMessage("已拒绝主 Agent 推荐");
                    reload(true);
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    setRefreshing(false);
                    showMessage("拒绝失败：" + e.getMessage());
                });
            }
        });
    }

    /**
     * Chooses a bubble builder by message kind. Only attachment bubbles get a content click, and
     * only when the attachment has an id. Whether a bubble counts as outgoing is decided from its
     * sender label alone.
     */
    private View buildMessageView(JSONObject message) {
        String messageId = message.optString("id", "");
        String senderLabel = message.optString("senderLabel", "消息");
        String body = message.optString("body", "");
        String timeLabel = formatMessageTime(message.optString("sentAt", ""));
        String kind = message.optString("kind", "");
        boolean outgoing = isOutgoingMessage(senderLabel);

        View bubble;
        View.OnClickListener contentClickListener = null;
        switch (kind) {
            case "forward_single":
                bubble = BossUi.buildForwardSingleBubble(
                        this,
                        senderLabel,
                        body,
                        timeLabel,
                        resolveForwardSingleSourceLabel(message),
                        outgoing
                );
                break;
            case "forward_bundle":
                bubble = BossUi.buildForwardBundleCard(
                        this,
                        senderLabel,
                        resolveForwardBundleTitle(message),
                        resolveForwardBundleSummary(message),
                        timeLabel,
                        outgoing
                );
                break;
            case "attachment":
                bubble = buildAttachmentMessageView(message, senderLabel, timeLabel, outgoing);
                JSONObject attachment = firstAttachment(message);
                if (attachment != null && !TextUtils.isEmpty(attachment.optString("attachmentId", ""))) {
                    contentClickListener = v -> openAttachment(attachment);
                }
                break;
            default:
                bubble = BossUi.buildMessageBubble(
                        this,
                        senderLabel,
                        body,
                        timeLabel,
                        outgoing,
                        labelForMessageKind(kind)
                );
                break;
        }
        // Interactions are bound for every kind, but bindMessageInteractions skips messages
        // without an id, so those cannot be selected or long-pressed.
        bindMessageInteractions(bubble, messageId, body, contentClickListener);
        return bubble;
    }

    /**
     * Builds the card for an "attachment" message, or a plain bubble with the body when the
     * attachments array is empty. The card is then post-processed by refineAttachmentMessageCard
     * to change its status text and action button.
     */
    private View buildAttachmentMessageView(
            JSONObject message,
            String senderLabel,
            String timeLabel,
            boolean outgoing
    ) {
        JSONObject attachment = firstAttachment(message);
        if (attachment == null) {
            return BossUi.buildMessageBubble(
                    this,
                    senderLabel,
                    message.optString("body", "已发送附件"),
                    timeLabel,
                    outgoing,
                    "附件"
            );
        }
        String sourceType = resolveAttachmentSourceType(
                attachment.optString("attachmentKind", ""),
                attachment.optString("mimeType", "")
        );
        // Only plain files show a size line; for example a PDF shows its formatted size, while
        // images and videos pass null.
        String fileMeta = "image".equals(sourceType)
                || "video".equals(sourceType)
                ? null
                : ProjectChatUiState.formatAttachmentSize(attachment.optLong("fileSizeBytes", 0L));
        String analysisState = attachment.optString("analysisState", "");
        String attachmentId = attachment.optString("attachmentId", "");
        String analysisSummary = attachment.optString("analysisSummary", "");
        String actionLabel = mapAttachmentAnalysisActionLabel(analysisState);
        String statusLabel = mapAttachmentAnalysisStatusLabel(analysisState, analysisSummary);
        // An analyze action exists only when the state calls for one (ready_manual or failed) and
        // the attachment has an id to send.
        View.OnClickListener analyzeAction = (!TextUtils.isEmpty(actionLabel) && !TextUtils.isEmpty(attachmentId))
                ? v -> requestAttachmentAnalysis(attachmentId, attachment.optString("fileName", "附件"))
                : null;
        LinearLayout bubble = BossUi.buildAttachmentMessageCard(
                this,
                senderLabel,
                sourceType,
                attachment.optString("fileName", "attachment"),
                fileMeta,
                statusLabel,
                analysisSummary,
                actionLabel,
                analyzeAction,
                timeLabel,
                outgoing,
                null
        );
        // Trim duplicate status labels and compact the action button on the shared card.
        refineAttachmentMessageCard(bubble, analysisState, analysisSummary, actionLabel, analyzeAction);
        return bubble;
    }

    /**
     * ready_manual maps to its own label. completed with a summary returns null so no status is
     * shown next to the summary text. Every other state uses the shared label helper.
     */
    private String mapAttachmentAnalysisStatusLabel(String analysisState, String analysisSummary) {
        if ("ready_manual".equals(analysisState)) {
            return "可分析";
        }
        if ("completed".equals(analysisState)
                && !TextUtils.isEmpty(analysisSummary)) {
            return null;
        }
        return ProjectChatUiState.labelForAttachmentAnalysisState(analysisState);
    }

    /**
     * Only ready_manual and failed offer a button: "AI 分析" to start an analysis and "重试" to retry
     * one.
     */
    private String mapAttachmentAnalysisActionLabel(String analysisState) {
        if ("ready_manual".equals(analysisState)) {
            return "AI 分析";
        }
        if ("failed".equals(analysisState)) {
            return "重试";
        }
        return null;
    }

    /**
     * Rewrites the finished card in place: first the status texts and button sizes, then an action
     * button if an action is needed.
     */
    private void refineAttachmentMessageCard(
            View root,
            String analysisState,
            String analysisSummary,
            String actionLabel,
            View.OnClickListener analyzeAction
    ) {
        refineAttachmentCardViews(root, analysisState, !TextUtils.isEmpty(analysisSummary));
        if (!TextUtils.isEmpty(actionLabel) && analyzeAction != null) {
            ensureCompactAttachmentAction(root, actionLabel, analyzeAction);
        }
    }

    /**
     * Walks the whole card tree. Button is tested first because it is a subclass of TextView; this
     * way buttons are only resized and never have their text rewritten.
     */
    private void refineAttachmentCardViews(View view, String analysisState, boolean hasSummary) {
        if (view == null) {
            return;
        }
        if (view instanceof Button) {
            compactAttachmentActionButton((Button) view);
        } else if (view instanceof TextView) {
            compactAttachmentTextView((TextView) view, analysisState, hasSummary);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                refineAttachmentCardViews(group.getChildAt(i), analysisState, hasSummary);
            }
        }
    }

    /**
     * The top margin is set only when the button sits in a LinearLayout, since other parent
     * layouts use other params types.
     */
    private void compactAttachmentActionButton(Button button) {
        button.setMinWidth(BossUi.dp(this, 64));
        button.setTextSize(12);
        button.setPadding(BossUi.dp(this, 12), 0, BossUi.dp(this, 12), 0);
        ViewGroup.LayoutParams params = button.getLayoutParams();
        if (params instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) params;
            lp.topMargin = BossUi.dp(this, 8);
            button.setLayoutParams(lp);
        }
    }

    /**
     * Shortens the card's status texts for each state. For a completed analysis with a summary, a
     * view reading exactly "已分析" is hidden and a " · 已分析" segment is cut off. Other states are
     * rewritten through replaceAttachmentText; for example "X · 分析失败" becomes "X · 可重试".
     */
    private void compactAttachmentTextView(TextView textView, String analysisState, boolean hasSummary) {
        CharSequence source = textView.getText();
        if (source == null) {
            return;
        }
        String text = source.toString();
        if ("completed".equals(analysisState) && hasSummary) {
            if ("已分析".equals(text)) {
                textView.setVisibility(View.GONE);
                return;
            }
            if (text.contains(" · 已分析")) {
                textView.setText(text.replace(" · 已分析", ""));
                return;
            }
        }
        if ("queued_auto".equals(analysisState)) {
            replaceAttachmentText(textView, text, "自动分析排队中", "AI 排队中");
            return;
        }
        if ("ready_manual".equals(analysisState)) {
            replaceAttachmentText(textView, text, "待分析", "可分析");
            return;
        }
        if ("processing".equals(analysisState)) {
            replaceAttachmentText(textView, text, "AI 分析中", "AI 处理中");
            return;
        }
        if ("failed".equals(analysisState)) {
            replaceAttachmentText(textView, text, "分析失败", "可重试");
        }
    }

    /**
     * A text equal to from is replaced whole. Otherwise only the " · from" segment inside it
     * changes, and text with neither form is left as is.
     */
    private void replaceAttachmentText(TextView textView, String text, String from, String to) {
        if (from.equals(text)) {
            textView.setText(to);
            return;
        }
        String suffix = " · " + from;
        if (text.contains(suffix)) {
            textView.setText(text.replace(suffix, " · " + to));
        }
    }

    /**
     * Reuses the first Button found in the card, giving it the new label and listener. If there is
     * none, a compact button is appended to the card body found by findAttachmentCardLayout. If
     * the card does not have that structure, no button is added.
     */
    private void ensureCompactAttachmentAction(
            View root,
            String actionLabel,
            View.OnClickListener analyzeAction
    ) {
        Button existingButton = findAttachmentActionButton(root);
        if (existingButton != null) {
            existingButton.setText(actionLabel);
            existingButton.setOnClickListener(analyzeAction);
            compactAttachmentActionButton(existingButton);
            return;
        }

        LinearLayout body = findAttachmentCardLayout(root);
        if (body == null) {
            return;
        }
        Button button = new Button(this);
        button.setText(actionLabel);
        button.setAllCaps(false);
        button.setBackgroundResource(R.drawable.bg_secondary_button);
        button.setTextColor(getColor(R.color.boss_text_primary));
        button.setOnClickListener(analyzeAction);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                BossUi.dp(this, 32)
        );
        params.topMargin = BossUi.dp(this, 8);
        button.setLayoutParams(params);
        compactAttachmentActionButton(button);
        body.addView(button);
    }

    /**
     * A depth-first search that returns the first Button it meets in child order, or null when the
     * tree has none.
     */
    private Button findAttachmentActionButton(View view) {
        if (view == null) {
            return null;
        }
        if (view instanceof Button) {
            return (Button) view;
        }
        if (!(view instanceof ViewGroup)) {
            return null;
        }
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            Button button = findAttachmentActionButton(group.getChildAt(i));
            if (button != null) {
                return button;
            }
        }
        return null;
    }

    /**
     * Expects the root to be a LinearLayout whose second child, at index 1, is the LinearLayout
     * body; any other shape returns null.
     */
    private LinearLayout findAttachmentCardLayout(View root) {
        if (!(root instanceof LinearLayout)) {
            return null;
        }
        LinearLayout rowLayout = (LinearLayout) root;
        if (rowLayout.getChildCount() < 2) {
            return null;
        }
        View childView = rowLayout.getChildAt(1);
        return childView instanceof LinearLayout ? (LinearLayout) childView : null;
    }

    /**
     * Tags the bubble with its message id, which refreshMessageSelectionViews reads later. While
     * multi-selecting, a tap toggles selection instead of opening content. A long press always
     * opens the action menu and consumes the event.
     */
    private void bindMessageInteractions(
            View bubble,
            String messageId,
            String body,
            View.OnClickListener contentClickListener
    ) {
        if (bubble == null || TextUtils.isEmpty(messageId)) {
            return;
        }
        bubble.setTag(messageId);
        bubble.setClickable(true);
        bubble.setLongClickable(true);
        bubble.setOnClickListener(v -> {
            if (selectionState.multiSelecting) {
                toggleMultiSelectMessage(messageId);
                return;
            }
            if (contentClickListener != null) {
                contentClickListener.onClick(v);
            }
        });
        bubble.setOnLongClickListener(v -> {
            showMessageActions(messageId, body);
            return true;
        });
        BossUi.applyMessageSelectionState(
                this,
                bubble,
                selectionState.selectedMessageIds.contains(messageId)
        );
    }

    /**
     * The item index follows the array order: 0 forwards, 1 starts multi-select, 2 copies. The
     * last entry just dismisses the dialog.
     */
    private void showMessageActions(String messageId, String body) {
        new AlertDialog.Builder(this)
                .setTitle("消息操作")
                .setItems(new CharSequence[]{"转发", "多选", "复制", "删除", "取消"}, (dialog, which) -> {
                    switch (which) {
                        case 0:
                            openSingleForwardTarget(messageId);
                            break;
                        case 1:
                            enterMultiSelectFromMessage(messageId);
                            break;
                        case 2:
                            copyMessageBody(body);
                            break;
                        case 3:
                            showMessage("删除消息能力暂未接通");
                            break;
                        default:
                            dialog.dismiss();
                            break;
                    }
                })
                .show();
    }

    /**
     * Copies under the clip label "boss-message"; a null or empty body copies an empty string.
     */
    private void copyMessageBody(String body) {
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (clipboardManager == null) {
            showMessage("当前设备不支持复制");
            return;
        }
        clipboardManager.setPrimaryClip(ClipData.newPlainText("boss-message", TextUtils.isEmpty(body) ? "" : body));
        showMessage("已复制消息");
    }

    /**
     * Single forwarding passes one source message id and mode "single"; the result comes back
     * through forwardTargetLauncher.
     */
    private void openSingleForwardTarget(String messageId) {
        if (TextUtils.isEmpty(messageId)) {
            showMessage("缺少消息 ID");
            return;
        }
        Intent intent = new Intent(this, ForwardTargetActivity.class);
        intent.putExtra("source_project_id", projectId);
        intent.putExtra("forward_mode", "single");
        intent.putExtra("source_message_id", messageId);
        forwardTargetLauncher.launch(intent);
    }

    /**
     * Checks the two-message minimum again, since this method can be called apart from the forward
     * button's own check.
     */
    private void openBundleForwardTarget(List<String> messageIds) {
        if (messageIds == null || messageIds.size() < 2) {
            showMessage("至少选择两条消息后才能合并转发");
            return;
        }
        Intent intent = new Intent(this, ForwardTargetActivity.class);
        intent.putExtra("source_project_id", projectId);
        intent.putExtra("forward_mode", "bundle");
        intent.putExtra("source_message_ids", messageIds.toArray(new String[0]));
        forwardTargetLauncher.launch(intent);
    }

    /**
     * Starts multi-select with only this message selected, replacing any earlier selection.
     */
    private void enterMultiSelectFromMessage(String messageId) {
        selectionState = ProjectChatUiState.selectOnly(messageId);
        updateSelectionUi();
    }

    private void exitMultiSelect() {
        selectionState = ProjectChatUiState.emptySelection();
        updateSelectionUi();
    }

    /**
     * When a toggle leaves the helper's state outside multi-select, for example after the last
     * message is deselected, exitMultiSelect resets the selection and restores the normal chrome.
     */
    private void toggleMultiSelectMessage(String messageId) {
        ProjectChatUiState.SelectionState nextState = ProjectChatUiState.toggleSelection(selectionState, messageId);
        if (!nextState.multiSelecting) {
            exitMultiSelect();
            return;
        }
        selectionState = nextState;
        updateSelectionUi();
    }

    /**
     * Recomputes every piece of chrome from one ChromeBindings value and reattaches the back
     * listener on each call, so back reads the multi-select flag of the latest state. Finishes by
     * updating the highlight on every message row.
     */
    private void updateSelectionUi() {
        ChromeBindings bindings = buildChromeBindings(
                ProjectChatUiState.resolveChromeState(
                        selectionState,
                        conversationInfoReady,
                        currentScreenTitle,
                        currentScreenSubtitle
                ),
                isComposerBusy()
        );

        if (composerRow != null) {
            composerRow.setVisibility(bindings.showComposer ? View.VISIBLE : View.GONE);
        }
        if (multiSelectActionsLayout != null) {
            multiSelectActionsLayout.setVisibility(
                    bindings.showMultiSelectBar ? View.VISIBLE : View.GONE
            );
        }
        if (multiSelectForwardButton != null) {
            multiSelectForwardButton.setEnabled(bindings.enableForwardButton);
        }
        if (refreshLayout != null) {
            refreshLayout.setEnabled(bindings.enablePullRefresh);
        }
        backButton.setText(bindings.backLabel);
        backButton.setOnClickListener(v -> {
            if (bindings.multiSelecting) {
                exitMultiSelect();
                return;
            }
            finish();
        });
        refreshButton.setVisibility(bindings.showRefresh ? View.VISIBLE : View.GONE);
        titleView.setText(bindings.title);
        subtitleView.setText(bindings.subtitle);
        if (bindings.showHeaderAction) {
            setHeaderAction(WechatSurfaceMapper.conversationInfoActionLabel(), v -> openConversationInfo());
        } else {
            hideHeaderAction();
        }
        refreshMessageSelectionViews();
    }

    /**
     * Maps the chrome state to view flags without touching the activity, so it is static.
     * Forwarding is enabled only when the composer is idle and the state allows it;
     * pull-to-refresh is off while multi-selecting.
     */
    static ChromeBindings buildChromeBindings(ProjectChatUiState.ChromeState state, boolean composerBusy) {
        return new ChromeBindings(
                state.multiSelecting,
                state.showComposer,
                state.showMultiSelectBar,
                state.showRefresh,
                state.showHeaderAction,
                !composerBusy && state.forwardEnabled,
                !state.multiSelecting,
                state.backLabel,
                state.title,
                state.subtitle
        );
    }

    /**
     * Only direct children tagged with a String id can show as selected; cards, placeholders and
     * untagged bubbles are always set unselected.
     */
    private void refreshMessageSelectionViews() {
        if (contentLayout == null) {
            return;
        }
        for (int i = 0; i < contentLayout.getChildCount(); i++) {
            View child = contentLayout.getChildAt(i);
            Object tag = child.getTag();
            boolean selected = tag instanceof String
                    && selectionState != null
                    && selectionState.selectedMessageIds.contains(tag);
            BossUi.applyMessageSelectionState(this, child, selected);
        }
    }

    /**
     * The title and subtitle are stored in every case, but the visible header is left alone while
     * multi-selecting; updateSelectionUi applies the stored values once selection ends.
     */
    private void updateProjectHeader(String projectName, String subtitle) {
        currentScreenTitle = projectName;
        currentScreenSubtitle = subtitle;
        if (selectionState != null && selectionState.multiSelecting) {
            return;
        }
        configureScreen(projectName, subtitle);
    }

    /**
     * Joins device names with " / ", using the id when a name is missing and "设备" when both are
     * missing. Non-object entries are skipped, and if nothing is left the text says no device is
     * bound. For example [{name:A},{id:x}] gives "A / x".
     */
    private String joinDeviceNames(JSONArray devices) {
        if (devices == null || devices.length() == 0) {
            return "未绑定设备";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < devices.length(); i++) {
            JSONObject device = devices.optJSONObject(i);
            if (device == null) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(" / ");
            }
            builder.append(device.optString("name", device.optString("id", "设备")));
        }
        return builder.length() == 0 ? "未绑定设备" : builder.toString();
    }

    /**
     * For example, folder "app" with devices A and x gives "app · 设备：A / x"; with no folder name
     * only the device part is shown.
     */
    private String buildProjectSubtitle(String folderName, JSONArray devices) {
        String deviceSummary = joinDeviceNames(devices);
        if (TextUtils.isEmpty(folderName)) {
            return "设备：" + deviceSummary;
        }
        return folderName + " · 设备：" + deviceSummary;
    }

    private void scrollChatToBottom() {
        if (chatScrollView == null) {
            return;
        }
        // Posted so the scroll runs after the views just added have been laid out; scrolling at
        // once would stop short of the new bottom.
        chatScrollView.post(() -> chatScrollView.fullScroll(ScrollView.FOCUS_DOWN));
    }

    /**
     * A lone TextView child is treated as the empty-chat placeholder and cleared before the bubble
     * goes in. The sender falls back to "你", a label isOutgoingMessage also treats as outgoing.
     */
    private void appendPendingOutgoingBubble(String text) {
        if (contentLayout == null) {
            return;
        }
        removePendingOutgoingBubble();
        if (contentLayout.getChildCount() == 1 && contentLayout.getChildAt(0) instanceof TextView) {
            contentLayout.removeAllViews();
        }
        pendingOutgoingBubble = BossUi.buildPendingOutgoingMessageBubble(
                this,
                TextUtils.isEmpty(apiClient.getDisplayName()) ? "你" : apiClient.getDisplayName(),
                text
        );
        appendContent(pendingOutgoingBubble);
    }

    /**
     * Same placement rules as the text bubble. The size is hidden for attachments that needed
     * confirmation, and the card carries a sending status with no action.
     */
    private void appendPendingOutgoingAttachment(AttachmentComposerState.PendingAttachment pendingAttachment) {
        if (contentLayout == null) {
            return;
        }
        removePendingOutgoingBubble();
        if (contentLayout.getChildCount() == 1 && contentLayout.getChildAt(0) instanceof TextView) {
            contentLayout.removeAllViews();
        }
        String senderLabel = TextUtils.isEmpty(apiClient.getDisplayName()) ? "你" : apiClient.getDisplayName();
        String fileMeta = pendingAttachment.requiresConfirmation()
                ? null
                : ProjectChatUiState.formatAttachmentSize(pendingAttachment.fileSizeBytes);
        pendingOutgoingBubble = BossUi.buildAttachmentMessageCard(
                this,
                senderLabel,
                pendingAttachment.sourceType,
                pendingAttachment.fileName,
                fileMeta,
                "发送中",
                null,
                null,
                null,
                null,
                true,
                null
        );
        appendContent(pendingOutgoingBubble);
    }

    /**
     * Removes the bubble only while it is still attached; the reference is cleared in every case
     * so the next send starts fresh.
     */
    private void removePendingOutgoingBubble() {
        if (pendingOutgoingBubble != null
                && pendingOutgoingBubble.getParent() != null
                && contentLayout != null) {
            contentLayout.removeView(pendingOutgoingBubble);
        }
        pendingOutgoingBubble = null;
    }

    /**
     * Receives the untrimmed text; sendTextMessageFromComposer trims before its own check.
     */
    private void updateComposerSendButtonState() {
        if (composerSendButton == null || composerInput == null) {
            return;
        }
        String text = composerInput.getText() == null
                ? ""
                : composerInput.getText().toString();
        composerSendButton.setEnabled(
                ProjectChatUiState.canSend(text, isComposerBusy())
        );
    }

    /**
     * The refresh spinner doubles as the flag for any request in flight, so loads, analysis
     * requests and downloads all block the composer as well.
     */
    private boolean isComposerBusy() {
        return composerSending || (refreshLayout != null && refreshLayout.isRefreshing());
    }

    /**
     * An empty or unmeasured view counts as near the bottom, so the first load scrolls down. For
     * example, with child bottom 3000px, scrollY 1800 and height 1100, the distance is 100px,
     * which is within 96dp at density 2 (192px).
     */
    private boolean isChatNearBottom() {
        if (chatScrollView == null
                || chatScrollView.getChildCount() == 0
                || chatScrollView.getHeight() == 0) {
            return true;
        }
        View child = chatScrollView.getChildAt(0);
        if (child == null || child.getHeight() == 0) {
            return true;
        }
        int distanceToBottom = child.getBottom()
                - (chatScrollView.getScrollY() + chatScrollView.getHeight());
        return distanceToBottom <= BossUi.dp(this, 96);
    }

    /**
     * A message counts as outgoing when its label is "你" or equals the client's display name or
     * account label; there is no sender id check.
     */
    private boolean isOutgoingMessage(String senderLabel) {
        if (TextUtils.isEmpty(senderLabel)) {
            return false;
        }
        return "你".equals(senderLabel)
                || senderLabel.equals(apiClient.getDisplayName())
                || senderLabel.equals(apiClient.getAccountLabel());
    }

    /**
     * Takes the five characters after the first 'T', or else after the first space, when that many
     * follow. For example "...T09:30:15Z" gives "09:30". Anything shorter is shown unchanged.
     */
    private String formatMessageTime(String sentAt) {
        if (TextUtils.isEmpty(sentAt)) {
            return "";
        }
        int timeSeparator = sentAt.indexOf('T');
        if (timeSeparator >= 0 && sentAt.length() >= timeSeparator + 6) {
            return sentAt.substring(timeSeparator + 1, timeSeparator + 6);
        }
        int spaceSeparator = sentAt.indexOf(' ');
        if (spaceSeparator >= 0 && sentAt.length() >= spaceSeparator + 6) {
            return sentAt.substring(spaceSeparator + 1, spaceSeparator + 6);
        }
        return sentAt;
    }

    /**
     * Prefers the source thread title, then the source project name, and gives an empty string
     * when the message has no forwardSource.
     */
    private String resolveForwardSingleSourceLabel(JSONObject message) {
        JSONObject forwardSource = message.optJSONObject("forwardSource");
        if (forwardSource == null) {
            return "";
        }
        String sourceThreadTitle = forwardSource.optString("sourceThreadTitle", "");
        if (!TextUtils.isEmpty(sourceThreadTitle)) {
            return sourceThreadTitle;
        }
        return forwardSource.optString("sourceProjectName", "");
    }

    /**
     * The title falls back from thread title to project name to the generic "聊天记录".
     */
    private String resolveForwardBundleTitle(JSONObject message) {
        JSONObject forwardBundle = message.optJSONObject("forwardBundle");
        if (forwardBundle == null) {
            return "聊天记录";
        }
        String sourceThreadTitle = forwardBundle.optString("sourceThreadTitle", "");
        if (!TextUtils.isEmpty(sourceThreadTitle)) {
            return sourceThreadTitle;
        }
        String sourceProjectName = forwardBundle.optString("sourceProjectName", "");
        if (!TextUtils.isEmpty(sourceProjectName)) {
            return sourceProjectName;
        }
        return "聊天记录";
    }

    /**
     * Builds the summary from the last bundled item's body and itemCount. If the helper returns an
     * empty summary, or the message has no bundle, the message body or a default is used.
     */
    private String resolveForwardBundleSummary(JSONObject message) {
        JSONObject forwardBundle = message.optJSONObject("forwardBundle");
        if (forwardBundle == null) {
            return message.optString("body", "转发的聊天记录");
        }
        int itemCount = forwardBundle.optInt("itemCount", 0);
        JSONArray items = forwardBundle.optJSONArray("items");
        JSONObject lastItem = items == null || items.length() == 0
                ? null
                : items.optJSONObject(items.length() - 1);
        String lastMessagePreview = lastItem == null ? "" : lastItem.optString("body", "");
        String summary = ProjectChatUiState.summarizeForwardBundle(lastMessagePreview, itemCount);
        if (!TextUtils.isEmpty(summary)) {
            return summary;
        }
        return message.optString("body", "转发的聊天记录");
    }

    /**
     * Only the first attachment of a message is displayed or opened.
     */
    private JSONObject firstAttachment(JSONObject message) {
        JSONArray attachments = message.optJSONArray("attachments");
        if (attachments == null || attachments.length() == 0) {
            return null;
        }
        return attachments.optJSONObject(0);
    }

    /**
     * An explicit kind wins over the MIME type, and image is checked before video; anything else
     * is treated as a file.
     */
    private String resolveAttachmentSourceType(String attachmentKind, String mimeType) {
        if ("image".equals(attachmentKind)
                || (!TextUtils.isEmpty(mimeType) && mimeType.startsWith("image/"))) {
            return "image";
        }
        if ("video".equals(attachmentKind)
                || (!TextUtils.isEmpty(mimeType) && mimeType.startsWith("video/"))) {
            return "video";
        }
        return "file";
    }

    /**
     * Runs on the worker thread because it queries the content resolver; a size that cannot be
     * read is recorded as 0.
     */
    private AttachmentComposerState.PendingAttachment readPendingAttachment(Uri uri, String sourceType)
            throws Exception {
        String fileName = resolveAttachmentFileName(uri);
        String mimeType = resolveAttachmentMimeType(uri, sourceType);
        long fileSizeBytes = resolveAttachmentFileSize(uri, 0L);
        return new AttachmentComposerState.PendingAttachment(
                sourceType,
                fileName,
                mimeType,
                fileSizeBytes,
                uri
        );
    }

    /**
     * Uses the provider's display name when there is one, then the last path segment of the uri,
     * then "attachment". A null cursor is allowed by try-with-resources and simply falls through.
     */
    private String resolveAttachmentFileName(Uri uri) {
        String fallback = uri.getLastPathSegment();
        try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index >= 0) {
                    String displayName = cursor.getString(index);
                    if (!TextUtils.isEmpty(displayName)) {
                        return displayName;
                    }
                }
            }
        }
        return TextUtils.isEmpty(fallback) ? "attachment" : fallback;
    }

    /**
     * Zero or negative sizes are replaced with defaultValue, just as a missing column is.
     */
    private long resolveAttachmentFileSize(Uri uri, long defaultValue) {
        try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.SIZE}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (index >= 0) {
                    long value = cursor.getLong(index);
                    return value > 0 ? value : defaultValue;
                }
            }
        }
        return defaultValue;
    }

    /**
     * When the resolver reports no type, the picker's category gives a wildcard type, and plain
     * files get application/octet-stream.
     */
    private String resolveAttachmentMimeType(Uri uri, String sourceType) {
        String resolved = getContentResolver().getType(uri);
        if (!TextUtils.isEmpty(resolved)) {
            return resolved;
        }
        if ("image".equals(sourceType)) {
            return "image/*";
        }
        if ("video".equals(sourceType)) {
            return "video/*";
        }
        return "application/octet-stream";
    }

    /**
     * Both failures throw, so uploadAttachment's catch shows the reason and removes the optimistic
     * card.
     */
    private InputStream openAttachmentInputStream(AttachmentComposerState.PendingAttachment pendingAttachment)
            throws Exception {
        if (pendingAttachment.uri == null) {
            throw new IllegalStateException("附件来源不存在");
        }
        InputStream inputStream = getContentResolver().openInputStream(pendingAttachment.uri);
        if (inputStream == null) {
            throw new IllegalStateException("无法打开附件输入流");
        }
        return inputStream;
    }

    /**
     * Asks the server to analyze one attachment, then reloads without forcing a scroll so the
     * user's position is kept.
     */
    private void requestAttachmentAnalysis(String attachmentId, String fileName) {
        if (TextUtils.isEmpty(attachmentId)) {
            showMessage("缺少附件标识");
            return;
        }
        setRefreshing(true);
        executor.execute(() -> {
            try {
                BossApiClient.ApiResponse response = apiClient.analyzeAttachment(projectId, attachmentId);
                if (!response.ok()) {
                    throw new IllegalStateException(response.message());
                }
                runOnUiThread(() -> {
                    showMessage("已发起分析：" + fileName);
                    reload(false);
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    setRefreshing(false);
                    showMessage("发起分析失败：" + e.getMessage());
                });
            }
        });
    }

    /**
     * Downloads on the worker, writes the bytes to the cache, then opens the file on the UI
     * thread. A failed download throws the server's error body, or DOWNLOAD_FAILED when that body
     * is empty.
     */
    private void openAttachment(JSONObject attachment) {
        String attachmentId = attachment.optString("attachmentId", "");
        if (TextUtils.isEmpty(attachmentId)) {
            showMessage("缺少附件标识");
            return;
        }
        setRefreshing(true);
        executor.execute(() -> {
            try {
                BossApiClient.DownloadedAttachment downloadedAttachment = apiClient.downloadAttachment(
                        attachmentId,
                        attachment.optString("fileName", "attachment"),
                        attachment.optString("mimeType", "application/octet-stream")
                );
                if (!downloadedAttachment.ok()) {
                    throw new IllegalStateException(
                            TextUtils.isEmpty(downloadedAttachment.errorBody)
                                    ? "DOWNLOAD_FAILED"
                                    : downloadedAttachment.errorBody
                    );
                }
                File cachedFile = cacheDownloadedAttachment(
                        downloadedAttachment.fileName,
                        downloadedAttachment.bytes
                );
                runOnUiThread(() -> openDownloadedAttachment(
                        cachedFile,
                        downloadedAttachment.mimeType
                ));
            } catch (Exception e) {
                runOnUiThread(() -> {
                    setRefreshing(false);
                    showMessage("打开附件失败：" + e.getMessage());
                });
            }
        });
    }

    /**
     * Files live under attachment-downloads in the app cache. A download with the same sanitized
     * name overwrites the earlier file because append is false.
     */
    private File cacheDownloadedAttachment(String fileName, byte[] bytes) throws Exception {
        File cacheDir = new File(getCacheDir(), "attachment-downloads");
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            throw new IllegalStateException("无法创建附件缓存目录");
        }
        File targetFile = new File(cacheDir, sanitizeAttachmentFileName(fileName));
        try (FileOutputStream outputStream = new FileOutputStream(targetFile, false)) {
            outputStream.write(bytes);
        }
        return targetFile;
    }

    /**
     * Slashes and backslashes become underscores, so "a/b.txt" is written as "a_b.txt" directly
     * inside the cache folder.
     */
    private String sanitizeAttachmentFileName(String fileName) {
        String safeName = TextUtils.isEmpty(fileName) ? "attachment" : fileName.trim();
        return safeName.replace('/', '_').replace('\\', '_');
    }

    /**
     * The FileProvider authority must match a provider declared for the app, or getUriForFile
     * throws. The read grant lets the chosen viewer open the content uri, and the finally block
     * ends the refreshing state whatever happens.
     */
    private void openDownloadedAttachment(File file, String mimeType) {
        Uri contentUri = FileProvider.getUriForFile(
                this,
                "com.galvitia.boss.fileprovider",
                file
        );
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(
                contentUri,
                TextUtils.isEmpty(mimeType) ? "application/octet-stream" : mimeType
        );
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(Intent.createChooser(intent, "打开附件"));
        } catch (ActivityNotFoundException e) {
            showMessage("系统中没有可打开该附件的应用");
        } finally {
            setRefreshing(false);
        }
    }

    /**
     * Fetches the detail once to learn whether the project is a group, then passes that response
     * on so it is not requested twice.
     */
    private ProjectSnapshot fetchProjectSnapshot() throws Exception {
        BossApiClient.ApiResponse response = apiClient.getProjectDetail(projectId);
        if (!response.ok()) {
            throw new IllegalStateException(response.message());
        }
        JSONObject project = response.json.optJSONObject("project");
        return fetchProjectSnapshot(project != null && project.optBoolean("isGroup", false), response);
    }

    /**
     * Used by the poll loop, which already knows the group flag; this form always requests a fresh
     * detail.
     */
    private ProjectSnapshot fetchProjectSnapshot(boolean projectIsGroup) throws Exception {
        return fetchProjectSnapshot(projectIsGroup, null);
    }

    /**
     * Plans and participants are fetched only for groups, and their errors are swallowed to null.
     * A failure there only drops the plan and repair cards; a failed detail request still fails
     * the whole fetch.
     */
    private ProjectSnapshot fetchProjectSnapshot(
            boolean projectIsGroup,
            BossApiClient.ApiResponse detailResponseIfReady
    ) throws Exception {
        BossApiClient.ApiResponse response = detailResponseIfReady != null
                ? detailResponseIfReady
                : apiClient.getProjectDetail(projectId);
        if (!response.ok()) {
            throw new IllegalStateException(response.message());
        }
        JSONArray dispatchPlans = null;
        JSONObject participantsPayload = null;
        if (projectIsGroup) {
            try {
                BossApiClient.ApiResponse plansResponse = apiClient.getDispatchPlans(projectId);
                dispatchPlans = plansResponse.ok() ? plansResponse.json.optJSONArray("plans") : null;
            } catch (Exception ignored) {
                dispatchPlans = null;
            }
            try {
                BossApiClient.ApiResponse participantsResponse = apiClient.getConversationParticipants(projectId);
                if (participantsResponse.ok()) {
                    participantsPayload = participantsResponse.json;
                }
            } catch (Exception ignored) {
                participantsPayload = null;
            }
        }
        return new ProjectSnapshot(response.json, dispatchPlans, participantsPayload);
    }

    /**
     * Marks the composer busy and shows the initial message, then runs the poll on the executor
     * with the group flag read at this moment.
     */
    private void startReplyWait(
            ProjectChatUiState.ReplyWaitSpec replyWaitSpec,
            boolean confirmFlow,
            String initialMessage
    ) {
        composerSending = true;
        updateComposerSendButtonState();
        setRefreshing(true);
        showMessage(initialMessage);
        executor.execute(() -> pollUntilReply(replyWaitSpec, projectIsGroup));
    }

    /**
     * Polls the project detail every REPLY_WAIT_POLL_INTERVAL_MS until a message past
     * replyWaitSpec.baselineMessageId appears or REPLY_WAIT_TIMEOUT_MS runs out. With 55,000 ms
     * and 1,500 ms that is at most 37 fetches, plus request time. In a group chat plans and
     * participants are fetched while polling too, so the plan and repair cards stay.
     */
    private void pollUntilReply(ProjectChatUiState.ReplyWaitSpec replyWaitSpec, boolean projectIsGroup) {
        // The deadline is checked only before each fetch, so a slow last request can end after it.
        long deadlineAt = System.currentTimeMillis() + REPLY_WAIT_TIMEOUT_MS;
        boolean rendered = false;
        try {
            while (!Thread.currentThread().isInterrupted() && System.currentTimeMillis() < deadlineAt) {
                ProjectSnapshot snapshot = fetchProjectSnapshot(projectIsGroup);
                boolean replyReady = ProjectChatUiState.hasReplyBeyondBaseline(
                        snapshot.payload.optJSONObject("project"),
                        replyWaitSpec.baselineMessageId
                );
                // The first snapshot is rendered even without a reply so the sent message appears,
                // and later ones only when a reply has arrived, which avoids rebuilding the list
                // on every poll.
                if (!rendered || replyReady) {
                    runOnUiThread(() -> {
                        renderProject(snapshot.payload, snapshot.dispatchPlans, snapshot.participantsPayload);
                        // renderProject clears the refreshing state, so the busy state is raised
                        // again while the wait continues.
                        if (!replyReady) {
                            composerSending = true;
                            updateComposerSendButtonState();
                            setRefreshing(true);
                        }
                    });
                    rendered = true;
                }
                if (replyReady) {
                    runOnUiThread(() -> {
                        composerSending = false;
                        updateComposerSendButtonState();
                        setRefreshing(false);
                        scrollChatToBottom();
                    });
                    return;
                }
                Thread.sleep(REPLY_WAIT_POLL_INTERVAL_MS);
            }

            // Reached on timeout or interruption: busy state ends, the user is told to pull to
            // refresh later, and a normal reload runs.
            runOnUiThread(() -> {
                composerSending = false;
                updateComposerSendButtonState();
                setRefreshing(false);
                showMessage("对方还在处理中，稍后下拉刷新查看最新回复。");
                reload(false);
            });
        } catch (Exception e) {
            runOnUiThread(() -> {
                composerSending = false;
                updateComposerSendButtonState();
                setRefreshing(false);
                showMessage("等待回复失败：" + e.getMessage());
                reload(false);
            });
        }
    }

    /**
     * Maps the known approval states to display text; null or blank gives "状态未知", and an unknown
     * state is shown as its raw value.
     */
    static String describeDispatchPlanApprovalState(String approvalState) {
        if (approvalState == null || approvalState.trim().isEmpty()) {
            return "状态未知";
        }
        switch (approvalState) {
            case "pending_user":
                return "待确认";
            case "pending_agent":
                return "等待主 Agent 处理";
            case "approved":
                return "已确认，等待线程回流";
            case "rejected":
                return "已拒绝";
            case "not_required":
                return "无需确认";
            default:
                return approvalState;
        }
    }

    /**
     * An immutable snapshot of every chrome flag and label that updateSelectionUi applies in one
     * pass.
     */
    static final class ChromeBindings {
        final boolean multiSelecting;
        final boolean showComposer;
        final boolean showMultiSelectBar;
        final boolean showRefresh;
        final boolean showHeaderAction;
        final boolean enableForwardButton;
        final boolean enablePullRefresh;
        final String backLabel;
        final String title;
        final String subtitle;

        ChromeBindings(
                boolean multiSelecting,
                boolean showComposer,
                boolean showMultiSelectBar,
                boolean showRefresh,
                boolean showHeaderAction,
                boolean enableForwardButton,
                boolean enablePullRefresh,
                String backLabel,
                String title,
                String subtitle
        ) {
            this.multiSelecting = multiSelecting;
            this.showComposer = showComposer;
            this.showMultiSelectBar = showMultiSelectBar;
            this.showRefresh = showRefresh;
            this.showHeaderAction = showHeaderAction;
            this.enableForwardButton = enableForwardButton;
            this.enablePullRefresh = enablePullRefresh;
            this.backLabel = backLabel;
            this.title = title;
            this.subtitle = subtitle;
        }
    }

    /**
     * Collects the non-empty ids in message order, skipping entries that are not objects; a null
     * array gives an empty list.
     */
    private List<String> collectMessageIds(JSONArray messages) {
        ArrayList<String> messageIds = new ArrayList<>();
        if (messages == null) {
            return messageIds;
        }
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.optJSONObject(i);
            if (message == null) {
                continue;
            }
            String messageId = message.optString("id", "");
            if (!TextUtils.isEmpty(messageId)) {
                messageIds.add(messageId);
            }
        }
        return messageIds;
    }

    /**
     * Plain text gets no tag. Forward kinds use the helper's label first, a few intent kinds get
     * fixed labels, and any other kind is shown as its raw string.
     */
    private String labelForMessageKind(String kind) {
        if (TextUtils.isEmpty(kind) || "text".equals(kind)) {
            return null;
        }
        String forwardLabel = ProjectChatUiState.labelForForwardKind(kind);
        if (!TextUtils.isEmpty(forwardLabel)) {
            return forwardLabel;
        }
        switch (kind) {
            case "forward_notice":
                return "转发";
            case "voice_intent":
                return "语音";
            case "image_intent":
                return "图片";
            case "video_intent":
                return "视频";
            default:
                return kind;
        }
    }

    boolean shouldLoadOnCreate() {
        return true;
    }

    /**
     * One fetch result. dispatchPlans and participantsPayload are null for non-group projects or
     * when those requests failed.
     */
    private static final class ProjectSnapshot {
        final JSONObject payload;
        final JSONArray dispatchPlans;
        final JSONObject participantsPayload;

        ProjectSnapshot(JSONObject payload, JSONArray dispatchPlans, JSONObject participantsPayload) {
            this.payload = payload;
            this.dispatchPlans = dispatchPlans;
            this.participantsPayload = participantsPayload;
        }
    }
}
