/*
 * Pure rules for the chat screen, with no views involved. SelectionState values are immutable, and
 * each function that changes a selection returns a new one. Whenever the set would become empty,
 * they return emptySelection, so multiSelecting is false exactly when no ids are held.
 * resolveChromeState turns a selection into top-bar flags and texts. The rest label attachments
 * and forwards, pick and summarize the newest pending dispatch plan, and decide reply waiting.
 * resolveReplyWait yields a baseline id that hasReplyBeyondBaseline later checks against a freshly
 * fetched project.
 */
package com.galvitia.boss;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The chat screen's rules, kept free of views: selection, top-bar chrome, sending, attachment
 * labels, dispatch plans and waiting for a reply.
 */
public final class ProjectChatUiState {
    /**
     * Holds only static members and is never instantiated.
     */
    private ProjectChatUiState() {
    }

    /**
     * Selected ids keep the order in which they were picked; the set cannot be changed.
     */
    public static final class SelectionState {
        public final boolean multiSelecting;
        public final Set<String> selectedMessageIds;

        /**
         * The ids are copied into a new LinkedHashSet, so later changes to the caller's set do not
         * reach this state.
         */
        SelectionState(boolean multiSelecting, Set<String> selectedMessageIds) {
            this.multiSelecting = multiSelecting;
            this.selectedMessageIds = Collections.unmodifiableSet(new LinkedHashSet<>(selectedMessageIds));
        }
    }

    /**
     * One value holds the top bar's whole look for a given selection; resolveChromeState is the
     * only place that builds it.
     */
    public static final class ChromeState {
        public final boolean multiSelecting;
        public final boolean showComposer;
        public final boolean showMultiSelectBar;
        public final boolean showRefresh;
        public final boolean showHeaderAction;
        public final boolean forwardEnabled;
        public final String backLabel;
        public final String title;
        public final String subtitle;

        ChromeState(
                boolean multiSelecting,
                boolean showComposer,
                boolean showMultiSelectBar,
                boolean showRefresh,
                boolean showHeaderAction,
                boolean forwardEnabled,
                String backLabel,
                String title,
                String subtitle
        ) {
            this.multiSelecting = multiSelecting;
            this.showComposer = showComposer;
            this.showMultiSelectBar = showMultiSelectBar;
            this.showRefresh = showRefresh;
            this.showHeaderAction = showHeaderAction;
            this.forwardEnabled = forwardEnabled;
            this.backLabel = backLabel;
            this.title = title;
            this.subtitle = subtitle;
        }
    }

    /**
     * baselineMessageId is kept even when shouldWait is false, since it is the trimmed
     * latestMessageId or "".
     */
    public static final class ReplyWaitSpec {
        public final boolean shouldWait;
        public final String baselineMessageId;

        ReplyWaitSpec(boolean shouldWait, String baselineMessageId) {
            this.shouldWait = shouldWait;
            this.baselineMessageId = baselineMessageId;
        }
    }

    public static SelectionState emptySelection() {
        return new SelectionState(false, Collections.<String>emptySet());
    }

    /**
     * A blank id gives the empty selection rather than multi-select with nothing chosen.
     */
    public static SelectionState selectOnly(String messageId) {
        if (isBlank(messageId)) {
            return emptySelection();
        }
        return new SelectionState(true, Collections.singleton(messageId));
    }

    /**
     * Removing the last selected id leaves multi-select.
     */
    public static SelectionState toggleSelection(SelectionState state, String messageId) {
        // A null state is treated as empty, so a first toggle on no state starts multi-select with
        // that one id.
        SelectionState current = state == null ? emptySelection() : state;
        if (isBlank(messageId)) {
            return current;
        }
        LinkedHashSet<String> ids = new LinkedHashSet<>(current.selectedMessageIds);
        // remove returns false when the id was absent, so one call both deselects chosen ids and
        // appends new ones at the end of the order.
        if (!ids.remove(messageId)) {
            ids.add(messageId);
        }
        return ids.isEmpty() ? emptySelection() : new SelectionState(true, ids);
    }

    /**
     * Drops selected ids that are no longer among the messages; with none left multi-select ends.
     */
    public static SelectionState reconcileSelection(SelectionState state, List<String> messageIds) {
        // A state that is not in multi-select always reconciles to the empty selection.
        if (state == null || !state.multiSelecting) {
            return emptySelection();
        }
        LinkedHashSet<String> ids = new LinkedHashSet<>(state.selectedMessageIds);
        // A null list keeps nothing, which ends multi-select.
        ids.retainAll(messageIds == null ? Collections.<String>emptyList() : messageIds);
        return ids.isEmpty() ? emptySelection() : new SelectionState(true, ids);
    }

    public static boolean canForwardSelection(SelectionState state) {
        // At least two ids are needed, so a single selected message cannot be bundle-forwarded.
        return state != null && state.multiSelecting && state.selectedMessageIds.size() >= 2;
    }

    public static ChromeState resolveChromeState(
            SelectionState state,
            boolean infoReady,
            String title,
            String subtitle
    ) {
        // Outside multi-select the composer and refresh show, the header action waits for
        // infoReady, forward is off, and the caller's title and subtitle are used.
        if (state == null || !state.multiSelecting) {
            return new ChromeState(false, true, false, true, infoReady, false, "返回", title, subtitle);
        }
        // For example, three selected ids give the title "已选择 3 条" with forward enabled. One
        // selected id leaves forward disabled and asks for at least two.
        int count = state.selectedMessageIds.size();
        boolean forwardEnabled = canForwardSelection(state);
        return new ChromeState(
                true,
                false,
                true,
                false,
                false,
                forwardEnabled,
                "取消",
                "已选择 " + count + " 条",
                forwardEnabled ? "可合并转发这 " + count + " 条消息" : "至少选择两条消息才能合并转发"
        );
    }

    public static boolean canSend(String text, boolean busy) {
        // Whitespace-only text counts as blank, and a busy screen blocks sending whatever the
        // text.
        return !busy && !isBlank(text);
    }

    public static boolean shouldAutoScroll(boolean nearBottom, boolean forced) {
        return forced || nearBottom;
    }

    public static boolean requiresAttachmentConfirmation(String sourceType) {
        // Only image and video need confirmation; any other type, including null, does not.
        return "image".equals(sourceType) || "video".equals(sourceType);
    }

    /**
     * For example 512 gives "512 B", 1536 gives "1.5 KB" and 3145728 gives "3.0 MB".
     */
    public static String formatAttachmentSize(long bytes) {
        // Negative sizes clamp to "0 B". Locale.US keeps the decimal point a dot on every device
        // locale.
        long size = Math.max(bytes, 0L);
        if (size < 1024L) {
            return size + " B";
        }
        if (size < 1024L * 1024L) {
            return String.format(Locale.US, "%.1f KB", size / 1024.0);
        }
        return String.format(Locale.US, "%.1f MB", size / (1024.0 * 1024.0));
    }

    /**
     * The screen rewrites these exact strings, so they must stay in step with
     * ProjectDetailActivity.compactAttachmentTextView.
     */
    public static String labelForAttachmentAnalysisState(String state) {
        if (state == null) {
            // Null and unknown states both give null, which the caller can take as "no label".
            return null;
        }
        switch (state) {
            case "queued_auto":
                return "自动分析排队中";
            case "processing":
                return "AI 分析中";
            case "failed":
                return "分析失败";
            case "completed":
                return "已分析";
            case "ready_manual":
                return "待分析";
            default:
                return null;
        }
    }

    public static String labelForForwardKind(String kind) {
        // Only these two kinds get a label; any other kind gives null.
        if ("forward_single".equals(kind)) {
            return "转发";
        }
        if ("forward_bundle".equals(kind)) {
            return "聊天记录";
        }
        return null;
    }

    public static String summarizeForwardBundle(String lastPreview, int itemCount) {
        // A null preview is treated as "", and surrounding spaces are trimmed.
        String preview = lastPreview == null ? "" : lastPreview.trim();
        // For example, 5 items with preview "hi" give "共 5 条 · hi", and 5 items with no preview
        // give "共 5 条聊天记录". A count of 0 or less returns the preview alone, which may be "".
        if (itemCount > 0 && !preview.isEmpty()) {
            return "共 " + itemCount + " 条 · " + preview;
        }
        if (itemCount > 0) {
            return "共 " + itemCount + " 条聊天记录";
        }
        return preview;
    }

    /**
     * Plans come oldest first, so the last one still "pending" is the newest waiting for the
     * user.
     */
    public static JSONObject latestPendingDispatchPlan(JSONArray plans) {
        if (plans == null) {
            return null;
        }
        // Entries that are not objects, or have no status, are skipped while walking from the end.
        for (int i = plans.length() - 1; i >= 0; i--) {
            JSONObject plan = plans.optJSONObject(i);
            if (plan != null && "pending".equals(plan.optString("status", ""))) {
                return plan;
            }
        }
        return null;
    }

    /**
     * Names the same targets that dispatchPlanApprovedTargetIds returns, each by its title or else
     * its id.
     */
    public static String summarizeDispatchPlan(JSONObject plan) {
        List<String> names = new ArrayList<>();
        // add returns false for a repeated id, so each project is named once, using the title of
        // its first occurrence.
        LinkedHashSet<String> seenIds = new LinkedHashSet<>();
        JSONArray targets = plan == null ? null : plan.optJSONArray("recommendedTargets");
        if (targets != null) {
            for (int i = 0; i < targets.length(); i++) {
                JSONObject target = targets.optJSONObject(i);
                // Ids are trimmed, and blank ones are skipped, the same way as in
                // dispatchPlanApprovedTargetIds.
                String projectId = target == null ? "" : target.optString("projectId", "").trim();
                if (projectId.isEmpty() || !seenIds.add(projectId)) {
                    continue;
                }
                String title = target.optString("title", "").trim();
                names.add(title.isEmpty() ? projectId : title);
            }
        }
        String targetsLine = names.isEmpty() ? "暂无推荐线程" : "推荐线程：" + TextUtils.join("、", names);
        String requestText = plan == null ? "" : plan.optString("requestText", "").trim();
        // Request text, when present, goes on its own line above the targets line; otherwise only
        // the targets line is returned.
        return requestText.isEmpty() ? targetsLine : "任务：" + requestText + "\n" + targetsLine;
    }

    public static List<String> dispatchPlanApprovedTargetIds(JSONObject plan) {
        // The LinkedHashSet drops repeats but keeps first-seen order, e.g. targets a, b, a give
        // [a, b].
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        JSONArray targets = plan == null ? null : plan.optJSONArray("recommendedTargets");
        if (targets != null) {
            for (int i = 0; i < targets.length(); i++) {
                JSONObject target = targets.optJSONObject(i);
                String projectId = target == null ? "" : target.optString("projectId", "").trim();
                if (!projectId.isEmpty()) {
                    ids.add(projectId);
                }
            }
        }
        return new ArrayList<>(ids);
    }

    /**
     * This and resolveReplyWaitAfterDispatchConfirm apply the same rule to their responses.
     */
    public static ReplyWaitSpec resolveReplyWaitAfterSend(JSONObject response) {
        return resolveReplyWait(response);
    }

    public static ReplyWaitSpec resolveReplyWaitAfterDispatchConfirm(JSONObject response) {
        return resolveReplyWait(response);
    }

    /**
     * Waiting needs both the server's awaitingReply flag and a baseline to compare against.
     */
    private static ReplyWaitSpec resolveReplyWait(JSONObject response) {
        String baseline = response == null ? "" : response.optString("latestMessageId", "").trim();
        boolean awaiting = response != null && response.optBoolean("awaitingReply", false);
        // For example, awaitingReply true with latestMessageId "  " trims to "" and gives
        // shouldWait false.
        return new ReplyWaitSpec(awaiting && !baseline.isEmpty(), baseline);
    }

    /**
     * True once some message comes after the baseline message; a baseline that is not in the
     * list counts as no reply yet.
     */
    public static boolean hasReplyBeyondBaseline(JSONObject project, String baselineId) {
        JSONArray messages = project == null ? null : project.optJSONArray("messages");
        if (messages == null || isBlank(baselineId)) {
            return false;
        }
        // The flag is set after the matching message is read, so only a later non-null message
        // returns true. With ids a, b, c, a baseline of b returns true at c, while a baseline of c
        // returns false.
        boolean baselineSeen = false;
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.optJSONObject(i);
            if (message == null) {
                continue;
            }
            if (baselineSeen) {
                return true;
            }
            baselineSeen = baselineId.equals(message.optString("id", ""));
        }
        return false;
    }

    private static boolean isBlank(String value) {
        // Trimming makes space-only ids and texts count as blank everywhere in this class.
        return value == null || value.trim().isEmpty();
    }
}
