/*
 * Shows one device's details and lets the user edit it. The device id comes from the intent and is
 * used for every request. The device name comes from the intent at first and is replaced by the
 * server's name after each load. `reload` fetches the device on `executor` and hands the JSON to
 * `renderDevice` through `runOnUiThread`. That renders a card, an optional description row and two
 * rows that open the import-draft and skill screens. The header's edit action fetches the device
 * again, fills a dialog form, and `saveDevice` sends the edited values before calling `reload`.
 */
package com.galvitia.boss;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceDetailActivity extends BossScreenActivity {
    public static final String EXTRA_DEVICE_ID = "device_id";
    public static final String EXTRA_DEVICE_NAME = "device_name";

    /**
     * Set once in `onCreate` and sent with every fetch, update and child-screen intent; if the
     * extra is missing it stays null and is passed along unchanged.
     */
    private String deviceId;
    /**
     * Holds the intent's name until `renderDevice` replaces it with the server's name, so child
     * screens opened after a load get the current name.
     */
    private String deviceName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceId = getIntent().getStringExtra(EXTRA_DEVICE_ID);
        deviceName = getIntent().getStringExtra(EXTRA_DEVICE_NAME);
        // Until the server answers, the title is the name passed in, or the generic "设备详情" when
        // none was given.
        configureScreen(deviceName == null ? "设备详情" : deviceName, "设备状态与绑定项目");
        setHeaderAction("编辑", v -> openEditDialog());
        reload();
    }

    @Override
    protected void reload() {
        setRefreshing(true);
        executor.execute(() -> {
            try {
                BossApiClient.ApiResponse response = apiClient.getDeviceDetail(deviceId);
                // A failed response is turned into an exception so that both API failures and
                // thrown errors reach one catch block, which shows the message in an error card.
                if (!response.ok()) {
                    throw new IllegalStateException(response.message());
                }
                runOnUiThread(() -> renderDevice(response.json));
            } catch (Exception e) {
                runOnUiThread(() -> {
                    setRefreshing(false);
                    replaceContent(BossUi.buildEmptyCard(this, "设备详情加载失败：" + e.getMessage()));
                });
            }
        });
    }

    /**
     * Expects the device under `workspace.selectedDevice`; if either object is missing, an empty
     * card saying the device does not exist is shown instead.
     */
    private void renderDevice(JSONObject json) {
        JSONObject workspace = json.optJSONObject("workspace");
        JSONObject device = workspace == null ? null : workspace.optJSONObject("selectedDevice");
        // Clears the old content first, so the cards below replace the previous render rather than
        // stacking on each reload.
        replaceContent();
        if (device == null) {
            appendContent(BossUi.buildEmptyCard(this, "设备不存在。"));
            setRefreshing(false);
            return;
        }
        // Falls back to the id as the display name when the device has no `name` key.
        deviceName = device.optString("name", deviceId);
        configureScreen(deviceName, "设备状态与绑定项目");
        WechatSurfaceMapper.DeviceDetailSummary detail = WechatSurfaceMapper.toDeviceDetailSummary(device);

        appendContent(BossUi.buildDeviceCard(this,
                WechatSurfaceMapper.toDeviceRow(device),
                null,
                null));
        if (detail.meta != null && !detail.meta.isEmpty()) {
            appendContent(BossUi.buildWechatMenuRow(this, "设备说明", detail.meta, null, null, null));
        }
        appendContent(BossUi.buildMenuRow(this, "导入项目", "勾选这台设备上要暴露到会话首页的项目和线程", null, v -> openImportDraft()));
        appendContent(BossUi.buildMenuRow(this, "查看技能", "查看当前设备同步的 Skill 清单", null, v -> openSkills()));
        // The spinner is cleared only after every card has been added.
        setRefreshing(false);
    }

    private void openImportDraft() {
        Intent intent = new Intent(this, DeviceImportDraftActivity.class);
        // These literal keys equal the values of `EXTRA_DEVICE_ID` and `EXTRA_DEVICE_NAME`.
        intent.putExtra("device_id", deviceId);
        intent.putExtra("device_name", deviceName);
        startActivity(intent);
    }

    private void openSkills() {
        Intent intent = new Intent(this, SkillInventoryActivity.class);
        intent.putExtra("device_id", deviceId);
        intent.putExtra("device_name", deviceName);
        startActivity(intent);
    }

    /**
     * Fetches the device again instead of reusing the rendered JSON, so the form starts from the
     * server's current values; a missing device becomes `DEVICE_NOT_FOUND` and is shown only as a
     * message.
     */
    private void openEditDialog() {
        executor.execute(() -> {
            try {
                BossApiClient.ApiResponse response = apiClient.getDeviceDetail(deviceId);
                if (!response.ok()) {
                    throw new IllegalStateException(response.message());
                }
                JSONObject workspace = response.json.optJSONObject("workspace");
                JSONObject device = workspace == null ? null : workspace.optJSONObject("selectedDevice");
                if (device == null) {
                    throw new IllegalStateException("DEVICE_NOT_FOUND");
                }
                runOnUiThread(() -> showEditForm(device));
            } catch (Exception e) {
                runOnUiThread(() -> showMessage("读取设备失败：" + e.getMessage()));
            }
        });
    }

    /**
     * Each input is prefilled with its field, or empty when the key is absent; projects are shown
     * as one comma-separated line built by `joinArray`.
     */
    private void showEditForm(JSONObject device) {
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(0, 0, 0, 0);

        EditText nameInput = BossUi.buildInput(this, "设备名", false);
        nameInput.setText(device.optString("name", ""));
        EditText avatarInput = BossUi.buildInput(this, "头像字符", false);
        avatarInput.setText(device.optString("avatar", ""));
        EditText endpointInput = BossUi.buildInput(this, "endpoint", false);
        endpointInput.setText(device.optString("endpoint", ""));
        EditText noteInput = BossUi.buildInput(this, "备注", true);
        noteInput.setText(device.optString("note", ""));
        EditText projectsInput = BossUi.buildInput(this, "项目列表，逗号分隔", true);
        projectsInput.setText(joinArray(device.optJSONArray("projects")));

        body.addView(nameInput);
        body.addView(avatarInput);
        body.addView(endpointInput);
        body.addView(noteInput);
        body.addView(projectsInput);

        // Saving trims every field; the projects line stays one string and is split in
        // `saveDevice`.
        new AlertDialog.Builder(this)
                .setTitle("编辑设备")
                .setView(body)
                .setNegativeButton("取消", null)
                .setPositiveButton("保存", (dialog, which) ->
                        saveDevice(nameInput.getText().toString().trim(),
                                avatarInput.getText().toString().trim(),
                                endpointInput.getText().toString().trim(),
                                noteInput.getText().toString().trim(),
                                projectsInput.getText().toString().trim()))
                .show();
    }

    private void saveDevice(String name, String avatar, String endpoint, String note, String projects) {
        setRefreshing(true);
        executor.execute(() -> {
            try {
                JSONObject payload = new JSONObject();
                payload.put("name", name);
                payload.put("avatar", avatar);
                payload.put("endpoint", endpoint);
                payload.put("note", note);
                JSONArray values = new JSONArray();
                // Splits on commas and drops blank entries: " a, ,b," gives ["a","b"]; an empty
                // field gives an empty array, which is still sent.
                for (String value : projects.split(",")) {
                    String trimmed = value.trim();
                    if (!trimmed.isEmpty()) {
                        values.put(trimmed);
                    }
                }
                payload.put("projects", values);
                BossApiClient.ApiResponse response = apiClient.updateDevice(deviceId, payload);
                if (!response.ok()) {
                    throw new IllegalStateException(response.message());
                }
                runOnUiThread(() -> {
                    showMessage("设备已更新");
                    // `reload` turns the spinner on again, and `renderDevice` turns it off once
                    // the fresh data is shown.
                    reload();
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    setRefreshing(false);
                    showMessage("保存失败：" + e.getMessage());
                });
            }
        });
    }

    /**
     * Joins non-empty entries with ", ", so ["a","","b"] becomes "a, b"; that text splits back to
     * the same list in `saveDevice`.
     */
    private String joinArray(JSONArray values) {
        if (values == null || values.length() == 0) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < values.length(); i++) {
            String value = values.optString(i);
            if (value == null || value.isEmpty()) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(value);
        }
        return builder.toString();
    }
}
