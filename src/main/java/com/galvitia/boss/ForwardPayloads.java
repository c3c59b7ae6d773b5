package com.galvitia.boss;

import org.json.JSONException;
import org.json.JSONObject;

public final class ForwardPayloads {
    private ForwardPayloads() {
    }

    /**
     * Works on a copy, so the caller's message is never changed; a null message sends only the
     * target.
     */
    public static String toRequestBody(String targetProjectId, JSONObject message) throws JSONException {
        JSONObject body = message == null ? new JSONObject() : new JSONObject(message.toString());
        body.put("targetProjectId", targetProjectId);
        return body.toString();
    }
}
