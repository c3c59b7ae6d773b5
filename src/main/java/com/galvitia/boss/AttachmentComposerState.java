/*
 * Holds an attachment picked for a message before sending and decides, by its source type, whether
 * the user must confirm it. The confirmation rule itself lives in ProjectChatUiState, so both
 * classes answer the same way.
 */
package com.galvitia.boss;

import android.net.Uri;

public final class AttachmentComposerState {
    private AttachmentComposerState() {
    }

    public static boolean requiresConfirmation(String sourceType) {
        return ProjectChatUiState.requiresAttachmentConfirmation(sourceType);
    }

    public static final class PendingAttachment {
        public final String sourceType;
        public final String fileName;
        public final String mimeType;
        public final long fileSizeBytes;
        public final Uri uri;

        public PendingAttachment(String sourceType, String fileName, String mimeType, long fileSizeBytes, Uri uri) {
            // A null source type, a blank or null name and a blank or null MIME type each get a
            // default, and a negative size is clamped to zero, so readers need no null checks on
            // these fields; uri is stored as given and may be null.
            this.sourceType = sourceType == null ? "file" : sourceType;
            this.fileName = fileName == null || fileName.trim().isEmpty() ? "attachment" : fileName;
            this.mimeType = mimeType == null || mimeType.trim().isEmpty() ? "application/octet-stream" : mimeType;
            this.fileSizeBytes = Math.max(fileSizeBytes, 0L);
            this.uri = uri;
        }

        public boolean requiresConfirmation() {
            return AttachmentComposerState.requiresConfirmation(sourceType);
        }
    }
}
