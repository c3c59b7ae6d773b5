package com.galvitia.boss;

public final class RootTabMemory {
    private RootTabMemory() {
    }

    /**
     * The requested tab wins, then the last tab the user picked, then the preferred entry from
     * settings (its spinner offers exactly the three tab keys), then conversations.
     */
    public static String resolveInitialTab(String requested, String lastRootTab, String preferredEntry) {
        if (isRootTab(requested)) {
            return requested;
        }
        if (isRootTab(lastRootTab)) {
            return lastRootTab;
        }
        if (isRootTab(preferredEntry)) {
            return preferredEntry;
        }
        return "conversations";
    }

    private static boolean isRootTab(String tab) {
        return "conversations".equals(tab) || "devices".equals(tab) || "me".equals(tab);
    }
}
