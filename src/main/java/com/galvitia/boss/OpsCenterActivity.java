/*
 * Loads an operations summary from the API on the background executor. It renders an
 * inspection-mode row, then one card per fault, each holding the repair tickets whose faultId
 * matches it. Every ticket card has approve and verify buttons. Each action posts to the API and
 * then calls reload, so the whole list is rebuilt from fresh data. All rows live in a single
 * vertical container created in onCreate, which render re-attaches and clears on each load.
 */
package com.galvitia.boss;

import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

public class OpsCenterActivity extends BossScreenActivity {
    /**
     * A single container is reused across loads; error cards replace it in the screen content, so
     * render has to put it back.
     */
    private LinearLayout contentRoot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configureScreen("运维与修复", "运维会话、修复回放与 standby 切换");
        setHeaderAction("刷新", view -> reload());

        contentRoot = new LinearLayout(this);
        contentRoot.setOrientation(LinearLayout.VERTICAL);

        replaceContent(contentRoot);
        reload();
    }

    @Override
    protected void reload() {
        setRefreshing(true);
        executor.execute(() -> {
            try {
                BossApiClient.ApiResponse response = apiClient.getOpsSummary();
                if (!response.ok()) {
                    // A failed response throws a fixed code instead of the server message, so the
                    // error card shows that code.
                    throw new IllegalStateException("OPS_LOAD_FAILED");
                }
                runOnUiThread(() -> render(response.json));
            } catch (Exception error) {
                runOnUiThread(() -> {
                    setRefreshing(false);
                    replaceContent(BossUi.buildEmptyCard(this, "运维与修复加载失败：" + error.getMessage()));
                });
            }
        });
    }

    private void render(JSONObject payload) {
        // Re-attaching first undoes an earlier error card; clearing then drops the old fault
        // cards.
        replaceContent(contentRoot);
        contentRoot.removeAllViews();
        renderOpsSummary(payload);
        setRefreshing(false);
    }

    private void renderOpsSummary(JSONObject payload) {
        contentRoot.addView(BossUi.buildWechatMenuRow(
                this,
                "巡检状态",
                payload.optString("mode", "idle").equals("active")
                        ? "active：当前存在风险线程或未关闭运维工单。"
                        : "idle：当前没有高风险工单，保持低频巡检。",
                "这里只保留修复与验证的轻量入口。",
                null,
                null
        ));
        JSONArray faults = payload.optJSONArray("faults");
        // An empty or missing faults list stops rendering after the status row, so tickets are
        // never shown without a fault.
        if (faults == null || faults.length() == 0) {
            contentRoot.addView(BossUi.buildEmptyCard(this, "当前没有运维故障。"));
            return;
        }
        for (int i = 0; i < faults.length(); i += 1) {
            JSONObject fault = faults.optJSONObject(i);
            if (fault == null) {
                continue;
            }
            // The whole tickets array goes to every fault card, and each card scans all of it for
            // matches.
            contentRoot.addView(buildFaultCard(fault, payload.optJSONArray("tickets")));
        }
    }

    private LinearLayout buildFaultCard(JSONObject fault, JSONArray tickets) {
        LinearLayout wrapper = new LinearLayout(this);
        wrapper.setOrientation(LinearLayout.VERTICAL);
        wrapper.addView(BossUi.buildWechatMenuRow(
                this,
                fault.optString("faultKey", "故障"),
                fault.optString("summary", "暂无摘要"),
                fault.optString("severity", "-")
                        + " · "
                        + fault.optString("status", "-")
                        + " · "
                        + fault.optString("nodeId", "-")
                        + " · "
                        + fault.optString("serviceName", "-")
                        + " · 建议 "
                        + fault.optString("suggestedNextAction", "暂无"),
                null,
                null
        ));
        if (tickets != null) {
            for (int i = 0; i < tickets.length(); i += 1) {
                JSONObject ticket = tickets.optJSONObject(i);
                if (ticket == null) {
                    continue;
                }
                // optString without a default returns an empty string for a missing key, so a
                // fault without faultId collects every ticket that also lacks one.
                if (!fault.optString("faultId").equals(ticket.optString("faultId"))) {
                    continue;
                }
                wrapper.addView(buildTicketCard(ticket));
            }
        }
        return wrapper;
    }

    private LinearLayout buildTicketCard(JSONObject ticket) {
        LinearLayout wrapper = new LinearLayout(this);
        wrapper.setOrientation(LinearLayout.VERTICAL);
        wrapper.addView(BossUi.buildWechatMenuRow(
                this,
                ticket.optString("title", "修复工单"),
                ticket.optString("actionSummary", "暂无动作摘要"),
                ticket.optString("approvalStatus", "-")
                        + " · "
                        + ticket.optString("executionStatus", "-")
                        + " · "
                        + ticket.optString("targetNodeId", "-")
                        + " · "
                        + ticket.optString("updatedAt", "-"),
                null,
                null
        ));
        // The verification row appears only when the ticket has a verification object.
        if (ticket.optJSONObject("verification") != null) {
            JSONObject verification = ticket.optJSONObject("verification");
            wrapper.addView(BossUi.buildWechatMenuRow(
                    this,
                    "验证结果",
                    verification.optString("summary", "暂无"),
                    verification.optString("status", "-")
                            + " · "
                            + verification.optString("verifiedAt", "-"),
                    null,
                    null
            ));
        }
        Button approveButton = BossUi.buildMiniActionButton(this, "批准修复", true);
        // A ticket without ticketId passes an empty string, which approveTicket and verifyTicket
        // reject with a message.
        approveButton.setOnClickListener(v -> approveTicket(ticket.optString("ticketId")));
        Button verifyButton = BossUi.buildMiniActionButton(this, "验证修复", false);
        verifyButton.setOnClickListener(v -> verifyTicket(ticket.optString("ticketId")));
        wrapper.addView(BossUi.buildInlineActionRow(this, approveButton, verifyButton));
        return wrapper;
    }

    private void approveTicket(String ticketId) {
        if (ticketId == null || ticketId.isEmpty()) {
            showMessage("缺少 ticketId");
            return;
        }
        // Runs the API call off the UI thread; on success it shows a message and reloads, and on
        // failure it only clears refreshing, so stale cards stay visible.
        setRefreshing(true);
        executor.execute(() -> {
            try {
                BossApiClient.ApiResponse response = apiClient.approveRepairTicket(ticketId);
                if (!response.ok()) {
                    throw new IllegalStateException(response.message());
                }
                runOnUiThread(() -> {
                    showMessage("修复工单已批准");
                    reload();
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    setRefreshing(false);
                    showMessage("批准失败：" + error.getMessage());
                });
            }
        });
    }

    private void verifyTicket(String ticketId) {
        if (ticketId == null || ticketId.isEmpty()) {
            showMessage("缺少 ticketId");
            return;
        }
        // Follows the same sequence as approveTicket, using the verify endpoint and its own
        // messages.
        setRefreshing(true);
        executor.execute(() -> {
            try {
                BossApiClient.ApiResponse response = apiClient.verifyRepairTicket(ticketId);
                if (!response.ok()) {
                    throw new IllegalStateException(response.message());
                }
                runOnUiThread(() -> {
                    showMessage("修复结果已验证");
                    reload();
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    setRefreshing(false);
                    showMessage("验证失败：" + error.getMessage());
                });
            }
        });
    }

    /**
     * Joins non-empty entries with a dot separator; a null, empty or all-blank array gives a dash,
     * so ["a", "", "b"] gives "a · b".
     */
    private String joinArray(JSONArray array) {
        if (array == null || array.length() == 0) {
            return "-";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < array.length(); i += 1) {
            String value = array.optString(i);
            if (value == null || value.isEmpty()) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(" · ");
            }
            builder.append(value);
        }
        return builder.length() == 0 ? "-" : builder.toString();
    }
}
