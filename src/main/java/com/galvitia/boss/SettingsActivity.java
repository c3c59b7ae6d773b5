/*
 * Edits account preferences: three toggles and a default entry tab. The form widgets are created
 * once and reattached by buildFormContent, reload fetches the settings on executor and populate
 * copies them into the widgets, and saveSettings posts the current widget values back.
 * settingsLoaded gates saving, so the header save action stays disabled until a fetch has returned
 * a settings object.
 */
package com.galvitia.boss;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.appcompat.widget.SwitchCompat;

import org.json.JSONObject;

public class SettingsActivity extends BossScreenActivity {
    private SwitchCompat liveUpdatesSwitch;
    private SwitchCompat riskBadgesSwitch;
    private SwitchCompat confirmActionsSwitch;
    private Spinner preferredEntrySpinner;
    /**
     * True only after populate received a non-null settings object; reset to false by a failed
     * reload.
     */
    private boolean settingsLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configureScreen("设置", "默认首页与提醒偏好");
        setHeaderAction("保存", v -> saveSettings());
        buildFormContent();
        // settingsLoaded starts false, so this dims and disables save before the first load
        // finishes.
        updateSaveAvailability();
        reload();
    }

    @Override
    protected void reload() {
        setRefreshing(true);
        executor.execute(() -> {
            try {
                BossApiClient.ApiResponse response = apiClient.getSettings();
                if (!response.ok()) {
                    throw new IllegalStateException(response.message());
                }
                runOnUiThread(() -> populate(response.json.optJSONObject("settings")));
            } catch (Exception exception) {
                runOnUiThread(() -> {
                    setRefreshing(false);
                    settingsLoaded = false;
                    updateSaveAvailability();
                    // The error card replaces the form; a later successful reload restores it
                    // through populate.
                    replaceContent(BossUi.buildEmptyCard(this, "设置加载失败：" + exception.getMessage()));
                });
            }
        });
    }

    private void buildFormContent() {
        // Each widget is built only on the first call, so later rebuilds reattach the same views
        // and keep their state.
        if (liveUpdatesSwitch == null) {
            liveUpdatesSwitch = new SwitchCompat(this);
            liveUpdatesSwitch.setText("启用实时刷新");
        }
        if (riskBadgesSwitch == null) {
            riskBadgesSwitch = new SwitchCompat(this);
            riskBadgesSwitch.setText("显示风险徽标");
        }
        if (confirmActionsSwitch == null) {
            confirmActionsSwitch = new SwitchCompat(this);
            confirmActionsSwitch.setText("危险操作前确认");
        }
        if (preferredEntrySpinner == null) {
            preferredEntrySpinner = new Spinner(this);
            // Item order defines the indices populate selects: 0 conversations, 1 devices, 2 me.
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, new String[]{"conversations", "devices", "me"});
            preferredEntrySpinner.setAdapter(adapter);
        }

        replaceContent(BossUi.buildWechatMenuRow(this,
                "偏好设置",
                "调整默认首页和提醒行为。",
                "保存后会直接写入当前账号设置",
                null,
                null));
        appendContent(BossUi.buildFormCell(this, "实时刷新", "会话、设备和 OTA 状态变化时自动更新", liveUpdatesSwitch));
        appendContent(BossUi.buildFormCell(this, "风险徽标", "在列表中显示风险状态提示", riskBadgesSwitch));
        appendContent(BossUi.buildFormCell(this, "危险操作确认", "执行修复或切换前再次确认", confirmActionsSwitch));
        appendContent(BossUi.buildFormCell(this, "默认首页", "下次打开 App 优先进入这里", preferredEntrySpinner));
    }

    private void populate(JSONObject settings) {
        // Rebuilding first brings the form back if a failed reload had replaced it with an error
        // card.
        buildFormContent();
        if (settings != null) {
            liveUpdatesSwitch.setChecked(settings.optBoolean("liveUpdates", true));
            riskBadgesSwitch.setChecked(settings.optBoolean("showRiskBadges", true));
            confirmActionsSwitch.setChecked(settings.optBoolean("confirmDangerousActions", true));
            String preferredEntry = settings.optString("preferredEntryPoint", "conversations");
            // Unknown or missing values fall back to index 0; for example "me" selects index 2,
            // and saving then sends "me" back.
            if ("devices".equals(preferredEntry)) {
                preferredEntrySpinner.setSelection(1);
            } else if ("me".equals(preferredEntry)) {
                preferredEntrySpinner.setSelection(2);
            } else {
                preferredEntrySpinner.setSelection(0);
            }
        }

        // With a null settings object the form shows its previous values but saving stays blocked.
        settingsLoaded = settings != null;
        updateSaveAvailability();
        setRefreshing(false);
    }

    private void saveSettings() {
        // Saving before a successful load would send widget defaults in place of the account's
        // stored settings, so it is refused with a message.
        if (!settingsLoaded) {
            showMessage("设置尚未加载完成，请先刷新成功后再保存。");
            return;
        }

        setRefreshing(true);
        executor.execute(() -> {
            try {
                JSONObject settings = new JSONObject();
                settings.put("liveUpdates", liveUpdatesSwitch.isChecked());
                settings.put("showRiskBadges", riskBadgesSwitch.isChecked());
                settings.put("confirmDangerousActions", confirmActionsSwitch.isChecked());
                // The saved value is the selected adapter string itself, one of the three entry
                // names.
                settings.put("preferredEntryPoint", preferredEntrySpinner.getSelectedItem().toString());
                BossApiClient.ApiResponse response = apiClient.updateSettings(settings);
                if (!response.ok()) {
                    throw new IllegalStateException(response.message());
                }
                runOnUiThread(() -> {
                    setRefreshing(false);
                    showMessage("设置已保存");
                });
            } catch (Exception exception) {
                runOnUiThread(() -> {
                    setRefreshing(false);
                    showMessage("设置保存失败：" + exception.getMessage());
                });
            }
        });
    }

    private void updateSaveAvailability() {
        // The button exists only when a header action was set; at 0.45 alpha the disabled button
        // reads as unavailable.
        if (headerActionButton != null) {
            headerActionButton.setEnabled(settingsLoaded);
            headerActionButton.setAlpha(settingsLoaded ? 1F : 0.45F);
        }
    }
}
