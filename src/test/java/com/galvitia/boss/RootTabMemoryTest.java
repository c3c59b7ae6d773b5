package com.galvitia.boss;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RootTabMemoryTest {

    @Test
    public void requestedTabWinsOverMemoryAndPreference() {
        assertEquals("me", RootTabMemory.resolveInitialTab("me", "devices", "conversations"));
    }

    @Test
    public void lastRootTabComesBeforePreferredEntry() {
        assertEquals("devices", RootTabMemory.resolveInitialTab(null, "devices", "me"));
    }

    @Test
    public void invalidValuesFallThroughToPreferredEntryThenConversations() {
        assertEquals("me", RootTabMemory.resolveInitialTab("settings", "bogus", "me"));
        assertEquals("conversations", RootTabMemory.resolveInitialTab(null, null, "home"));
    }
}
