/*
 * Lists the threads in one project folder, identified by the folder key passed in the intent.
 * reload fetches the folder on the background executor, and renderFolder rebuilds the content on
 * the UI thread: a summary panel, then one conversation row per thread. Each row opens
 * ProjectDetailActivity for that thread's projectId.
 */
package com.galvitia.boss;

import android.content.Intent;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConversationFolderActivity extends BossScreenActivity {
    public static final String EXTRA_FOLDER_KEY = "folder_key";
    public static final String EXTRA_FOLDER_NAME = "folder_name";

    private String folderKey;
    private String folderName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        folderKey = getIntent().getStringExtra(EXTRA_FOLDER_KEY);
        folderName = getIntent().getStringExtra(EXTRA_FOLDER_NAME);
        configureScreen(folderName == null || folderName.isEmpty() ? "项目线程" : folderName, "同一项目下的线程列表");
        reload();
    }

    @Override
    protected void reload() {
        // Without a key there is nothing to request, so an error card is shown and no background
        // job is queued.
        if (folderKey == null || folderKey.isEmpty()) {
            replaceContent(BossUi.buildEmptyCard(this, "缺少项目标识。"));
            setRefreshing(false);
            return;
        }

        setRefreshing(true);
        executor.execute(() -> {
            try {
                BossApiClient.ApiResponse response = apiClient.getConversationFolder(folderKey);
                if (!response.ok()) {
                    throw new IllegalStateException(response.message());
                }
                // A response without a folder object reaches renderFolder as null and is shown as
                // a not-found card.
                runOnUiThread(() -> renderFolder(response.json.optJSONObject("folder")));
            } catch (Exception exception) {
                runOnUiThread(() -> {
                    setRefreshing(false);
                    replaceContent(BossUi.buildEmptyCard(this, "项目线程加载失败：" + exception.getMessage()));
                });
            }
        });
    }

    private void renderFolder(JSONObject folder) {
        replaceContent();
        if (folder == null) {
            appendContent(BossUi.buildEmptyCard(this, "未找到项目线程。"));
            setRefreshing(false);
            return;
        }

        // The server's folderLabel is used when present; otherwise the intent's folder name, then
        // a fixed label.
        String projectName = folder.optString("folderLabel", folderName == null ? "项目线程" : folderName);
        String deviceName = folder.optString("deviceName", "");
        // The panel's count comes from the threadCount field, not from the length of the threads
        // array, so the two can differ.
        int threadCount = folder.optInt("threadCount", 0);
        configureScreen(projectName, deviceName.isEmpty() ? "项目线程" : deviceName);

        appendContent(BossUi.buildSoftPanel(
                this,
                projectName,
                (deviceName.isEmpty() ? "当前设备" : deviceName) + "\n共 " + threadCount + " 个线程",
                "点击线程后进入具体聊天窗口。"
        ));

        JSONArray threads = folder.optJSONArray("threads");
        if (threads == null || threads.length() == 0) {
            appendContent(BossUi.buildEmptyCard(this, "当前项目下没有线程。"));
            setRefreshing(false);
            return;
        }

        for (int i = 0; i < threads.length(); i++) {
            JSONObject thread = threads.optJSONObject(i);
            // Entries that are not objects are skipped instead of failing the whole list.
            if (thread == null) {
                continue;
            }
            // Read once per thread and captured by the click listener; a row without a projectId
            // is still shown, but tapping it only shows a message.
            String projectId = thread.optString("projectId", "");
            WechatSurfaceMapper.ConversationRow row = WechatSurfaceMapper.toConversationRow(thread);
            appendContent(BossUi.buildConversationRow(this, row, view -> {
                if (projectId.isEmpty()) {
                    showMessage("缺少 projectId");
                    return;
                }
                openProject(projectId, row.threadTitle);
            }));
        }
        setRefreshing(false);
    }

    private void openProject(String projectId, String projectName) {
        Intent intent = new Intent(this, ProjectDetailActivity.class);
        intent.putExtra("project_id", projectId);
        intent.putExtra("project_name", projectName);
        startActivity(intent);
    }
}
