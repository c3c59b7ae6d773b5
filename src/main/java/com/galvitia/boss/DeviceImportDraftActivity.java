/*
 * Loads a device's import draft from the backend, shows its candidate threads grouped by folder
 * for the user to tick, then submits the ticks for review and applies the returned resolution.
 * Each network call runs on the executor and posts back to the UI thread. Success results go
 * through applyPayload, which replaces the stored draft and resolution, reseeds the ticks from the
 * server's draft, and has renderCurrentState rebuild the whole screen. The tick set is shared
 * state that is only read or changed on the UI thread. A review always sends the selection before
 * asking for the review.
 */
package com.galvitia.boss;

import android.os.Bundle;
import android.widget.Button;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceImportDraftActivity extends BossScreenActivity {
    public static final String EXTRA_DEVICE_ID = "device_id";
    public static final String EXTRA_DEVICE_NAME = "device_name";

    private String deviceId;
    private String deviceName;
    /**
     * Insertion order is kept, so the ids go out in reviewSelection in the order they were ticked;
     * applyPayload overwrites the set from each server payload.
     */
    private final LinkedHashSet<String> selectedCandidateIds = new LinkedHashSet<>();
    /**
     * Null means the server returned no draft; renderCurrentState then shows a waiting panel and
     * no candidates or buttons.
     */
    private JSONObject currentDraft;
    private JSONObject currentResolution;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceId = getIntent().getStringExtra(EXTRA_DEVICE_ID);
        deviceName = getIntent().getStringExtra(EXTRA_DEVICE_NAME);
        configureScreen("导入项目", deviceName == null ? "选择要导入的 Codex 项目与线程" : deviceName);
        reload();
    }

    @Override
    protected void reload() {
        // Without a device id no request is made; the spinner is stopped here because nothing else
        // would stop it.
        if (deviceId == null || deviceId.isEmpty()) {
            replaceContent(BossUi.buildEmptyCard(this, "缺少 deviceId。"));
            setRefreshing(false);
            return;
        }
        setRefreshing(true);
        executor.execute(() -> {
            try {
                BossApiClient.ApiResponse response = apiClient.getDeviceImportDraft(deviceId);
                // A non-ok response is turned into an exception so server rejections and transport
                // failures share the one catch that shows the error card.
                if (!response.ok()) throw new IllegalStateException(response.message());
                // optJSONObject yields null for a missing key, which applyPayload and
                // renderCurrentState treat as "no draft" or "no resolution".
                runOnUiThread(() -> applyPayload(response.json.optJSONObject("draft"), response.json.optJSONObject("resolution")));
            } catch (Exception error) {
                runOnUiThread(() -> {
                    setRefreshing(false);
                    replaceContent(BossUi.buildEmptyCard(this, "导入草稿加载失败：" + error.getMessage()));
                });
            }
        });
    }

    private void applyPayload(JSONObject draft, JSONObject resolution) {
        currentDraft = draft;
        currentResolution = resolution;
        // Clearing first means the server's selectedCandidateIds win: ticks made locally but never
        // sent are dropped on every reload, review or apply.
        selectedCandidateIds.clear();
        JSONArray selected = draft == null ? null : draft.optJSONArray("selectedCandidateIds");
        if (selected != null) {
            for (int i = 0; i < selected.length(); i += 1) {
                String value = selected.optString(i, "");
                // Blank entries are skipped so an empty id can never count as selected.
                if (!value.isEmpty()) selectedCandidateIds.add(value);
            }
        }
        renderCurrentState();
    }

    private void renderCurrentState() {
        JSONObject draft = currentDraft;
        JSONObject resolution = currentResolution;
        // Clearing all content makes every render a full rebuild, which is why a single toggle
        // redraws the whole list.
        replaceContent();
        appendContent(BossUi.buildSoftPanel(
                this,
                "导入 Codex 项目",
                (deviceName == null ? "当前设备" : deviceName) + "\n勾选要暴露到会话首页的项目和线程。",
                draft == null ? "等待设备完成首次 heartbeat" : "候选 " + (draft.optJSONArray("candidates") == null ? 0 : draft.optJSONArray("candidates").length()) + " · 状态 " + draft.optString("status", "-")
        ));
        if (draft == null) {
            appendContent(BossUi.buildEmptyCard(this, "设备完成配对并上报项目候选后，这里会出现可导入项目。"));
            setRefreshing(false);
            return;
        }

        JSONArray candidates = draft.optJSONArray("candidates");
        if (candidates == null || candidates.length() == 0) {
            appendContent(BossUi.buildEmptyCard(this, "当前还没有可导入的线程。"));
            setRefreshing(false);
            return;
        }

        // Group candidates by folder, keeping the order they arrived in
        LinkedHashMap<String, JSONArray> grouped = new LinkedHashMap<>();
        for (int i = 0; i < candidates.length(); i += 1) {
            JSONObject item = candidates.optJSONObject(i);
            if (item == null) continue;
            // Each fallback is used only when the earlier key is absent, e.g. an item with just
            // folderName "app" groups under "app", while two items sharing a codexFolderRef join
            // one group even if their folderName differs.
            String folderKey = item.optString("codexFolderRef", item.optString("folderRef", item.optString("folderName", "未命名项目")));
            JSONArray bucket = grouped.get(folderKey);
            if (bucket == null) {
                bucket = new JSONArray();
                grouped.put(folderKey, bucket);
            }
            bucket.put(item);
        }

        for (JSONArray folderItems : grouped.values()) {
            // The group header's label comes from the first item in that group only.
            JSONObject head = folderItems.optJSONObject(0);
            if (head == null) continue;
            appendContent(BossUi.buildWechatMenuRow(
                    this,
                    head.optString("folderName", "未命名项目"),
                    folderItems.length() + " 个线程",
                    "勾选后会进入主 Agent 导入建议",
                    null,
                    null
            ));
            for (int i = 0; i < folderItems.length(); i += 1) {
                JSONObject item = folderItems.optJSONObject(i);
                if (item == null) continue;
                // A candidate without an id gets "", which toggleSelection ignores, so its row can
                // be tapped but never ticked.
                String candidateId = item.optString("candidateId", "");
                boolean selected = selectedCandidateIds.contains(candidateId);
                // The badge prefers the selected state over the server's suggestion, and shows
                // nothing when the row is neither.
                appendContent(BossUi.buildWechatMenuRow(
                        this,
                        item.optString("threadDisplayName", "未命名线程"),
                        "最近活跃：" + item.optString("lastActiveAt", "-"),
                        null,
                        selected ? "已选" : item.optBoolean("suggestedImport", false) ? "推荐" : null,
                        view -> toggleSelection(candidateId)
                ));
            }
        }

        // Resolution items are shown read-only; their rows have no click handler.
        if (resolution != null) {
            appendContent(BossUi.buildCard(this, "导入建议", resolution.optString("summary", "已生成导入建议。"), "应用后会把选中的线程映射成正式聊天窗口。"));
            JSONArray items = resolution.optJSONArray("items");
            if (items != null) {
                for (int i = 0; i < items.length(); i += 1) {
                    JSONObject item = items.optJSONObject(i);
                    if (item == null) continue;
                    appendContent(BossUi.buildWechatMenuRow(
                            this,
                            item.optString("threadDisplayName", "未命名线程"),
                            item.optString("folderName", ""),
                            item.optString("action", "") + " · " + item.optString("reason", ""),
                            null,
                            null
                    ));
                }
            }
        }

        Button reviewButton = BossUi.buildMiniActionButton(this, "生成导入建议", true);
        // Review stays disabled until at least one id is ticked.
        reviewButton.setEnabled(!selectedCandidateIds.isEmpty());
        reviewButton.setOnClickListener(v -> reviewSelection());
        Button applyButton = BossUi.buildMiniActionButton(this, "applied".equals(draft.optString("status", "")) ? "已导入" : "应用导入", false);
        // Apply needs a resolution and a draft status other than "applied"; once applied, the
        // label switches and the button stays disabled.
        applyButton.setEnabled(resolution != null && !"applied".equals(draft.optString("status", "")));
        applyButton.setOnClickListener(v -> applyResolution());
        appendContent(BossUi.buildInlineActionRow(this, reviewButton, applyButton));
        setRefreshing(false);
    }

    private void toggleSelection(String candidateId) {
        if (candidateId == null || candidateId.isEmpty()) return;
        // Tapping the same row twice returns the set to its earlier state.
        if (selectedCandidateIds.contains(candidateId)) selectedCandidateIds.remove(candidateId);
        else selectedCandidateIds.add(candidateId);
        // Re-rendering updates the row badges and the review button's enabled state.
        renderCurrentState();
    }

    private void reviewSelection() {
        if (deviceId == null || deviceId.isEmpty()) {
            showMessage("缺少 deviceId");
            return;
        }
        setRefreshing(true);
        // The ids are copied here on the UI thread, where ticks and reloads change the set.
        JSONArray selectedIds = new JSONArray();
        for (String value : selectedCandidateIds) selectedIds.put(value);
        executor.execute(() -> {
            try {
                // The selection is saved before the review call so the review works on these ids;
                // if saving fails, the review is never requested.
                BossApiClient.ApiResponse selectResponse = apiClient.selectDeviceImportCandidates(deviceId, selectedIds);
                if (!selectResponse.ok()) throw new IllegalStateException(selectResponse.message());
                BossApiClient.ApiResponse reviewResponse = apiClient.reviewDeviceImportDraft(deviceId);
                if (!reviewResponse.ok()) throw new IllegalStateException(reviewResponse.message());
                runOnUiThread(() -> {
                    showMessage("已生成导入建议");
                    // The draft in the review response reseeds the ticks, so the screen shows what
                    // the server stored rather than the local set.
                    applyPayload(reviewResponse.json.optJSONObject("draft"), reviewResponse.json.optJSONObject("resolution"));
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    setRefreshing(false);
                    showMessage("导入建议生成失败：" + error.getMessage());
                });
            }
        });
    }

    private void applyResolution() {
        if (deviceId == null || deviceId.isEmpty()) {
            showMessage("缺少 deviceId");
            return;
        }
        setRefreshing(true);
        executor.execute(() -> {
            try {
                // No selection is sent here; the server applies the draft it already holds, which
                // is why apply depends on a prior review's resolution.
                BossApiClient.ApiResponse response = apiClient.applyDeviceImportDraft(deviceId);
                if (!response.ok()) throw new IllegalStateException(response.message());
                runOnUiThread(() -> {
                    showMessage("已应用导入");
                    applyPayload(response.json.optJSONObject("draft"), response.json.optJSONObject("resolution"));
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    // On failure the current content is left in place and only the spinner stops,
                    // unlike reload, which replaces the screen with an error card.
                    setRefreshing(false);
                    showMessage("导入应用失败：" + error.getMessage());
                });
            }
        });
    }
}
