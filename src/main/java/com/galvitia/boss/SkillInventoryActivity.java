/*
 * Lists the skills synced for one device and lets the user copy each skill's invocation or path.
 * reload first resolves which device to show, trying the id passed in the intent, then the
 * account's bound device, then the device list, and fetches that device's skills on executor.
 * renderSkills then builds a header row and one group per skill on the UI thread; any failure
 * along the way replaces the content with an error card.
 */
package com.galvitia.boss;

import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

public class SkillInventoryActivity extends BossScreenActivity {
    public static final String EXTRA_DEVICE_ID = "device_id";
    public static final String EXTRA_DEVICE_NAME = "device_name";

    private String deviceId;
    private String deviceName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceId = getIntent().getStringExtra(EXTRA_DEVICE_ID);
        deviceName = getIntent().getStringExtra(EXTRA_DEVICE_NAME);
        // Both extras may be absent, in which case a generic subtitle is shown until a device is
        // resolved.
        configureScreen("技能", deviceName == null ? "当前设备 Skill 清单" : deviceName);
        reload();
    }

    @Override
    protected void reload() {
        setRefreshing(true);
        executor.execute(() -> {
            try {
                String targetDeviceId = resolveTargetDeviceId();
                BossApiClient.ApiResponse response = apiClient.getDeviceSkills(targetDeviceId);
                if (!response.ok()) {
                    throw new IllegalStateException(response.message());
                }
                // Storing the resolved id makes later reloads try it first as the explicit choice;
                // it is only set after the skills request succeeds.
                deviceId = targetDeviceId;
                runOnUiThread(() -> renderSkills(response.json));
            } catch (Exception exception) {
                runOnUiThread(() -> {
                    setRefreshing(false);
                    replaceContent(BossUi.buildEmptyCard(this, "技能列表加载失败：" + exception.getMessage()));
                });
            }
        });
    }

    /**
     * Needs at least one listed device: a failed settings call is tolerated and only loses the
     * bound-device hint, while a failed device list throws its message and an empty one throws
     * "NO_DEVICE".
     */
    private String resolveTargetDeviceId() throws Exception {
        String explicitDeviceId = deviceId;
        String boundDeviceId = null;
        BossApiClient.ApiResponse settingsResponse = apiClient.getSettings();
        if (settingsResponse.ok()) {
            JSONObject user = settingsResponse.json.optJSONObject("user");
            if (user != null) {
                String boundId = user.optString("boundDeviceId", "");
                if (!boundId.isEmpty()) {
                    boundDeviceId = boundId;
                }
            }
        }

        BossApiClient.ApiResponse devicesResponse = apiClient.getDevices();
        if (!devicesResponse.ok()) {
            throw new IllegalStateException(devicesResponse.message());
        }
        JSONArray devices = devicesResponse.json.optJSONArray("devices");
        if (devices == null || devices.length() == 0) {
            throw new IllegalStateException("NO_DEVICE");
        }

        return chooseTargetDeviceId(explicitDeviceId, boundDeviceId, apiClient.getAccountLabel(), devices);
    }

    /**
     * Picks by priority: an explicit id that appears in the list, then a bound id that appears,
     * then the first device whose "account" equals accountLabel, else the first entry. Example:
     * explicit "d9" not listed and bound "d2" listed returns "d2". Yields "" if the first entry is
     * not an object or lacks an id.
     */
    private static String chooseTargetDeviceId(String explicitDeviceId,
                                               String boundDeviceId,
                                               String accountLabel,
                                               JSONArray devices) {
        String explicitMatch = findDeviceId(devices, explicitDeviceId);
        if (explicitMatch != null) {
            return explicitMatch;
        }

        String boundMatch = findDeviceId(devices, boundDeviceId);
        if (boundMatch != null) {
            return boundMatch;
        }

        for (int index = 0; index < devices.length(); index++) {
            JSONObject device = devices.optJSONObject(index);
            if (device != null && accountLabel.equals(device.optString("account", ""))) {
                return device.optString("id", "");
            }
        }

        if (devices.length() == 1) {
            JSONObject onlyDevice = devices.optJSONObject(0);
            if (onlyDevice != null) {
                return onlyDevice.optString("id", "");
            }
        }

        JSONObject firstDevice = devices.optJSONObject(0);
        return firstDevice == null ? "" : firstDevice.optString("id", "");
    }

    /**
     * Returns the candidate only when some device has exactly that "id"; null or empty candidates
     * return null so the caller moves on to the next rule.
     */
    private static String findDeviceId(JSONArray devices, String candidateId) {
        if (candidateId == null || candidateId.isEmpty()) {
            return null;
        }
        for (int index = 0; index < devices.length(); index++) {
            JSONObject device = devices.optJSONObject(index);
            if (device != null && candidateId.equals(device.optString("id", ""))) {
                return candidateId;
            }
        }
        return null;
    }

    private void renderSkills(JSONObject json) {
        replaceContent();
        JSONObject device = json.optJSONObject("device");
        JSONArray skills = json.optJSONArray("skills");
        if (device != null) {
            // A device without "name" is labelled with its id, and the header subtitle is
            // refreshed to match.
            deviceName = device.optString("name", deviceId);
            configureScreen("技能", deviceName);
            appendContent(BossUi.buildWechatMenuRow(this,
                    deviceName,
                    "当前页按设备查看 Skill 清单。",
                    "Skill 由 local-agent 从本机 ~/.codex/skills 扫描并同步。",
                    null,
                    null));
        }
        // Stops here with an empty-state card; the device row, if any, stays above it.
        if (skills == null || skills.length() == 0) {
            appendContent(BossUi.buildEmptyCard(this, "当前设备还没有同步 Skill。"));
            setRefreshing(false);
            return;
        }

        for (int i = 0; i < skills.length(); i++) {
            JSONObject skill = skills.optJSONObject(i);
            // Non-object entries in the array are skipped rather than failing the render.
            if (skill == null) {
                continue;
            }
            LinearLayout group = new LinearLayout(this);
            group.setOrientation(LinearLayout.VERTICAL);
            group.addView(BossUi.buildWechatMenuRow(this,
                    skill.optString("name", "未命名 Skill"),
                    skill.optString("description", "未提供说明"),
                    skill.optString("category", "-") + " · " + skill.optString("updatedAt", "-"),
                    null,
                    null));
            Button invocationButton = BossUi.buildMiniActionButton(this, "复制调用", true);
            // Each listener captures its own skill object; a missing field copies an empty string.
            invocationButton.setOnClickListener(v -> BossUi.copyText(this, "Skill 调用", skill.optString("invocation", "")));
            Button pathButton = BossUi.buildMiniActionButton(this, "复制路径", false);
            pathButton.setOnClickListener(v -> BossUi.copyText(this, "Skill 路径", skill.optString("path", "")));
            group.addView(BossUi.buildInlineActionRow(this, invocationButton, pathButton));
            appendContent(group);
        }
        setRefreshing(false);
    }
}
