/*
 * Lets the user pick other non-group conversations and asks the server to turn them into a group
 * chat. The group is either anchored on a source conversation whose id arrives in the launching
 * intent, or standalone when no id is given. reload fetches the conversation list on the executor,
 * plus the source's participants when a source exists, and hands both payloads to renderCreatePage
 * on the UI thread, which redraws the content. Tapping a candidate row toggles its id in
 * selectedProjectIds and redraws from the cached payloads. createGroupChat posts the selected ids
 * and, on success, opens ProjectDetailActivity for the new project and finishes this screen.
 */
package com.galvitia.boss;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupCreateActivity extends BossScreenActivity {
    public static final String EXTRA_SOURCE_PROJECT_ID = "source_project_id";
    public static final String EXTRA_SOURCE_PROJECT_NAME = "source_project_name";

    /**
     * Candidates in the order the conversation payload lists them; replaced only when
     * renderCreatePage runs with rebuildCandidates true.
     */
    private final List<CandidateConversation> candidates = new ArrayList<>();
    /**
     * Insertion-ordered, so the order in which ids were selected becomes the order of
     * memberProjectIds sent to the server.
     */
    private final Set<String> selectedProjectIds = new LinkedHashSet<>();
    /**
     * Candidate ids from the previous rebuild; reconcileSelectedProjectIds compares them with the
     * new ids to decide whether the old selection survives.
     */
    private final Set<String> lastCandidateProjectIds = new LinkedHashSet<>();

    private LinearLayout candidateListLayout;
    private Button createButton;
    /**
     * Both payloads are cached so a selection toggle can redraw the page without another network
     * round trip.
     */
    private JSONObject cachedParticipantsPayload;
    private JSONObject cachedConversationsPayload;
    private String sourceProjectId;
    private String sourceProjectName;
    private String sourceFolderName;
    /**
     * Set while a create request is in flight; blocks a second submission and switches the button
     * label.
     */
    private boolean creatingGroupChat;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_group_create;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Either extra may be absent; a null or empty id puts the screen in standalone mode for
        // its whole lifetime.
        sourceProjectId = getIntent().getStringExtra(EXTRA_SOURCE_PROJECT_ID);
        sourceProjectName = getIntent().getStringExtra(EXTRA_SOURCE_PROJECT_NAME);
        String subtitle = hasSourceProject()
                ? (sourceProjectName == null ? "从当前会话出发" : sourceProjectName)
                : "从会话列表直接建群";
        configureScreen("发起群聊", subtitle);
        reload();
    }

    @Override
    protected void reload() {
        // Marks the screen as refreshing before the background work, so canCreateGroupChat keeps
        // the create button disabled until the page is rendered.
        setRefreshing(true);
        executor.execute(() -> {
            try {
                // Conversations are fetched first. Any failure, from either request, is thrown
                // into the catch block, which replaces the content with an error card showing the
                // message.
                BossApiClient.ApiResponse conversationResponse = apiClient.getConversations();
                if (!conversationResponse.ok()) {
                    throw new IllegalStateException(conversationResponse.message());
                }
                // Standalone mode skips the participants request and renders with a null
                // participants payload.
                if (!hasSourceProject()) {
                    runOnUiThread(() -> renderCreatePage(null, conversationResponse.json, true));
                    return;
                }

                BossApiClient.ApiResponse participantsResponse = apiClient.getConversationParticipants(sourceProjectId);
                if (!participantsResponse.ok()) {
                    throw new IllegalStateException(participantsResponse.message());
                }
                // A reload always rebuilds candidates so that the selection is reconciled against
                // fresh data.
                runOnUiThread(() -> renderCreatePage(participantsResponse.json, conversationResponse.json, true));
            } catch (Exception exception) {
                runOnUiThread(() -> {
                    setRefreshing(false);
                    replaceContent(BossUi.buildEmptyCard(this, "群聊创建页加载失败：" + exception.getMessage()));
                });
            }
        });
    }

    private void renderCreatePage(JSONObject participantsPayload,
                                  JSONObject conversationsPayload,
                                  boolean rebuildCandidates) {
        cachedParticipantsPayload = participantsPayload;
        cachedConversationsPayload = conversationsPayload;
        replaceContent();
        // With a null participants payload, as in standalone mode, threadMeta and participants
        // stay null and the header falls back to defaults.
        JSONObject threadMeta = participantsPayload == null ? null : participantsPayload.optJSONObject("threadMeta");
        JSONArray participants = participantsPayload == null ? null : participantsPayload.optJSONArray("participants");
        sourceFolderName = threadMeta == null ? "" : threadMeta.optString("folderName", "");
        if (hasSourceProject()) {
            // The server's threadDisplayName replaces the intent's name when threadMeta exists;
            // otherwise the intent name is kept.
            sourceProjectName = threadMeta == null
                    ? sourceProjectName
                    : threadMeta.optString("threadDisplayName", sourceProjectName == null ? "当前会话" : sourceProjectName);
        }

        appendContent(buildHeaderView(
                hasSourceProject(),
                sourceProjectId,
                sourceProjectName,
                threadMeta,
                participants
        ));

        // Only reload passes true; toggles pass false so the candidate list and the user's
        // selection are left as they are.
        if (rebuildCandidates) {
            List<JSONObject> sourceCandidates = collectSelectableConversationItems(conversationsPayload, sourceProjectId);
            List<CandidateConversation> nextCandidates = new ArrayList<>(sourceCandidates.size());
            Set<String> nextProjectIds = new LinkedHashSet<>();
            for (JSONObject item : sourceCandidates) {
                CandidateConversation candidate = new CandidateConversation(item.optString("projectId", ""), item);
                nextCandidates.add(candidate);
                nextProjectIds.add(candidate.projectId);
            }
            // The old selection is copied before clearing, because reconciliation needs it after
            // selectedProjectIds is emptied.
            Set<String> previousSelectedProjectIds = new LinkedHashSet<>(selectedProjectIds);
            candidates.clear();
            candidates.addAll(nextCandidates);
            selectedProjectIds.clear();
            // Example: previous candidates {a,b,c} and next {a,b,c} with {a} selected keeps {a}.
            // If the next set is {a,b,d}, everything is selected when a source exists and nothing
            // is selected in standalone mode.
            selectedProjectIds.addAll(reconcileSelectedProjectIds(
                    previousSelectedProjectIds,
                    lastCandidateProjectIds,
                    nextProjectIds,
                    hasSourceProject()
            ));
            // Updated only after reconciling, since reconciliation must compare against the ids of
            // the previous rebuild.
            lastCandidateProjectIds.clear();
            lastCandidateProjectIds.addAll(nextProjectIds);
        }

        appendContent(buildSectionLabel("选择其他线程"));
        appendContent(BossUi.buildHintPill(this, buildSelectionHintText(
                candidates.size(),
                selectedProjectIds.size(),
                hasSourceProject()
        )));

        // A fresh list is built on every render, and the field always points at the latest one.
        candidateListLayout = new LinearLayout(this);
        candidateListLayout.setOrientation(LinearLayout.VERTICAL);
        for (CandidateConversation candidate : candidates) {
            candidateListLayout.addView(buildCandidateRow(candidate));
        }
        if (candidates.isEmpty()) {
            candidateListLayout.addView(BossUi.buildEmptyCard(this, "当前没有可选择的其他线程。"));
        }
        appendContent(candidateListLayout);

        // The button is recreated on every render, so its enabled state must be recomputed
        // afterward.
        createButton = BossUi.buildPrimaryButton(this, "创建群聊");
        createButton.setOnClickListener(view -> createGroupChat());

        Button cancelButton = BossUi.buildSecondaryButton(this, "取消");
        cancelButton.setOnClickListener(view -> finish());

        appendContent(BossUi.buildInlineActionRow(this, cancelButton, createButton));
        // Refreshing is cleared first and the button state computed last, because
        // canCreateGroupChat refuses while refreshLayout reports refreshing.
        setRefreshing(false);
        updateCreateButtonState();
    }

    private View buildHeaderView(boolean hasSourceProject,
                                 String sourceProjectId,
                                 String sourceProjectName,
                                 JSONObject threadMeta,
                                 JSONArray participants) {
        // With a source, the header shows its name, or a default when it is empty, and a detail
        // line from buildSourceHeaderDetail.
        if (hasSourceProject) {
            return BossUi.buildSimpleProfileHeader(
                    this,
                    TextUtils.isEmpty(sourceProjectName) ? "当前会话" : sourceProjectName,
                    "从当前会话发起群聊",
                    buildSourceHeaderDetail(sourceProjectId, threadMeta, participants)
            );
        }
        return BossUi.buildSimpleProfileHeader(
                this,
                "发起新群聊",
                "从会话列表直接建群",
                "至少选择 2 个线程后创建新群"
        );
    }

    private TextView buildSectionLabel(String text) {
        TextView label = new TextView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        params.leftMargin = BossUi.dp(this, 16);
        params.rightMargin = BossUi.dp(this, 16);
        params.bottomMargin = BossUi.dp(this, 6);
        label.setLayoutParams(params);
        label.setText(text);
        label.setTextSize(13);
        label.setTextColor(getColor(R.color.boss_text_muted));
        return label;
    }

    /**
     * Keeps only entries that are JSON objects with a non-empty projectId, that are not the source
     * conversation and whose isGroup is not true. A null payload or a missing array yields an
     * empty list. Example: ids [src, "", g(isGroup), x] with source src yield only x.
     */
    static List<JSONObject> collectSelectableConversationItems(JSONObject conversationsPayload, String sourceProjectId) {
        List<JSONObject> items = new ArrayList<>();
        JSONArray conversations = conversationsPayload == null
                ? null
                : conversationsPayload.optJSONArray("conversations");
        if (conversations == null) {
            return items;
        }

        boolean hasSource = sourceProjectId != null && !sourceProjectId.isEmpty();
        for (int index = 0; index < conversations.length(); index += 1) {
            JSONObject item = conversations.optJSONObject(index);
            if (item == null) {
                continue;
            }
            String projectId = item.optString("projectId", "");
            if (projectId.isEmpty() || (hasSource && sourceProjectId.equals(projectId)) || item.optBoolean("isGroup", false)) {
                continue;
            }
            items.add(item);
        }
        return items;
    }

    /**
     * Maps a raw conversation item onto the shared row type: the title falls back from
     * projectTitle to threadTitle to a default, and the preview from lastMessagePreview to
     * preview. The selected marker text appears only when the item is selected.
     */
    static WechatSurfaceMapper.ConversationRow toCandidateConversationRow(JSONObject item, boolean selected) {
        return new WechatSurfaceMapper.ConversationRow(
                item.optString("projectTitle", item.optString("threadTitle", "未命名会话")),
                item.optString("folderLabel", ""),
                item.optString("lastMessagePreview", item.optString("preview", "")),
                item.optString("latestReplyLabel", ""),
                0,
                selected ? "已选" : "",
                0,
                false,
                "",
                "",
                new WechatSurfaceMapper.GroupAvatarMember[0]
        );
    }

    static String buildSourceHeaderDetail(String sourceProjectId, JSONObject threadMeta, JSONArray participants) {
        return buildSourceBody(sourceProjectId, threadMeta, participants);
    }

    /**
     * The minimums named in the hint (1 with a source, 2 standalone) match those enforced by
     * canCreateGroupChat; once anything is selected, the count is shown instead.
     */
    static String buildSelectionHintText(int candidateCount, int selectedCount, boolean hasSourceProject) {
        if (candidateCount <= 0) {
            return "当前没有可加入的其他线程";
        }
        if (selectedCount <= 0) {
            return hasSourceProject ? "至少选择 1 个其他线程" : "至少选择 2 个线程";
        }
        return "已选 " + selectedCount + " 个线程";
    }

    private LinearLayout buildCandidateRow(CandidateConversation candidate) {
        // Clicking a row toggles its id; the margin tweak below relies on the row already carrying
        // LinearLayout params.
        LinearLayout row = BossUi.buildConversationRow(
                this,
                toCandidateConversationRow(candidate.sourceItem, selectedProjectIds.contains(candidate.projectId)),
                view -> toggleSelection(candidate.projectId)
        );
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) row.getLayoutParams();
        params.bottomMargin = BossUi.dp(this, 8);
        row.setLayoutParams(params);
        row.setPadding(BossUi.dp(this, 12), BossUi.dp(this, 12), BossUi.dp(this, 12), BossUi.dp(this, 12));
        return row;
    }

    /**
     * Each toggle triggers a full redraw, so the row's selected marker and the hint text stay in
     * step with the set.
     */
    private void toggleSelection(String projectId) {
        if (selectedProjectIds.contains(projectId)) {
            selectedProjectIds.remove(projectId);
        } else {
            selectedProjectIds.add(projectId);
        }
        refreshCandidateRows();
        updateCreateButtonState();
    }

    /**
     * Redraws with rebuildCandidates false so the toggled selection is shown without being
     * reconciled again.
     */
    private void refreshCandidateRows() {
        // Before the first successful load there is no cached payload, so a toggle updates the set
        // but redraws nothing.
        if (cachedConversationsPayload != null) {
            renderCreatePage(cachedParticipantsPayload, cachedConversationsPayload, false);
        }
    }

    private void updateCreateButtonState() {
        // Null until the first render creates the button.
        if (createButton == null) {
            return;
        }
        boolean refreshing = refreshLayout != null && refreshLayout.isRefreshing();
        createButton.setEnabled(canCreateGroupChat(refreshing, creatingGroupChat, selectedProjectIds, hasSourceProject()));
        createButton.setText(creatingGroupChat ? "创建中..." : "创建群聊");
    }

    /**
     * These guards repeat the button's rules for clicks that arrive before the state is refreshed.
     * Only emptiness is checked here; the standalone two-thread minimum is carried by the button's
     * enabled state.
     */
    private void createGroupChat() {
        if (refreshLayout != null && refreshLayout.isRefreshing()) {
            return;
        }
        if (creatingGroupChat) {
            return;
        }
        if (selectedProjectIds.isEmpty()) {
            showMessage("请至少选择一个其他线程");
            return;
        }
        // Snapshot taken on the UI thread so the background task never reads the live set, which
        // toggles mutate.
        List<String> memberProjectIds = new ArrayList<>(selectedProjectIds);
        // The flags are set before dispatching so the button is disabled and relabelled
        // immediately.
        creatingGroupChat = true;
        setRefreshing(true);
        updateCreateButtonState();
        executor.execute(() -> {
            try {
                JSONObject payload = new JSONObject();
                JSONArray ids = new JSONArray();
                for (String projectId : memberProjectIds) {
                    ids.put(projectId);
                }
                payload.put("memberProjectIds", ids);
                // With a source, the request is tied to the source id; otherwise a standalone
                // group is created from the selected ids alone.
                BossApiClient.ApiResponse response = hasSourceProject()
                        ? apiClient.createGroupChat(sourceProjectId, payload)
                        : apiClient.createStandaloneGroupChat(payload);
                if (!response.ok()) {
                    throw new IllegalStateException(response.message());
                }

                // The response must contain a project object with a non-empty id. The coded
                // messages thrown otherwise reach the user through the catch block.
                JSONObject project = response.json.optJSONObject("project");
                if (project == null) {
                    throw new IllegalStateException("GROUP_CHAT_PROJECT_MISSING");
                }
                String projectId = project.optString("id", "");
                if (projectId.isEmpty()) {
                    throw new IllegalStateException("GROUP_CHAT_PROJECT_ID_MISSING");
                }
                // Falls back to the source name, then a default title, when the server omits the
                // project name.
                String projectName = project.optString("name", sourceProjectName == null ? "群聊" : sourceProjectName);

                // The in-flight state is cleared before navigating, then this screen finishes so
                // Back does not return to a used form.
                runOnUiThread(() -> {
                    setRefreshing(false);
                    creatingGroupChat = false;
                    updateCreateButtonState();
                    showMessage("群聊已创建");
                    Intent intent = new Intent(this, ProjectDetailActivity.class);
                    intent.putExtra("project_id", projectId);
                    intent.putExtra("project_name", projectName);
                    startActivity(intent);
                    finish();
                });
            } catch (Exception exception) {
                // On failure the selection is kept, so the user can retry with the same threads.
                runOnUiThread(() -> {
                    creatingGroupChat = false;
                    setRefreshing(false);
                    showMessage("创建失败：" + exception.getMessage());
                    updateCreateButtonState();
                });
            }
        });
    }

    /**
     * Example: with a source, one selected and idle, this returns true; standalone with one
     * selected, it returns false until a second is chosen. A null set always returns false.
     */
    static boolean canCreateGroupChat(boolean refreshing,
                                      boolean creatingGroupChat,
                                      Set<String> selectedProjectIds,
                                      boolean hasSourceProject) {
        return !refreshing
                && !creatingGroupChat
                && selectedProjectIds != null
                && selectedProjectIds.size() >= (hasSourceProject ? 1 : 2);
    }

    /**
     * The three-argument form defaults to selecting all candidates when the candidate set changes.
     */
    static Set<String> reconcileSelectedProjectIds(Set<String> previousSelectedProjectIds,
                                                   Set<String> previousCandidateProjectIds,
                                                   Set<String> nextCandidateProjectIds) {
        return reconcileSelectedProjectIds(
                previousSelectedProjectIds,
                previousCandidateProjectIds,
                nextCandidateProjectIds,
                true
        );
    }

    static Set<String> reconcileSelectedProjectIds(Set<String> previousSelectedProjectIds,
                                                   Set<String> previousCandidateProjectIds,
                                                   Set<String> nextCandidateProjectIds,
                                                   boolean singleChatDefaultSelectAll) {
        Set<String> nextSelectedProjectIds = new LinkedHashSet<>();
        // No candidates means no selection, whatever was selected before.
        if (nextCandidateProjectIds == null || nextCandidateProjectIds.isEmpty()) {
            return nextSelectedProjectIds;
        }
        // A first load, or any change in the candidate ids, discards the old selection: either all
        // new candidates are selected or none are.
        if (previousCandidateProjectIds == null
                || previousCandidateProjectIds.isEmpty()
                || !previousCandidateProjectIds.equals(nextCandidateProjectIds)) {
            if (singleChatDefaultSelectAll) {
                nextSelectedProjectIds.addAll(nextCandidateProjectIds);
            }
            return nextSelectedProjectIds;
        }
        // The candidate set is unchanged here, so the old selection is only filtered and kept in
        // its original order.
        if (previousSelectedProjectIds == null || previousSelectedProjectIds.isEmpty()) {
            return nextSelectedProjectIds;
        }
        for (String projectId : previousSelectedProjectIds) {
            if (nextCandidateProjectIds.contains(projectId)) {
                nextSelectedProjectIds.add(projectId);
            }
        }
        return nextSelectedProjectIds;
    }

    private boolean hasSourceProject() {
        return sourceProjectId != null && !sourceProjectId.isEmpty();
    }

    private static String buildSourceBody(String sourceProjectId, JSONObject threadMeta, JSONArray participants) {
        // The thread id falls back to the source id, and placeholder texts replace an empty folder
        // or thread id. Example: threadId t1, empty folderName and 3 participants give t1, the
        // folder placeholder and 3, joined by separators.
        String sourceThreadId = threadMeta == null ? sourceProjectId : threadMeta.optString("threadId", sourceProjectId);
        String sourceFolderName = threadMeta == null ? "" : threadMeta.optString("folderName", "");
        if (sourceFolderName.isEmpty()) {
            sourceFolderName = "未命名文件夹";
        }
        if (sourceThreadId == null || sourceThreadId.isEmpty()) {
            sourceThreadId = "未命名线程";
        }
        return sourceThreadId
                + " · "
                + sourceFolderName
                + " · "
                + (participants == null ? 0 : participants.length())
                + " 个参与线程";
    }

    /**
     * Pairs a candidate's id with its raw payload item, which is kept for rendering the row.
     */
    private static final class CandidateConversation {
        private final String projectId;
        private final JSONObject sourceItem;

        private CandidateConversation(String projectId, JSONObject sourceItem) {
            this.projectId = projectId;
            this.sourceItem = sourceItem;
        }
    }
}
