/*
 * Decides whether the root screen reports a refresh failure by checking only the error flags of
 * the active tab; the "me" tab fails if either its profile or its OTA refresh failed.
 */
package com.galvitia.boss;

public final class RootRefreshPolicy {
    private RootRefreshPolicy() {
    }

    public static boolean shouldShowFailure(String activeTab,
                                            boolean hasConversationVersionCheckError,
                                            boolean hasDevicesVersionCheckError,
                                            boolean hasMeProfileRefreshError,
                                            boolean hasMeOtaRefreshError) {
        if ("devices".equals(activeTab)) {
            return hasDevicesVersionCheckError;
        }
        if ("me".equals(activeTab)) {
            return hasMeOtaRefreshError || hasMeProfileRefreshError;
        }
        // Any other tab value, including null, is treated as the conversations tab.
        return hasConversationVersionCheckError;
    }
}
