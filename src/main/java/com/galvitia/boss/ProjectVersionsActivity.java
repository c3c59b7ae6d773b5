/*
 * Read-only list of a project's version records. reload fetches the project detail on the
 * executor. renderVersions then shows one card per record, with its title, summary and creation
 * time, or a single card when there are no records or the request fails.
 */
package com.galvitia.boss;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProjectVersionsActivity extends BossScreenActivity {
    private String projectId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The project name is used only as the subtitle; nothing else reads it.
        projectId = getIntent().getStringExtra("project_id");
        configureScreen("版本记录", getIntent().getStringExtra("project_name"));
        reload();
    }

    @Override
    protected void reload() {
        // Without a project id no request is made and only the missing-id card is shown.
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
                // A response without "project" passes null, which renderVersions shows as the
                // no-records card.
                runOnUiThread(() -> renderVersions(response.json.optJSONObject("project")));
            } catch (Exception exception) {
                runOnUiThread(() -> {
                    setRefreshing(false);
                    replaceContent(BossUi.buildEmptyCard(this, "版本记录加载失败：" + exception.getMessage()));
                });
            }
        });
    }

    /**
     * Records are shown in the order the server sends them.
     */
    private void renderVersions(JSONObject project) {
        replaceContent();
        JSONArray versions = project == null ? null : project.optJSONArray("versions");
        if (versions == null || versions.length() == 0) {
            appendContent(BossUi.buildEmptyCard(this, "当前项目还没有版本记录。"));
            setRefreshing(false);
            return;
        }

        for (int i = 0; i < versions.length(); i++) {
            JSONObject version = versions.optJSONObject(i);
            if (version == null) {
                continue;
            }
            // The defaults apply only when a key is absent; a present but empty value shows as
            // empty text.
            appendContent(BossUi.buildCard(this,
                    version.optString("title", "未命名版本"),
                    version.optString("summary", "未提供说明"),
                    version.optString("createdAt", "-")));
        }
        // The refresh state is cleared on both paths out of this method, including the early empty
        // return.
        setRefreshing(false);
    }
}
