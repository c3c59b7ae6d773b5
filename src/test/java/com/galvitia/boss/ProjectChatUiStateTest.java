/*
 * Tests the static helpers of ProjectChatUiState one at a time. The tests run under Robolectric,
 * which supplies the Android org.json classes these helpers take and return. Each test builds a
 * small input, such as a selection state, a JSON project or plan, an attachment kind, a byte count
 * or a state name. It passes that input through one helper and checks the plain result, with no
 * views involved. Selection states are chained: each toggle takes the previous state and returns a
 * new one, which the next call consumes.
 */
package com.galvitia.boss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProjectChatUiStateTest {

    // Selection and chrome

    @Test
    public void toggleKeepsPickOrderAndLeavesMultiSelectWhenEmpty() {
        // Selecting b and then toggling a keeps the ids in pick order, b then a, not sorted order.
        ProjectChatUiState.SelectionState state = ProjectChatUiState.toggleSelection(
                ProjectChatUiState.selectOnly("b"), "a");
        assertEquals(Arrays.asList("b", "a"), Arrays.asList(state.selectedMessageIds.toArray()));
        // Toggling a and then b off empties the selection, which must also end multi-select mode.
        state = ProjectChatUiState.toggleSelection(ProjectChatUiState.toggleSelection(state, "a"), "b");
        assertFalse(state.multiSelecting);
    }

    @Test
    public void reconcileDropsVanishedIds() {
        ProjectChatUiState.SelectionState state = ProjectChatUiState.toggleSelection(
                ProjectChatUiState.selectOnly("a"), "b");
        // Reconciling against the visible ids b and c drops the vanished a and does not add c,
        // which was never picked. One id remains, so multi-select stays on.
        state = ProjectChatUiState.reconcileSelection(state, Arrays.asList("b", "c"));
        assertTrue(state.multiSelecting);
        assertEquals(Arrays.asList("b"), Arrays.asList(state.selectedMessageIds.toArray()));
    }

    @Test
    public void forwardNeedsTwoSelectedMessages() {
        // One selected message cannot be forwarded. Adding a second one makes forwarding possible.
        ProjectChatUiState.SelectionState one = ProjectChatUiState.selectOnly("a");
        assertFalse(ProjectChatUiState.canForwardSelection(one));
        assertTrue(ProjectChatUiState.canForwardSelection(ProjectChatUiState.toggleSelection(one, "b")));
    }

    @Test
    public void chromeOutsideSelectionShowsComposerAndGivenTitle() {
        // Outside selection, the title and subtitle pass through unchanged and the normal
        // composer, refresh and header controls show.
        ProjectChatUiState.ChromeState chrome = ProjectChatUiState.resolveChromeState(
                ProjectChatUiState.emptySelection(), true, "项目", "设备：A");
        assertTrue(chrome.showComposer && chrome.showRefresh && chrome.showHeaderAction);
        assertFalse(chrome.showMultiSelectBar || chrome.forwardEnabled);
        assertEquals("返回", chrome.backLabel);
        assertEquals("项目", chrome.title);
        assertEquals("设备：A", chrome.subtitle);
    }

    @Test
    public void chromeInSelectionShowsBarAndCount() {
        ProjectChatUiState.ChromeState chrome = ProjectChatUiState.resolveChromeState(
                ProjectChatUiState.toggleSelection(ProjectChatUiState.selectOnly("a"), "b"), true, "项目", "x");
        assertTrue(chrome.multiSelecting && chrome.showMultiSelectBar && chrome.forwardEnabled);
        assertFalse(chrome.showComposer || chrome.showRefresh || chrome.showHeaderAction);
        // Only the presence of the count 2 in the title is checked, so the surrounding wording can
        // change.
        assertTrue(chrome.title.contains("2"));
    }

    // Sending

    @Test
    public void canSendNeedsTextAndIdleComposer() {
        // The text is trimmed before the emptiness check, so " hi " can be sent and blanks cannot.
        // A true second argument blocks even valid text.
        assertTrue(ProjectChatUiState.canSend(" hi ", false));
        assertFalse(ProjectChatUiState.canSend("   ", false));
        assertFalse(ProjectChatUiState.canSend("hi", true));
    }

    // Reply wait

    @Test
    public void replyWaitUsesLatestMessageIdAsBaseline() throws Exception {
        // After a send that awaits a reply, the baseline is the latest message id. A dispatch
        // confirm whose project lacks awaitingReply must not wait.
        ProjectChatUiState.ReplyWaitSpec spec = ProjectChatUiState.resolveReplyWaitAfterSend(
                new JSONObject().put("awaitingReply", true).put("latestMessageId", "m2"));
        assertTrue(spec.shouldWait);
        assertEquals("m2", spec.baselineMessageId);
        assertFalse(ProjectChatUiState.resolveReplyWaitAfterDispatchConfirm(
                new JSONObject().put("latestMessageId", "m2")).shouldWait);
    }

    @Test
    public void replyArrivesOnlyWhenAMessageFollowsTheBaseline() throws Exception {
        // With messages m1 then m2, a baseline of m2 has nothing after it, while m1 is followed by
        // m2. A null project never counts as a reply.
        JSONObject project = new JSONObject().put("messages", new JSONArray()
                .put(new JSONObject().put("id", "m1"))
                .put(new JSONObject().put("id", "m2")));
        assertFalse(ProjectChatUiState.hasReplyBeyondBaseline(project, "m2"));
        assertTrue(ProjectChatUiState.hasReplyBeyondBaseline(project, "m1"));
        assertFalse(ProjectChatUiState.hasReplyBeyondBaseline(null, "m1"));
    }

    // Dispatch plans

    @Test
    public void latestPendingPlanIsTheNewestPendingOne() throws Exception {
        // Plans p1 and p2 are pending and p3 is confirmed, so the newest pending plan is p2, the
        // last pending one in array order. A null array gives null.
        JSONArray plans = new JSONArray()
                .put(new JSONObject().put("planId", "p1").put("status", "pending"))
                .put(new JSONObject().put("planId", "p2").put("status", "pending"))
                .put(new JSONObject().put("planId", "p3").put("status", "confirmed"));
        assertEquals("p2", ProjectChatUiState.latestPendingDispatchPlan(plans).optString("planId"));
        assertNull(ProjectChatUiState.latestPendingDispatchPlan(null));
    }

    @Test
    public void approvedTargetIdsAreTrimmedWithoutBlanksOrRepeats() throws Exception {
        // " t1 " trims to t1, " " is blank, and the second t1 repeats it, so the result is t1 then
        // t2 in first-seen order. The summary joins the target titles with "、".
        JSONObject plan = new JSONObject().put("recommendedTargets", new JSONArray()
                .put(new JSONObject().put("projectId", " t1 ").put("title", "A"))
                .put(new JSONObject().put("projectId", " "))
                .put(new JSONObject().put("projectId", "t1"))
                .put(new JSONObject().put("projectId", "t2").put("title", "B")));
        assertEquals(Arrays.asList("t1", "t2"), ProjectChatUiState.dispatchPlanApprovedTargetIds(plan));
        assertTrue(ProjectChatUiState.summarizeDispatchPlan(plan).contains("A、B"));
    }

    // Attachments

    @Test
    public void onlyImagesAndVideosNeedConfirmation() {
        assertTrue(ProjectChatUiState.requiresAttachmentConfirmation("image"));
        assertTrue(ProjectChatUiState.requiresAttachmentConfirmation("video"));
        assertFalse(ProjectChatUiState.requiresAttachmentConfirmation("file"));
    }

    @Test
    public void attachmentSizeAndAnalysisLabels() {
        // 1536 / 1024 gives 1.5 KB with one decimal, and 3 × 1024 × 1024 = 3145728 gives 3.0 MB.
        // Zero stays in bytes. Unknown state or forward kind names give null rather than a
        // fallback label.
        assertEquals("0 B", ProjectChatUiState.formatAttachmentSize(0));
        assertEquals("1.5 KB", ProjectChatUiState.formatAttachmentSize(1536));
        assertEquals("3.0 MB", ProjectChatUiState.formatAttachmentSize(3L * 1024 * 1024));
        assertEquals("待分析", ProjectChatUiState.labelForAttachmentAnalysisState("ready_manual"));
        assertEquals("自动分析排队中", ProjectChatUiState.labelForAttachmentAnalysisState("queued_auto"));
        assertNull(ProjectChatUiState.labelForAttachmentAnalysisState("unknown"));
        assertEquals("聊天记录", ProjectChatUiState.labelForForwardKind("forward_bundle"));
        assertNull(ProjectChatUiState.labelForForwardKind("forward_notice"));
    }
}
