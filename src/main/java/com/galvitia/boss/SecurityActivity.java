/*
 * Shows the current login session and offers a link to the devices tab and a logout button. reload
 * fetches the session on executor, then renderSecurity rebuilds the content on the UI thread; a
 * failed fetch replaces the content with an error card instead. logout makes the server call in
 * the background and then returns to MainActivity whatever the outcome.
 */
package com.galvitia.boss;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import org.json.JSONObject;

public class SecurityActivity extends BossScreenActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configureScreen("账号与安全", "登录会话与设备保护");
        reload();
    }

    @Override
    protected void reload() {
        setRefreshing(true);
        executor.execute(() -> {
            try {
                BossApiClient.ApiResponse sessionResponse = apiClient.getSession();
                // A non-ok response is turned into an exception so it reaches the same error card
                // as a thrown call, carrying the response message.
                if (!sessionResponse.ok()) {
                    throw new IllegalStateException(sessionResponse.message());
                }
                runOnUiThread(() -> renderSecurity(sessionResponse.json.optJSONObject("session")));
            } catch (Exception exception) {
                runOnUiThread(() -> {
                    setRefreshing(false);
                    replaceContent(BossUi.buildEmptyCard(this, "安全信息加载失败：" + exception.getMessage()));
                });
            }
        });
    }

    private void renderSecurity(JSONObject session) {
        replaceContent();
        appendContent(BossUi.buildWechatMenuRow(this,
                "当前登录模式",
                "当前客户端仍使用快速进入模式。",
                "需要更严格认证时，再切回账号密码或验证码登录。",
                null,
                null));
        // A missing "session" object just omits this row; absent fields inside it show "-".
        if (session != null) {
            appendContent(BossUi.buildWechatMenuRow(this,
                    "当前会话",
                    "账号 " + session.optString("account", "-") + " · " + BossUi.formatRoleLabel(session.optString("role", "-")),
                    "登录方式 " + session.optString("loginMethod", "-") + " · 到期 " + session.optString("expiresAt", "-"),
                    null,
                    null));
        }
        appendContent(BossUi.buildMenuRow(this,
                "打开设备页",
                "查看已绑定设备与状态",
                null,
                v -> {
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.putExtra("initial_tab", "devices");
                    // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already in the stack and
                    // removes screens above it rather than stacking a new one; the extra asks it
                    // to open the devices tab.
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }));

        Button logoutButton = BossUi.buildSecondaryButton(this, "退出登录");
        logoutButton.setOnClickListener(v -> logout());
        appendContent(logoutButton);
        setRefreshing(false);
    }

    private void logout() {
        setRefreshing(true);
        executor.execute(() -> {
            // Any exception from logout is swallowed so the user is still sent back to
            // MainActivity.
            try {
                apiClient.logout();
            } catch (Exception ignored) {
            }
            runOnUiThread(() -> {
                setRefreshing(false);
                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            });
        });
    }
}
