/*
 * Shows details for one conversation, given its project id and name in the intent, and lets the
 * user rename it or start a group from it. reload makes two requests in sequence on the background
 * executor, project detail then participants, and renders only if both succeed; either failure
 * replaces the content with an error card. renderConversation stores the name, folder name and
 * participant count in fields that the rename dialog, the group-create intent and
 * buildHeaderDetail read later. A successful rename sets the new name as the activity result and
 * reloads.
 */
package com.galvitia.boss;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConversationInfoActivity extends BossScreenActivity {
    public static final String EXTRA_PROJECT_ID = "project_id";
    public static final String EXTRA_PROJECT_NAME = "project_name";

    private String projectId;
    private String projectName;
    private int participantCount;
    /**
     * Set in renderConversation and empty when threadMeta or its folderName is absent;
     * buildHeaderDetail reads this field rather than taking it as an argument.
     */
    private String projectFolderName;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_conversation_info;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        projectId = getIntent().getStringExtra(EXTRA_PROJECT_ID);
        projectName = getIntent().getStringExtra(EXTRA_PROJECT_NAME);
        // Until the load finishes, the subtitle falls back to the name from the intent;
        // renderConversation then replaces it with the server's data.
        configureScreen("会话信息", projectName == null ? "单线程会话" : projectName);
        setHeaderAction("改名", view -> openRenameDialog());
        reload();
    }

    @Override
    protected void reload() {
        // With no id the screen has nothing to show, so it closes itself instead of requesting.
        if (projectId == null || projectId.isEmpty()) {
            showMessage("缺少 projectId");
            finish();
            return;
        }

        setRefreshing(true);
        executor.execute(() -> {
            try {
                BossApiClient.ApiResponse detailResponse = apiClient.getProjectDetail(projectId);
                if (!detailResponse.ok()) {
                    throw new IllegalStateException(detailResponse.message());
                }
                // Runs only after the detail request succeeded, so a failed detail request never
                // triggers this call.
                BossApiClient.ApiResponse participantsResponse = apiClient.getConversationParticipants(projectId);
                if (!participantsResponse.ok()) {
                    throw new IllegalStateException(participantsResponse.message());
                }
                runOnUiThread(() -> renderConversation(detailResponse.json, participantsResponse.json));
            } catch (Exception exception) {
                runOnUiThread(() -> {
                    setRefreshing(false);
                    replaceContent(BossUi.buildEmptyCard(this, "会话信息加载失败：" + exception.getMessage()));
                });
            }
        });
    }

    private void renderConversation(JSONObject detail, JSONObject participantsPayload) {
        replaceContent();
        JSONObject project = detail.optJSONObject("project");
        JSONArray participants = participantsPayload.optJSONArray("participants");
        if (project == null) {
            appendContent(BossUi.buildEmptyCard(this, "会话不存在。"));
            setRefreshing(false);
            return;
        }

        // The server's name replaces the field when present, so the rename dialog, group creation
        // and thread-detail row all use it.
        projectName = project.optString("name", projectName == null ? "会话信息" : projectName);
        JSONObject threadMeta = project.optJSONObject("threadMeta");
        // Must be assigned before buildHeaderDetail runs below, because that method reads this
        // field.
        projectFolderName = threadMeta == null ? "" : threadMeta.optString("folderName", "");
        participantCount = participants == null ? 0 : participants.length();
        configureScreen("会话信息", buildSubtitle(threadMeta, participantCount));

        appendContent(BossUi.buildSimpleProfileHeader(
                this,
                projectName,
                "单线程会话",
                buildHeaderDetail(project, threadMeta, participantCount)
        ));
        appendContent(BossUi.buildWechatMenuRow(this, "发起群聊", "选择其他线程加入新群", "原会话保留", null, view -> openGroupCreate()));
        appendContent(BossUi.buildWechatMenuRow(this, "线程详情", "查看当前线程聊天与项目", resolveThreadId(project, threadMeta), null, view -> openProject(projectId, projectName)));
        // This row only reports the count; its null listener leaves it with no click action.
        appendContent(BossUi.buildWechatMenuRow(this, "参与线程", participantCount <= 0 ? "暂无参与线程" : "共 " + participantCount + " 个", projectFolderName.isEmpty() ? null : projectFolderName, null, null));

        // With no participants, the three menu rows above stay and a placeholder row is added.
        if (participants == null || participants.length() == 0) {
            appendContent(BossUi.buildWechatMenuRow(this, "暂无参与线程", "下拉刷新后重试", null, null, null));
            setRefreshing(false);
            return;
        }

        for (int i = 0; i < participants.length(); i++) {
            JSONObject participant = participants.optJSONObject(i);
            if (participant == null) {
                continue;
            }
            appendContent(buildParticipantRow(participant));
        }
        setRefreshing(false);
    }

    private LinearLayout buildParticipantRow(JSONObject participant) {
        boolean isSourceProject = participant.optBoolean("isSourceProject", false);
        String participantProjectId = participant.optString("projectId", "");
        String threadTitle = participant.optString("threadDisplayName", "未命名线程");
        String folderName = participant.optString("folderName", "");
        String deviceId = participant.optString("deviceId", "");
        String threadId = participant.optString("threadId", "");
        // Joins whichever parts exist: deviceId "d1" and threadId "t9" give "d1 · t9". If only one
        // is present it is used alone, and if both are empty meta is empty.
        String meta = threadId.isEmpty() ? deviceId : (deviceId.isEmpty() ? threadId : deviceId + " · " + threadId);
        // The source project gets a badge and a prefixed subtitle; for example, folder "web" gives
        // the source label followed by " · web". Other participants show only their folder name.
        return BossUi.buildWechatMenuRow(
                this,
                threadTitle,
                isSourceProject ? (folderName.isEmpty() ? "来源线程" : "来源线程 · " + folderName) : folderName,
                meta,
                isSourceProject ? "来源" : null,
                view -> openProject(participantProjectId, threadTitle)
        );
    }

    private void openProject(String participantProjectId, String participantProjectName) {
        // Participant rows may carry an empty projectId, so the check lives here rather than in
        // the caller.
        if (participantProjectId == null || participantProjectId.isEmpty()) {
            showMessage("缺少 projectId");
            return;
        }

        Intent intent = new Intent(this, ProjectDetailActivity.class);
        intent.putExtra("project_id", participantProjectId);
        intent.putExtra("project_name", participantProjectName);
        startActivity(intent);
    }

    private void openGroupCreate() {
        // Guards the click path on its own, since this method does not go through reload.
        if (projectId == null || projectId.isEmpty()) {
            showMessage("缺少 projectId");
            return;
        }

        Intent intent = new Intent(this, GroupCreateActivity.class);
        intent.putExtra("source_project_id", projectId);
        intent.putExtra("source_project_name", projectName);
        startActivity(intent);
    }

    private void openRenameDialog() {
        EditText input = BossUi.buildInput(this, "线程名", false);
        input.setText(projectName == null ? "" : projectName);
        new AlertDialog.Builder(this)
                .setTitle("重命名会话")
                .setView(input)
                .setNegativeButton("取消", null)
                .setPositiveButton("保存", (dialog, which) -> saveConversationName(input.getText().toString().trim()))
                .show();
    }

    private void saveConversationName(String value) {
        // The dialog passes trimmed text, so input made only of spaces is rejected here too.
        if (value.isEmpty()) {
            showMessage("线程名不能为空");
            return;
        }

        setRefreshing(true);
        executor.execute(() -> {
            try {
                BossApiClient.ApiResponse response = apiClient.renameConversation(projectId, value, false);
                if (!response.ok()) {
                    throw new IllegalStateException(response.message());
                }
                runOnUiThread(() -> {
                    // The new name goes back under the same key as the incoming extra, so the
                    // caller can read it with EXTRA_PROJECT_NAME once this screen finishes.
                    Intent result = new Intent();
                    result.putExtra(EXTRA_PROJECT_NAME, value);
                    setResult(RESULT_OK, result);
                    showMessage("线程名已更新");
                    // The spinner started before the request stays on until this reload ends it.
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

    private String buildSubtitle(JSONObject threadMeta, int participantCount) {
        String folderName = threadMeta == null ? "" : threadMeta.optString("folderName", "");
        // For example, folder "web" with 3 participants gives "web · 3" followed by the count
        // label; with no folder, only the count label remains.
        String countLabel = participantCount <= 0 ? "暂无参与线程" : participantCount + " 个参与线程";
        return folderName.isEmpty() ? countLabel : folderName + " · " + countLabel;
    }

    /**
     * Joins the thread id, the folder name and the count label with " · ", skipping empty parts,
     * and always puts the count label last. For example, thread id "t9", no folder and 2
     * participants give "t9 · 2" followed by the label.
     */
    private String buildHeaderDetail(JSONObject project, JSONObject threadMeta, int participantCount) {
        StringBuilder builder = new StringBuilder();
        String resolvedThreadId = resolveThreadId(project, threadMeta);
        if (!resolvedThreadId.isEmpty()) {
            builder.append(resolvedThreadId);
        }
        if (!projectFolderName.isEmpty()) {
            if (builder.length() > 0) {
                builder.append(" · ");
            }
            builder.append(projectFolderName);
        }
        if (builder.length() > 0) {
            builder.append(" · ");
        }
        builder.append(participantCount <= 0 ? "暂无参与线程" : participantCount + " 个参与线程");
        return builder.toString();
    }

    /**
     * Prefers threadMeta's threadId and falls back to the project's own id, which can itself be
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
