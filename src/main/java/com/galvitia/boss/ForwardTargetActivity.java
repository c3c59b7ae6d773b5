/*
 * Lets the user choose a conversation and forward one message, or a bundle of several, into it.
 * onCreate reads the source project and message ids from the intent. reload loads the conversation
 * list on the executor, and renderTargets lists each conversation that can take a forward as a
 * tappable row. A tap calls forwardTo, which sends the request in the background. On success the
 * screen closes with RESULT_OK; on failure it stays open so the user can pick again.
 */
package com.galvitia.boss;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;

public class ForwardTargetActivity extends BossScreenActivity {
    private String sourceProjectId;
    private String forwardMode;
    private String[] messageIds;
    /**
     * Blocks a second tap while a forward is on its way.
     */
    private boolean forwarding = false;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_forward_target;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sourceProjectId = getIntent().getStringExtra("source_project_id");
        // Any forward_mode other than exactly "bundle", including a missing extra, falls back to
        // "single".
        forwardMode = "bundle".equals(getIntent().getStringExtra("forward_mode")) ? "bundle" : "single";
        if ("bundle".equals(forwardMode)) {
            // A missing array leaves messageIds null, and reload then shows the missing-source
            // card instead of loading.
            messageIds = getIntent().getStringArrayExtra("source_message_ids");
        } else {
            String messageId = getIntent().getStringExtra("source_message_id");
            // A missing or empty single id becomes null rather than an array holding "", so the
            // same guard in reload catches it.
            messageIds = messageId == null || messageId.isEmpty() ? null : new String[]{messageId};
        }
        // Only the bundle text uses the count, e.g. three ids give "合并转发 3 条消息"; single mode
        // always says one message.
        int count = messageIds == null ? 0 : messageIds.length;
        configureScreen("选择会话", "bundle".equals(forwardMode) ? "合并转发 " + count + " 条消息" : "转发 1 条消息");
        reload();
    }

    @Override
    protected void reload() {
        // This check runs on every reload, so no conversation request is made without a source
        // project and at least one id.
        if (sourceProjectId == null || sourceProjectId.isEmpty() || messageIds == null || messageIds.length == 0) {
            replaceContent(BossUi.buildEmptyCard(this, "缺少转发来源。"));
            setRefreshing(false);
            return;
        }

        setRefreshing(true);
        // The network call runs on the executor; every view change is posted back with
        // runOnUiThread.
        executor.execute(() -> {
            try {
                BossApiClient.ApiResponse response = apiClient.getConversations();
                if (!response.ok()) {
                    // A non-ok response is turned into an exception so that one catch block shows
                    // the failure card with the server's message.
                    throw new IllegalStateException(response.message());
                }
                // If "conversations" is missing, optJSONArray yields null and renderTargets ends
                // with the empty card; it also clears the refresh state.
                runOnUiThread(() -> renderTargets(response.json.optJSONArray("conversations")));
            } catch (Exception exception) {
                runOnUiThread(() -> {
                    setRefreshing(false);
                    replaceContent(BossUi.buildEmptyCard(this, "会话列表加载失败：" + exception.getMessage()));
                });
            }
        });
    }

    /**
     * The source conversation, folder rows and rows without a projectId cannot take a forward.
     */
    private void renderTargets(JSONArray conversations) {
        replaceContent(BossUi.buildHintPill(this, "点击会话即可转发"));
        int shown = 0;
        // A null array fails the loop test at once, leaving shown at 0.
        for (int i = 0; conversations != null && i < conversations.length(); i++) {
            JSONObject item = conversations.optJSONObject(i);
            if (item == null) {
                continue;
            }
            // The "" default sends rows without a projectId into the skip branch below.
            String targetProjectId = item.optString("projectId", "");
            if (targetProjectId.isEmpty()
                    || targetProjectId.equals(sourceProjectId)
                    || "folder_archive".equals(item.optString("conversationType", ""))) {
                continue;
            }
            WechatSurfaceMapper.ConversationRow row = WechatSurfaceMapper.toConversationRow(item);
            // targetProjectId is a fresh local on each pass, so each row's listener forwards to
            // its own conversation.
            appendContent(BossUi.buildConversationRow(this, row, v -> forwardTo(targetProjectId)));
            shown++;
        }
        // shown counts only the rows actually appended, not the entries in the array.
        if (shown == 0) {
            appendContent(BossUi.buildEmptyCard(this, "没有可转发的其他会话。"));
        }
        setRefreshing(false);
    }

    private void forwardTo(String targetProjectId) {
        if (forwarding) {
            return;
        }
        // The flag is set on the UI thread before the background work starts. Only the failure
        // path clears it, because success finishes the activity.
        forwarding = true;
        setRefreshing(true);
        executor.execute(() -> {
            try {
                // The message object names what to forward: {mode, messageIds}.
                JSONObject message = new JSONObject();
                message.put("mode", forwardMode);
                JSONArray ids = new JSONArray();
                // Null or empty ids are left out of the request; in single mode this loop carries
                // the one id.
                for (String id : messageIds) {
                    if (id != null && !id.isEmpty()) {
                        ids.put(id);
                    }
                }
                message.put("messageIds", ids);
                BossApiClient.ApiResponse response = apiClient.forwardProjectMessage(sourceProjectId, targetProjectId, message);
                if (!response.ok()) {
                    throw new IllegalStateException(response.message());
                }
                runOnUiThread(() -> {
                    setRefreshing(false);
                    showMessage("已转发");
                    // RESULT_OK lets the opening screen know that the forward went through before
                    // this one closes.
                    setResult(RESULT_OK);
                    finish();
                });
            } catch (Exception exception) {
                runOnUiThread(() -> {
                    // Clearing the flag lets the user tap another row, or the same row, to try
                    // again.
                    forwarding = false;
                    setRefreshing(false);
                    showMessage("转发失败：" + exception.getMessage());
                });
            }
        });
    }
}
