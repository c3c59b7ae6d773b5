/*
 * Shows the profile of a group chat identified by the project id in the launching intent, and lets
 * the user rename it or repair its member list. Each load makes two API calls on the background
 * executor: project detail first, then participants. Only when both succeed are the two payloads
 * handed to renderGroup on the UI thread, which rebuilds every content row. Repair is a chain:
 * fetch conversations, show a multi-choice picker prefilled with active members, then replace the
 * participants. Rename sends the new name. Every successful write sets RESULT_OK and calls reload,
 * and every failure path clears the refreshing indicator.
 */
package com.galvitia.boss;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupInfoActivity extends BossScreenActivity {
    public static final String EXTRA_PROJECT_ID = "project_id";
    public static final String EXTRA_PROJECT_NAME = "project_name";

    /**
     * Group id read from the intent and not changed after onCreate; every API call here uses it,
     * and it also excludes the group itself from the repair picker.
     */
    private String projectId;
    /**
     * Display name: it starts as the intent extra, is replaced by the server name on each render,
     * and prefills the rename dialog.
     */
    private String projectName;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_group_info;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        projectId = getIntent().getStringExtra(EXTRA_PROJECT_ID);
        projectName = getIntent().getStringExtra(EXTRA_PROJECT_NAME);
        // Until the detail arrives, the subtitle is the passed name or a generic label;
        // renderGroup replaces it with the folder and member count.
        configureScreen("群资料", projectName == null ? "协作群聊" : projectName);
        setHeaderAction("改名", view -> openRenameDialog());
        reload();
    }

    @Override
    protected void reload() {
        // Without an id no request can be made, so the screen closes instead of showing an empty
        // page.
        if (projectId == null || projectId.isEmpty()) {
            showMessage("缺少 projectId");
            finish();
            return;
        }
        setRefreshing(true);
        executor.execute(() -> {
            try {
                // Detail is fetched first, and a failure throws before the participants call, so
                // the catch shows one error card instead of a partly rendered group.
                BossApiClient.ApiResponse detailResponse = apiClient.getProjectDetail(projectId);
                if (!detailResponse.ok()) {
                    throw new IllegalStateException(detailResponse.message());
                }
                BossApiClient.ApiResponse participantsResponse = apiClient.getConversationParticipants(projectId);
                if (!participantsResponse.ok()) {
                    throw new IllegalStateException(participantsResponse.message());
                }
                runOnUiThread(() -> renderGroup(detailResponse.json, participantsResponse.json));
            } catch (Exception error) {
                runOnUiThread(() -> {
                    setRefreshing(false);
                    replaceContent(BossUi.buildEmptyCard(this, "群资料加载失败：" + error.getMessage()));
                });
            }
        });
    }

    private void renderGroup(JSONObject detail, JSONObject participantsPayload) {
        // Clears earlier rows so that reloads after a rename or repair don't stack content.
        replaceContent();
        JSONObject project = detail.optJSONObject("project");
        JSONArray participants = participantsPayload.optJSONArray("participants");
        if (project == null) {
            appendContent(BossUi.buildEmptyCard(this, "群聊不存在。"));
            setRefreshing(false);
            return;
        }

        // The server name wins; when it is missing, the current name or a generic fallback is
        // kept.
        projectName = project.optString("name", projectName == null ? "群聊" : projectName);
        JSONObject threadMeta = project.optJSONObject("threadMeta");
        String folderName = threadMeta == null ? "" : threadMeta.optString("folderName", "");
        int participantCount = participants == null ? 0 : participants.length();
        boolean repairRequired = participantsPayload.optBoolean("repairRequired", false);
        String repairReason = participantsPayload.optString("repairReason", "");
        // When the server omits these counts they default to the array length and zero; they only
        // shape the repair row detail.
        int validParticipantCount = participantsPayload.optInt("validParticipantCount", participantCount);
        int invalidParticipantCount = participantsPayload.optInt("invalidParticipantCount", 0);
        configureScreen("群资料", buildSubtitle(folderName, participantCount));
        appendContent(BossUi.buildSimpleProfileHeader(
                this,
                projectName,
                "协作群聊",
                buildHeaderDetail(project, threadMeta, folderName, participantCount)
        ));
        appendContent(BossUi.buildWechatMenuRow(
                this,
                "线程详情",
                "查看当前群聊对应项目",
                resolveThreadId(project, threadMeta),
                null,
                view -> openProject(projectId, projectName)
        ));
        if (repairRequired) {
            // Invalid members take priority in the detail text: one invalid member gives the
            // invalid-count message, while zero invalid and one valid reports that only 1 real
            // member is left.
            String repairDetail = invalidParticipantCount > 0
                    ? "存在 " + invalidParticipantCount + " 个失效成员"
                    : "当前仅有 " + validParticipantCount + " 个真实线程成员";
            // The repair action passes the current participants payload, so the picker can
            // preselect active members without fetching them again.
            appendContent(BossUi.buildWechatMenuRow(
                    this,
                    "修复群成员",
                    TextUtils.isEmpty(repairReason) ? "重新选择要加入群聊的真实线程" : repairReason,
                    repairDetail,
                    "推荐",
                    view -> openRepairMembersDialog(participantsPayload)
            ));
        }
        appendContent(BossUi.buildWechatMenuRow(
                this,
                "群成员",
                participantCount <= 0 ? "暂无成员" : "共 " + participantCount + " 个",
                folderName.isEmpty() ? null : folderName,
                null,
                null
        ));

        if (participants == null || participants.length() == 0) {
            appendContent(BossUi.buildWechatMenuRow(
                    this,
                    "暂无群成员",
                    "下拉刷新后重试",
                    null,
                    null,
                    null
            ));
        } else {
            for (int index = 0; index < participants.length(); index += 1) {
                JSONObject participant = participants.optJSONObject(index);
                // Non-object entries are skipped, so fewer rows can appear than the
                // participantCount shown in the header.
                if (participant == null) {
                    continue;
                }
                appendContent(buildMemberRow(participant));
            }
        }
        // Refreshing is cleared only after all rows are appended; the early return for a missing
        // project clears it as well.
        setRefreshing(false);
    }

    /**
     * The local memberProjectId is the member's own id, not the group's. The click lambda opens that
     * member thread.
     */
    private LinearLayout buildMemberRow(JSONObject participant) {
        // canOpenProject defaults to true, so members lacking the flag stay tappable; status
        // defaults to active.
        boolean isSource = participant.optBoolean("isSourceProject", false);
        boolean canOpenProject = participant.optBoolean("canOpenProject", true);
        String status = participant.optString("status", "active");
        String statusLabel = participant.optString("statusLabel", "");
        String memberProjectId = participant.optString("projectId", "");
        String displayName = participant.optString("threadDisplayName", "未命名线程");
        String folderName = participant.optString("folderName", "");
        String deviceId = participant.optString("deviceId", "");
        String threadId = participant.optString("threadId", "");
        // Joins device and thread ids: deviceId d1 with threadId t9 gives "d1 · t9", only t9 gives
        // "t9", only d1 gives "d1", and neither gives an empty string.
        String meta = !threadId.isEmpty()
                ? !deviceId.isEmpty() ? deviceId + " · " + threadId : threadId
                : deviceId;
        // The source entry is the group's own project, so its folder text is prefixed with the
        // current-group label.
        if (isSource) {
            folderName = folderName.isEmpty() ? "当前群聊" : "当前群聊 · " + folderName;
        }
        // The subtitle adds the status label only for non-active members that have one. The badge
        // marks the source entry first and otherwise flags any non-active status. Rows with
        // canOpenProject false get no click handler.
        return BossUi.buildWechatMenuRow(
                this,
                displayName,
                !statusLabel.isEmpty() && !"active".equals(status)
                        ? (!folderName.isEmpty() ? folderName + " · " + statusLabel : statusLabel)
                        : folderName,
                meta,
                isSource ? "当前" : (!"active".equals(status) ? "失效" : null),
                canOpenProject ? view -> openProject(memberProjectId, displayName) : null
        );
    }

    private void openRepairMembersDialog(JSONObject participantsPayload) {
        // The indicator stays on until the picker opens or an error clears it.
        setRefreshing(true);
        executor.execute(() -> {
            try {
                // Candidates come from the full conversation list rather than the participants
                // payload, so threads that are not yet members can be offered.
                BossApiClient.ApiResponse conversationsResponse = apiClient.getConversations();
                if (!conversationsResponse.ok()) {
                    throw new IllegalStateException(conversationsResponse.message());
                }
                runOnUiThread(() -> showRepairMembersPicker(participantsPayload, conversationsResponse.json));
            } catch (Exception error) {
                runOnUiThread(() -> {
                    setRefreshing(false);
                    showMessage("加载可选线程失败：" + error.getMessage());
                });
            }
        });
    }

    private void showRepairMembersPicker(JSONObject participantsPayload, JSONObject conversationsPayload) {
        JSONArray conversations = conversationsPayload.optJSONArray("conversations");
        JSONArray participants = participantsPayload.optJSONArray("participants");
        // Collects only active members with a non-blank trimmed id; these decide which checkboxes
        // start checked.
        Set<String> activeProjectIds = new LinkedHashSet<>();
        if (participants != null) {
            for (int index = 0; index < participants.length(); index += 1) {
                JSONObject participant = participants.optJSONObject(index);
                if (participant == null) {
                    continue;
                }
                String status = participant.optString("status", "active");
                if (!"active".equals(status)) {
                    continue;
                }
                String targetProjectId = participant.optString("projectId", "").trim();
                if (!targetProjectId.isEmpty()) {
                    activeProjectIds.add(targetProjectId);
                }
            }
        }

        // labels, projectIds and selected are parallel lists: index i in each one describes the
        // same candidate.
        ArrayList<CharSequence> labels = new ArrayList<>();
        ArrayList<String> projectIds = new ArrayList<>();
        ArrayList<Boolean> selected = new ArrayList<>();
        if (conversations != null) {
            for (int index = 0; index < conversations.length(); index += 1) {
                JSONObject item = conversations.optJSONObject(index);
                if (item == null) {
                    continue;
                }
                // Only single_device conversations qualify, and the group's own id is skipped, so
                // the group never lists itself.
                if (!"single_device".equals(item.optString("conversationType", ""))) {
                    continue;
                }
                String targetProjectId = item.optString("projectId", "").trim();
                if (targetProjectId.isEmpty() || targetProjectId.equals(projectId)) {
                    continue;
                }
                // The title falls back from threadTitle to projectTitle to a placeholder, then
                // gets the folder label appended when one is present.
                String title = item.optString("threadTitle", item.optString("projectTitle", "未命名线程"));
                String folderLabel = item.optString("folderLabel", "");
                if (!TextUtils.isEmpty(folderLabel)) {
                    title += " · " + folderLabel;
                }
                labels.add(title);
                projectIds.add(targetProjectId);
                // A current member whose status is not active starts unchecked, so applying
                // without changes drops it.
                selected.add(activeProjectIds.contains(targetProjectId));
            }
        }
        // With no candidates there is nothing to pick, so no dialog is shown.
        if (labels.isEmpty()) {
            setRefreshing(false);
            showMessage("当前没有可加入群聊的真实线程");
            return;
        }

        CharSequence[] labelArray = labels.toArray(new CharSequence[0]);
        // The dialog needs a primitive array. The checkbox listener writes this same array and the
        // apply button reads it, so it holds the user's final choices.
        boolean[] selectedArray = new boolean[selected.size()];
        for (int index = 0; index < selected.size(); index += 1) {
            selectedArray[index] = selected.get(index);
        }

        setRefreshing(false);
        new AlertDialog.Builder(this)
                .setTitle("修复群成员")
                .setMultiChoiceItems(labelArray, selectedArray, (dialog, which, isChecked) -> selectedArray[which] = isChecked)
                .setNegativeButton("取消", null)
                .setPositiveButton("应用", (dialog, which) -> applyGroupRepair(projectIds, selectedArray))
                .show();
    }

    private void applyGroupRepair(List<String> projectIds, boolean[] selectedArray) {
        JSONArray selectedProjectIds = new JSONArray();
        // The bound checks both sizes, so a length mismatch cannot index past either one.
        for (int index = 0; index < selectedArray.length && index < projectIds.size(); index += 1) {
            if (selectedArray[index]) {
                selectedProjectIds.put(projectIds.get(index));
            }
        }
        // Fewer than two selected threads is rejected locally before any request; checking a
        // single candidate shows the minimum-members message.
        if (selectedProjectIds.length() < 2) {
            showMessage("群聊至少需要 2 个真实线程成员");
            return;
        }
        setRefreshing(true);
        executor.execute(() -> {
            try {
                // The selection replaces the whole participant list rather than adding to it.
                BossApiClient.ApiResponse response = apiClient.replaceConversationParticipants(projectId, selectedProjectIds);
                if (!response.ok()) {
                    throw new IllegalStateException(response.message());
                }
                runOnUiThread(() -> {
                    // RESULT_OK marks the group as changed for the launching screen; reload then
                    // fetches detail and participants again.
                    setResult(RESULT_OK);
                    showMessage("群成员已更新");
                    reload();
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    setRefreshing(false);
                    showMessage("修复失败：" + error.getMessage());
                });
            }
        });
    }

    private void openProject(String targetProjectId, String targetProjectName) {
        // Both the thread-detail row and member rows route here; an empty id, such as a member
        // without projectId, stops with a message instead of starting the activity.
        if (targetProjectId == null || targetProjectId.isEmpty()) {
            showMessage("缺少 projectId");
            return;
        }
        Intent intent = new Intent(this, ProjectDetailActivity.class);
        // The target id and name are stored under this class's own extra keys.
        intent.putExtra(EXTRA_PROJECT_ID, targetProjectId);
        intent.putExtra(EXTRA_PROJECT_NAME, targetProjectName);
        startActivity(intent);
    }

    private void openRenameDialog() {
        EditText input = BossUi.buildInput(this, "群名", false);
        // The trimmed text is validated in saveGroupName, not here.
        input.setText(projectName == null ? "" : projectName);
        new AlertDialog.Builder(this)
                .setTitle("重命名群聊")
                .setView(input)
                .setNegativeButton("取消", null)
                .setPositiveButton("保存", (dialog, which) -> saveGroupName(input.getText().toString().trim()))
                .show();
    }

    private void saveGroupName(String value) {
        // Whitespace-only input is empty after trimming and is rejected without a request.
        if (value.isEmpty()) {
            showMessage("群名不能为空");
            return;
        }
        setRefreshing(true);
        executor.execute(() -> {
            try {
                BossApiClient.ApiResponse response = apiClient.renameConversation(projectId, value, true);
                if (!response.ok()) {
                    throw new IllegalStateException(response.message());
                }
                runOnUiThread(() -> {
                    Intent data = new Intent();
                    // The result intent carries the new name under EXTRA_PROJECT_NAME together
                    // with RESULT_OK.
                    data.putExtra(EXTRA_PROJECT_NAME, value);
                    setResult(RESULT_OK, data);
                    showMessage("群名已更新");
                    reload();
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    setRefreshing(false);
                    showMessage("保存失败：" + error.getMessage());
                });
            }
        });
    }

    private String buildSubtitle(String folderName, int participantCount) {
        // Zero or negative counts show the no-members text; a folder, when present, is prefixed
        // with a separator, so folder A with 3 members gives A, the separator, then the count
        // text.
        String countText = participantCount <= 0 ? "暂无成员" : participantCount + " 个成员";
        if (folderName.isEmpty()) {
            return countText;
        }
        return folderName + " · " + countText;
    }

    /**
     * Joins thread id, folder and count text with separators, skipping empty parts. The count is
     * always last, so project t1 with no folder and 2 members yields t1, a separator, then the
     * count text.
     */
    private String buildHeaderDetail(JSONObject project, JSONObject threadMeta, String folderName, int participantCount) {
        StringBuilder builder = new StringBuilder();
        String threadId = resolveThreadId(project, threadMeta);
        if (!threadId.isEmpty()) {
            builder.append(threadId);
        }
        if (!folderName.isEmpty()) {
            if (builder.length() > 0) {
                builder.append(" · ");
            }
            builder.append(folderName);
        }
        if (builder.length() > 0) {
            builder.append(" · ");
        }
        builder.append(participantCount <= 0 ? "暂无成员" : participantCount + " 个成员");
        return builder.toString();
    }

    /**
     * Prefers threadMeta.threadId and falls back to the project's own id, which may itself be
     * empty.
     */
    private String resolveThreadId(JSONObject project, JSONObject threadMeta) {
        if (threadMeta != null) {
            String threadId = threadMeta.optString("threadId", "");
            if (!threadId.isEmpty()) {
                return threadId;
            }
        }
        return project.optString("id", "");
    }
}
