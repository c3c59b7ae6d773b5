/*
 * Collects details for a new device and asks the server for an enrollment. The form is built once
 * in `onCreate`, with the account field prefilled from the API client. On submit, the typed values
 * are sent to `createDeviceEnrollment` on `executor`. On success, the form is replaced with a
 * panel showing the pairing code, token, status and expiry, plus a button that opens the
 * import-draft screen for the new device. Pull to refresh leaves whichever view is showing in
 * place.
 */
package com.galvitia.boss;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceEnrollmentActivity extends BossScreenActivity {
    /**
     * Created in `buildForm` and read later by `submitEnrollment` and `openImportDraft`.
     */
    private EditText nameInput;
    private EditText avatarInput;
    private EditText accountInput;
    private EditText endpointInput;
    private EditText noteInput;
    private EditText projectsInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configureScreen("添加设备", "填写设备信息后生成配对草稿");
        hideHeaderAction();
        buildForm();
    }

    /**
     * There is nothing to fetch, so a pull to refresh only ends the spinner. The form keeps what
     * the user typed.
     */
    @Override
    protected void reload() {
        setRefreshing(false);
    }

    private void buildForm() {
        nameInput = BossUi.buildInput(this, "设备名，例如 Mac Studio", false);
        avatarInput = BossUi.buildInput(this, "头像字符，例如 M", false);
        accountInput = BossUi.buildInput(this, "账号", false);
        // Prefilled but editable; whatever is in the field at submit time is what gets sent.
        accountInput.setText(apiClient.getAccountLabel());
        endpointInput = BossUi.buildInput(this, "endpoint，例如 mac://studio-host.example", false);
        noteInput = BossUi.buildInput(this, "备注", true);
        projectsInput = BossUi.buildInput(this, "项目列表，逗号分隔", true);
        Button submitButton = BossUi.buildPrimaryButton(this, "生成绑定草稿");
        submitButton.setOnClickListener(v -> submitEnrollment());

        // The form is shown in the order of these arguments, with the submit button last.
        replaceContent(
                BossUi.buildSoftPanel(this, "接入新设备", "支持通过 pairing code 或 token 接入 Mac、Windows、云端节点。", "生成后把配对码交给设备端即可完成绑定。"),
                BossUi.buildFormCell(this, "设备名称", "例如 Mac Studio 或 Windows GPU", nameInput),
                BossUi.buildFormCell(this, "头像字符", "会显示在设备卡片左侧", avatarInput),
                BossUi.buildFormCell(this, "所属账号", "默认使用当前登录账号", accountInput),
                BossUi.buildFormCell(this, "设备地址", "例如 mac://studio-host.example", endpointInput),
                BossUi.buildFormCell(this, "设备备注", "可填写位置、用途或节点说明", noteInput),
                BossUi.buildFormCell(this, "项目列表", "多个项目用逗号分隔", projectsInput),
                submitButton
        );
    }

    private void submitEnrollment() {
        setRefreshing(true);
        executor.execute(() -> {
            try {
                JSONObject payload = new JSONObject();
                payload.put("name", nameInput.getText().toString().trim());
                payload.put("avatar", avatarInput.getText().toString().trim());
                payload.put("account", accountInput.getText().toString().trim());
                payload.put("endpoint", endpointInput.getText().toString().trim());
                payload.put("note", noteInput.getText().toString().trim());
                JSONArray projects = new JSONArray();
                // Same splitting rule as the device editor: "a,,b " becomes ["a","b"], and a blank
                // field sends an empty array.
                for (String value : projectsInput.getText().toString().split(",")) {
                    String item = value.trim();
                    if (!item.isEmpty()) {
                        projects.put(item);
                    }
                }
                payload.put("projects", projects);
                BossApiClient.ApiResponse response = apiClient.createDeviceEnrollment(payload);
                // A failed response is thrown so the catch block ends the spinner and shows the
                // server's message in a toast-style message.
                if (!response.ok()) {
                    throw new IllegalStateException(response.message());
                }
                runOnUiThread(() -> {
                    // Either object may be missing from the response; each missing value is shown
                    // as "-".
                    JSONObject enrollment = response.json.optJSONObject("enrollment");
                    JSONObject device = response.json.optJSONObject("device");
                    Button importButton = BossUi.buildSecondaryButton(this, "继续导入项目");
                    importButton.setOnClickListener(v -> openImportDraft(device));
                    // The result panel replaces the whole form, so a second submit needs the
                    // screen to be opened again.
                    replaceContent(
                            BossUi.buildSoftPanel(
                                    this,
                                    "绑定草稿已生成",
                                    "设备 " + (device == null ? "-" : device.optString("name", "-"))
                                            + "\npairingCode " + (enrollment == null ? "-" : enrollment.optString("pairingCode", "-"))
                                            + "\ntoken " + (enrollment == null ? "-" : enrollment.optString("token", "-")),
                                    enrollment == null ? "ready" : enrollment.optString("status", "ready") + " · 到期 " + enrollment.optString("expiresAt", "-")
                            ),
                            importButton
                    );
                    setRefreshing(false);
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    setRefreshing(false);
                    showMessage("创建失败：" + e.getMessage());
                });
            }
        });
    }

    /**
     * Refuses to open the import screen without a device object or with an empty `id`, because
     * that screen is keyed by the device id.
     */
    private void openImportDraft(JSONObject device) {
        if (device == null) {
            showMessage("设备草稿未生成完成");
            return;
        }
        String deviceId = device.optString("id", "");
        if (deviceId.isEmpty()) {
            showMessage("缺少 deviceId");
            return;
        }
        Intent intent = new Intent(this, DeviceImportDraftActivity.class);
        intent.putExtra("device_id", deviceId);
        // Uses the typed name when the server's device has no `name`.
        intent.putExtra("device_name", device.optString("name", nameInput.getText().toString().trim()));
        startActivity(intent);
    }
}
