package com.galvitia.boss;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public final class BossWindowInsets {
    private BossWindowInsets() {
    }

    /**
     * The view's own top padding is read once, so each insets pass sets the same total instead of
     * adding to the previous one.
     */
    public static void applyStatusBarInset(View view) {
        if (view == null) {
            return;
        }
        final int originalTop = view.getPaddingTop();
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            Insets statusBars = insets.getInsets(WindowInsetsCompat.Type.statusBars());
            v.setPadding(v.getPaddingLeft(), originalTop + statusBars.top, v.getPaddingRight(), v.getPaddingBottom());
            return insets;
        });
        ViewCompat.requestApplyInsets(view);
    }
}
