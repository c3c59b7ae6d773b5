package com.galvitia.boss;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import org.json.JSONObject;

public class AboutActivity extends BossScreenActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configureScreen("关于", "当前版本、OTA 状态与更新内容");
        reload();
    }

    @Override
    protected void reload() {
        setRefreshing(true);
        executor.execute(() -> {
            try {
                BossApiClient.ApiResponse response = apiClient.getOtaStatus();
                if (!response.ok()) {
                    throw new IllegalStateException(response.message());
                }
                runOnUiThread(() -> renderAbout(response.json));
            } catch (Exception exception) {
                runOnUiThread(() -> {
                    setRefreshing(false);
                    replaceContent(
                            buildVersionHeader(),
                            BossUi.buildEmptyCard(this, "OTA 状态加载失败：" + exception.getMessage()));
                });
            }
        });
    }

    private View buildVersionHeader() {
        return BossUi.buildSimpleProfileHeader(this,
                "当前版本",
                "v" + BuildConfig.VERSION_NAME,
                "构建号 " + BuildConfig.VERSION_CODE);
    }

    /**
     * The OTA fields sit at the top level of the answer, next to "ok".
     */
    private void renderAbout(JSONObject ota) {
        replaceContent(buildVersionHeader());
        boolean hasOta = ota.optBoolean("hasOta", false);
        appendContent(BossUi.buildWechatMenuRow(this,
                "OTA 状态",
                hasOta ? "发现新版本 " + ota.optString("latestVersion", "-") : "当前已是最新版本",
                "服务端版本 " + ota.optString("currentVersion", "-")
                        + " · 状态 " + ota.optString("status", "-")
                        + " · 检查于 " + ota.optString("checkedAt", "-"),
                hasOta ? "OTA" : null,
                null));
        String releaseNotes = ota.optString("releaseNotes", "");
        if (!releaseNotes.isEmpty()) {
            appendContent(BossUi.buildSoftPanel(this, "更新内容", releaseNotes, "版本 " + ota.optString("latestVersion", "-")));
        }

        Button checkButton = BossUi.buildSecondaryButton(this, "检查更新");
        checkButton.setOnClickListener(v -> runAction(apiClient::checkOta, "已检查更新", "检查更新失败："));
        if (hasOta) {
            Button applyButton = BossUi.buildPrimaryButton(this, "立即更新");
            applyButton.setOnClickListener(v -> runAction(apiClient::applyOta, "已提交更新", "更新失败："));
            appendContent(BossUi.buildInlineActionRow(this, checkButton, applyButton));
            // The package URL needs the logged-in session, so it is only copied, not opened.
            String packageUrl = apiClient.getProtectedOtaPackageUrl();
            appendContent(BossUi.buildWechatMenuRow(this,
                    "安装包地址",
                    packageUrl,
                    "需要当前登录会话才能下载，点击复制",
                    null,
                    v -> BossUi.copyText(this, "OTA 安装包地址", packageUrl)));
        } else {
            appendContent(BossUi.buildInlineActionRow(this, checkButton));
        }
        setRefreshing(false);
    }
}
