/*
 * Shows a project's goals with a progress count, and lets the user add, edit or toggle each one.
 * reload fetches the project detail on the executor. renderGoals then rebuilds the list, with one
 * row plus toggle and edit buttons per goal, and a done/total pill placed first. The header's "新增"
 * action and each edit button open openGoalDialog. Every change request goes through
 * runGoalAction, which checks the project id before handing off to runAction.
 */
package com.galvitia.boss;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.concurrent.Callable;

public class ProjectGoalsActivity extends BossScreenActivity {
    private String projectId;
    private String projectName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The id may be missing; reload and runGoalAction each check it before any request.
        projectId = getIntent().getStringExtra("project_id");
        projectName = getIntent().getStringExtra("project_name");
        configureScreen("项目目标", projectName);
        // Passing a null goalId makes the dialog create a goal; the header action is set even when
        // the project id turns out to be missing.
        setHeaderAction("新增", v -> openGoalDialog(null, ""));
        reload();
    }

    @Override
    protected void reload() {
        // Without a project id no request is sent and only the missing-id card is shown.
        if (projectId == null || projectId.isEmpty()) {
            replaceContent(BossUi.buildEmptyCard(this, "缺少项目标识。"));
            setRefreshing(false);
            return;
        }

        setRefreshing(true);
        executor.execute(() -> {
            try {
                BossApiClient.ApiResponse response = apiClient.getProjectDetail(projectId);
                if (!response.ok()) {
                    throw new IllegalStateException(response.message());
                }
                // A response without "project" passes null, which renderGoals shows as the
                // no-goals card.
                runOnUiThread(() -> renderGoals(response.json.optJSONObject("project")));
            } catch (Exception exception) {
                runOnUiThread(() -> {
                    setRefreshing(false);
                    replaceContent(BossUi.buildEmptyCard(this, "项目目标加载失败：" + exception.getMessage()));
                });
            }
        });
    }

    private void renderGoals(JSONObject project) {
        // Goal groups are appended after this. The progress pill is inserted at index 0 after the
        // loop, once the counts are known.
        replaceContent();
        JSONArray goals = project == null ? null : project.optJSONArray("goals");
        if (goals == null || goals.length() == 0) {
            appendContent(BossUi.buildEmptyCard(this, "当前项目还没有目标，点击右上角新增。"));
            setRefreshing(false);
            return;
        }

        int doneCount = 0;
        // Only object entries are counted, e.g. three goals with two done give "已完成 2 / 3";
        // non-object entries count toward neither number.
        int total = 0;
        for (int i = 0; i < goals.length(); i++) {
            JSONObject goal = goals.optJSONObject(i);
            if (goal == null) {
                continue;
            }
            String goalId = goal.optString("goalId", "");
            String text = goal.optString("text", "");
            boolean done = goal.optBoolean("done", false);
            total++;
            if (done) {
                doneCount++;
            }
            LinearLayout group = new LinearLayout(this);
            group.setOrientation(LinearLayout.VERTICAL);
            // An empty goal text is shown as "未命名目标" but passed unchanged to the edit dialog.
            group.addView(BossUi.buildWechatMenuRow(this,
                    text.isEmpty() ? "未命名目标" : text,
                    done ? "已完成" : "进行中",
                    null,
                    null,
                    null));
            Button toggleButton = BossUi.buildMiniActionButton(this, done ? "标记未完成" : "标记完成", !done);
            // The request carries only the project and goal ids, with no done value.
            toggleButton.setOnClickListener(v -> runGoalAction(() -> apiClient.toggleGoal(projectId, goalId), "目标状态已更新"));
            Button editButton = BossUi.buildMiniActionButton(this, "编辑", false);
            editButton.setOnClickListener(v -> openGoalDialog(goalId, text));
            // A goal without an id cannot be addressed on the server.
            toggleButton.setEnabled(!goalId.isEmpty());
            editButton.setEnabled(!goalId.isEmpty());
            group.addView(BossUi.buildInlineActionRow(this, toggleButton, editButton));
            appendContent(group);
        }
        // Index 0 puts the pill above the goal groups even though it is built last.
        contentLayout.addView(BossUi.buildHintPill(this, "已完成 " + doneCount + " / " + total), 0);
        setRefreshing(false);
    }

    /**
     * A null goalId creates a new goal; otherwise the goal's text is replaced.
     */
    private void openGoalDialog(String goalId, String currentText) {
        // The field starts with the goal's current text, or "" for a new goal.
        EditText input = BossUi.buildInput(this, "目标内容", true);
        input.setText(currentText);
        new AlertDialog.Builder(this)
                .setTitle(goalId == null ? "新增目标" : "编辑目标")
                .setView(input)
                .setNegativeButton("取消", null)
                .setPositiveButton("保存", (dialog, which) -> {
                    // Blank input sends no request, but the dialog still closes because
                    // AlertDialog buttons dismiss it by default, so the typed text is lost.
                    String text = input.getText().toString().trim();
                    if (text.isEmpty()) {
                        showMessage("目标内容不能为空");
                        return;
                    }
                    if (goalId == null) {
                        runGoalAction(() -> apiClient.createGoal(projectId, text), "目标已新增");
                    } else {
                        runGoalAction(() -> apiClient.updateGoal(projectId, goalId, text), "目标已更新");
                    }
                })
                .show();
    }

    private void runGoalAction(Callable<BossApiClient.ApiResponse> action, String successText) {
        // Rechecked here because the header action can open the dialog even when no project id was
        // given.
        if (projectId == null || projectId.isEmpty()) {
            showMessage("缺少项目标识。");
            return;
        }
        // The "目标操作失败：" prefix is what runAction puts before the failure message.
        runAction(action, successText, "目标操作失败：");
    }
}
