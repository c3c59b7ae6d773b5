/*
 * Blocking HTTP client for a JSON web API, built on HttpURLConnection, that keeps its login state
 * in private SharedPreferences: a session cookie, a restore token, and the last known account and
 * display name. Most endpoint methods URI-encode their IDs into a path and build a JSON body. They
 * then pass through requestWithRestore and requestWithRestoreRaw to requestRaw, which calls
 * prepareConnection and executeConnection. When a request gets a 401 and a restore token is
 * stored, the client calls restoreSession once and repeats the request. Each response that reaches
 * executeConnection or the download path updates the stored cookie as a side effect, and
 * executeConnection also updates the stored identity, so later calls see the new state. Attachment
 * upload and download build their own connections but share the same header, cookie and restore
 * logic.
 */
package com.galvitia.boss;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Public methods return the server's status and parsed JSON instead of throwing on HTTP errors.
 * IOException covers network failures and JSONException covers bodies that are not JSON objects.
 */
public class BossApiClient {
    /**
     * Name of the private preferences file that holds every piece of persisted session state
     * below.
     */
    private static final String PREFS_NAME = "boss_native_client";
    private static final String KEY_RESTORE_TOKEN = "restore_token";
    private static final String KEY_SESSION_COOKIE = "session_cookie";
    private static final String KEY_ACCOUNT = "account";
    private static final String KEY_DISPLAY_NAME = "display_name";
    /**
     * Applied to ordinary calls; both values are in milliseconds.
     */
    private static final int DEFAULT_CONNECT_TIMEOUT_MS = 12000;
    private static final int DEFAULT_READ_TIMEOUT_MS = 12000;
    /**
     * Longer read timeout (65 seconds) used only by confirmDispatchPlan, rejectDispatchPlan and
     * sendProjectMessage, whose responses can take longer to arrive.
     */
    private static final int CHAT_FLOW_READ_TIMEOUT_MS = 65000;

    /**
     * Single store for cookie, restore token and identity; each read goes back to it, so an update
     * made by one response is visible to the next request.
     */
    private final SharedPreferences prefs;
    /**
     * Prefixed verbatim to every path with no separator added, so each path passed in must start
     * with "/".
     */
    private final String baseUrl;

    /**
     * The JVM system property "boss.api.base.url", when set, overrides the build-time base URL.
     */
    public BossApiClient(Context context) {
        this(
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE),
                System.getProperty("boss.api.base.url", BuildConfig.BOSS_API_BASE_URL)
        );
    }

    /**
     * Package-private so code in this package can supply its own preferences and base URL.
     */
    BossApiClient(SharedPreferences prefs, String baseUrl) {
        this.prefs = prefs;
        this.baseUrl = baseUrl;
    }

    /**
     * True if either a cookie or a restore token is stored; it only checks that a value is
     * present, not that the server still accepts it.
     */
    public boolean hasSessionHints() {
        return !getSessionCookie().isEmpty() || !getRestoreToken().isEmpty();
    }

    /**
     * Sends an empty JSON object with retryOn401 false, so a 401 here makes executeConnection
     * delete the stored cookie and restore token.
     */
    public ApiResponse autoLogin() throws IOException, JSONException {
        ApiResponse response = request("POST", "/api/auth/login", new JSONObject(), false);
        if (response.ok()) {
            rememberIdentity(response.json);
        }
        return response;
    }

    /**
     * Without a stored token this returns a synthetic 401 with message NO_RESTORE_TOKEN and makes
     * no network call. A server 401 clears the token because retryOn401 is false, so later 401s
     * stop trying to restore.
     */
    public ApiResponse restoreSession() throws IOException, JSONException {
        String restoreToken = getRestoreToken();
        if (restoreToken.isEmpty()) {
            return ApiResponse.error(401, new JSONObject().put("ok", false).put("message", "NO_RESTORE_TOKEN"));
        }
        JSONObject body = new JSONObject();
        body.put("restoreToken", restoreToken);
        ApiResponse response = request("POST", "/api/auth/restore", body, false);
        if (response.ok()) {
            rememberIdentity(response.json);
        }
        return response;
    }

    /**
     * Goes through request, not requestWithRestore: a 401 here neither clears the session nor
     * triggers a restore.
     */
    public ApiResponse getSession() throws IOException, JSONException {
        return request("GET", "/api/auth/session", null, true);
    }

    public ApiResponse getConversations() throws IOException, JSONException {
        return requestWithRestore("GET", "/api/v1/conversations", null);
    }

    public ApiResponse getConversationHome() throws IOException, JSONException {
        return requestWithRestore("GET", "/api/v1/conversations/home", null);
    }

    /**
     * Uri.encode also escapes "/", so an ID cannot add extra path segments.
     */
    public ApiResponse getConversationFolder(String folderId) throws IOException, JSONException {
        String encodedFolderId = encode(folderId);
        return requestWithRestore("GET", "/api/v1/conversation-folders/" + encodedFolderId, null);
    }

    public ApiResponse getProjectDetail(String projectId) throws IOException, JSONException {
        String encodedProjectId = encode(projectId);
        return requestWithRestore("GET", "/api/v1/projects/" + encodedProjectId, null);
    }

    public ApiResponse getDispatchPlans(String projectId) throws IOException, JSONException {
        String encodedProjectId = encode(projectId);
        return requestWithRestore("GET", "/api/v1/projects/" + encodedProjectId + "/dispatch-plans", null);
    }

    /**
     * A null list is sent as an empty array instead of omitting the field; the long read timeout
     * applies.
     */
    public ApiResponse confirmDispatchPlan(String projectId, String planId, JSONArray approvedTargetProjectIds) throws IOException, JSONException {
        JSONObject body = new JSONObject();
        body.put("approvedTargetProjectIds", approvedTargetProjectIds == null ? new JSONArray() : approvedTargetProjectIds);
        String encodedProjectId = encode(projectId);
        String encodedPlanId = encode(planId);
        return requestWithRestoreRaw(
                "POST",
                "/api/v1/projects/" + encodedProjectId + "/dispatch-plans/" + encodedPlanId + "/confirm",
                body.toString(),
                DEFAULT_CONNECT_TIMEOUT_MS,
                CHAT_FLOW_READ_TIMEOUT_MS);
    }

    public ApiResponse rejectDispatchPlan(String projectId, String planId) throws IOException, JSONException {
        String encodedProjectId = encode(projectId);
        String encodedPlanId = encode(planId);
        return requestWithRestoreRaw(
                "POST",
                "/api/v1/projects/" + encodedProjectId + "/dispatch-plans/" + encodedPlanId + "/reject",
                new JSONObject().toString(),
                DEFAULT_CONNECT_TIMEOUT_MS,
                CHAT_FLOW_READ_TIMEOUT_MS);
    }

    /**
     * The flag picks the "mode" value: true sends "group", false sends "thread".
     */
    public ApiResponse renameConversation(String projectId, String name, boolean group) throws IOException, JSONException {
        JSONObject body = new JSONObject();
        body.put("name", name);
        body.put("mode", group ? "group" : "thread");
        String encodedProjectId = encode(projectId);
        return requestWithRestore("POST", "/api/v1/projects/" + encodedProjectId + "/rename", body);
    }

    /**
     * A null body is sent as an empty object, so the request always carries a JSON body.
     */
    public ApiResponse createGroupChat(String seedProjectId, JSONObject body) throws IOException, JSONException {
        String encodedProjectId = encode(seedProjectId);
        return requestWithRestore("POST", "/api/v1/projects/" + encodedProjectId + "/group-chat", body == null ? new JSONObject() : body);
    }

    public ApiResponse createStandaloneGroupChat(JSONObject body) throws IOException, JSONException {
        return requestWithRestore("POST", "/api/v1/group-chats", body == null ? new JSONObject() : body);
    }

    public ApiResponse getConversationParticipants(String projectId) throws IOException, JSONException {
        String encodedProjectId = encode(projectId);
        return requestWithRestore("GET", "/api/v1/projects/" + encodedProjectId + "/participants", null);
    }

    /**
     * A null list becomes an empty array, which sends an empty member list rather than leaving the
     * field out.
     */
    public ApiResponse replaceConversationParticipants(String groupProjectId, JSONArray memberProjectIds) throws IOException, JSONException {
        JSONObject body = new JSONObject();
        body.put("memberProjectIds", memberProjectIds == null ? new JSONArray() : memberProjectIds);
        String encodedProjectId = encode(groupProjectId);
        return requestWithRestore("POST", "/api/v1/projects/" + encodedProjectId + "/participants", body);
    }

    /**
     * Because org.json's put removes a key when the value is null, a null body or kind leaves that
     * field out of the payload.
     */
    public ApiResponse sendProjectMessage(String projectId, String body, String kind) throws IOException, JSONException {
        JSONObject payload = new JSONObject();
        payload.put("body", body);
        payload.put("kind", kind);
        String encodedProjectId = encode(projectId);
        return requestWithRestoreRaw(
                "POST",
                "/api/v1/projects/" + encodedProjectId + "/messages",
                payload.toString(),
                DEFAULT_CONNECT_TIMEOUT_MS,
                CHAT_FLOW_READ_TIMEOUT_MS);
    }

    /**
     * Null bytes are turned into an empty stream, so an empty file part is still sent.
     */
    public ApiResponse uploadAttachment(String projectId, String fileName, String mimeType, byte[] bytes, String sourceType) throws IOException, JSONException {
        return uploadAttachment(projectId, fileName, mimeType, new ByteArrayInputStream(bytes == null ? new byte[0] : bytes), sourceType);
    }

    /**
     * Builds a multipart/form-data body by hand: a "sourceType" text part, then a "file" part,
     * then the closing delimiter. It bypasses requestWithRestore, and retryOn401 is true, so a 401
     * neither clears the session nor triggers a restore. The input stream is read to its end but
     * not closed here; the caller keeps ownership.
     */
    public ApiResponse uploadAttachment(String projectId, String fileName, String mimeType, InputStream inputStream, String sourceType) throws IOException, JSONException {
        String encodedProjectId = encode(projectId);
        HttpURLConnection connection = openConnection("/api/v1/projects/" + encodedProjectId + "/attachments");
        prepareConnection(connection, "POST", DEFAULT_CONNECT_TIMEOUT_MS, DEFAULT_READ_TIMEOUT_MS);
        connection.setDoOutput(true);
        // The boundary is derived from the current time in milliseconds and is reused for every
        // part delimiter and for the Content-Type header.
        String boundary = "BossBoundary" + System.currentTimeMillis();
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // The body must be fully written and the stream closed before executeConnection asks for
        // the response code.
        try (OutputStream outputStream = connection.getOutputStream()) {
            writeMultipartPart(outputStream, boundary, "sourceType", sourceType, null);
            writeMultipartPart(outputStream, boundary, "file", inputStream, fileName, mimeType);
            // The trailing "--" marks the final delimiter; without it the server cannot tell where
            // the multipart body ends.
            outputStream.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        return executeConnection(connection, true);
    }

    /**
     * The literal "{}" is sent as the body, so the request carries an empty JSON object; default
     * timeouts apply.
     */
    public ApiResponse analyzeAttachment(String projectId, String assetId) throws IOException, JSONException {
        String encodedProjectId = encode(projectId);
        String encodedAssetId = encode(assetId);
        return requestWithRestoreRaw(
                "POST",
                "/api/v1/projects/" + encodedProjectId + "/attachments/" + encodedAssetId + "/analyze",
                "{}");
    }

    /**
     * Same single restore-and-retry as requestWithRestoreRaw, but for a binary response. If the
     * restore response is not ok, the first 401 result is returned. A JSONException from the
     * restore is wrapped in an IOException with message SESSION_RESTORE_FAILED, so this method
     * only declares IOException.
     */
    public DownloadedAttachment downloadAttachment(String assetId, String fallbackFileName, String fallbackMimeType) throws IOException {
        DownloadedAttachment result = downloadAttachmentRaw(assetId, fallbackFileName, fallbackMimeType, true);
        if (result.statusCode == 401 && !getRestoreToken().isEmpty()) {
            try {
                ApiResponse restored = restoreSession();
                if (restored.ok()) {
                    return downloadAttachmentRaw(assetId, fallbackFileName, fallbackMimeType, true);
                }
            } catch (JSONException exception) {
                throw new IOException("SESSION_RESTORE_FAILED", exception);
            }
        }
        return result;
    }

    /**
     * ForwardPayloads builds the request string from the target ID and the message object; this
     * method only adds the encoded source ID to the path.
     */
    public ApiResponse forwardProjectMessage(String sourceProjectId, String targetProjectId, JSONObject message) throws IOException, JSONException {
        String payload = ForwardPayloads.toRequestBody(targetProjectId, message);
        String encodedProjectId = encode(sourceProjectId);
        return requestWithRestoreRaw(
                "POST",
                "/api/v1/projects/" + encodedProjectId + "/forwards",
                payload);
    }

    /**
     * Requests the thread's "/context-budget" resource.
     */
    public ApiResponse getThreadDetail(String threadId) throws IOException, JSONException {
        String encodedThreadId = encode(threadId);
        return requestWithRestore("GET", "/api/v1/threads/" + encodedThreadId + "/context-budget", null);
    }

    /**
     * The goal endpoints use the "/api/projects" prefix, without "v1"; toggle sends an empty
     * object.
     */
    public ApiResponse toggleGoal(String projectId, String goalId) throws IOException, JSONException {
        String encodedProjectId = encode(projectId);
        String encodedGoalId = encode(goalId);
        return requestWithRestore("POST", "/api/projects/" + encodedProjectId + "/goals/" + encodedGoalId + "/toggle", new JSONObject());
    }

    /**
     * Create and update share one endpoint and are told apart by the "action" field; update also
     * sends "goalId".
     */
    public ApiResponse createGoal(String projectId, String text) throws IOException, JSONException {
        JSONObject body = new JSONObject();
        body.put("action", "create");
        body.put("text", text);
        String encodedProjectId = encode(projectId);
        return requestWithRestore("POST", "/api/projects/" + encodedProjectId + "/goals/update", body);
    }

    public ApiResponse updateGoal(String projectId, String goalId, String text) throws IOException, JSONException {
        JSONObject body = new JSONObject();
        body.put("action", "update");
        body.put("goalId", goalId);
        body.put("text", text);
        String encodedProjectId = encode(projectId);
        return requestWithRestore("POST", "/api/projects/" + encodedProjectId + "/goals/update", body);
    }

    public ApiResponse getDevices() throws IOException, JSONException {
        return requestWithRestore("GET", "/api/v1/devices", null);
    }

    /**
     * Uses the device list path with the encoded ID as the "device" query parameter instead of a
     * path segment.
     */
    public ApiResponse getDeviceDetail(String deviceId) throws IOException, JSONException {
        return requestWithRestore("GET", "/api/v1/devices?device=" + encode(deviceId), null);
    }

    /**
     * The caller's body object is serialized as-is; a null body sends a PATCH with no body and no
     * Content-Type.
     */
    public ApiResponse updateDevice(String deviceId, JSONObject body) throws IOException, JSONException {
        return requestWithRestore("PATCH", "/api/v1/devices/" + encode(deviceId), body);
    }

    public ApiResponse getDeviceSkills(String deviceId) throws IOException, JSONException {
        return requestWithRestore("GET", "/api/v1/devices/" + encode(deviceId) + "/skills", null);
    }

    public ApiResponse getDeviceEnrollments() throws IOException, JSONException {
        return requestWithRestore("GET", "/api/v1/devices/enrollments", null);
    }

    public ApiResponse createDeviceEnrollment(JSONObject body) throws IOException, JSONException {
        return requestWithRestore("POST", "/api/v1/devices/enrollments", body);
    }

    public ApiResponse getDeviceImportDraft(String deviceId) throws IOException, JSONException {
        return requestWithRestore("GET", "/api/v1/devices/" + encode(deviceId) + "/import-draft", null);
    }

    /**
     * A null selection becomes an empty array, so the field is always present.
     */
    public ApiResponse selectDeviceImportCandidates(String deviceId, JSONArray selectedCandidateIds) throws IOException, JSONException {
        JSONObject body = new JSONObject();
        body.put("selectedCandidateIds", selectedCandidateIds == null ? new JSONArray() : selectedCandidateIds);
        return requestWithRestore("POST", "/api/v1/devices/" + encode(deviceId) + "/import-draft/select", body);
    }

    public ApiResponse reviewDeviceImportDraft(String deviceId) throws IOException, JSONException {
        return requestWithRestore("POST", "/api/v1/devices/" + encode(deviceId) + "/import-draft/review", new JSONObject());
    }

    public ApiResponse applyDeviceImportDraft(String deviceId) throws IOException, JSONException {
        return requestWithRestore("POST", "/api/v1/devices/" + encode(deviceId) + "/import-draft/apply", new JSONObject());
    }

    public ApiResponse getAccounts() throws IOException, JSONException {
        return requestWithRestore("GET", "/api/v1/accounts", null);
    }

    public ApiResponse createAccount(JSONObject body) throws IOException, JSONException {
        return requestWithRestore("POST", "/api/v1/accounts", body);
    }

    public ApiResponse updateAccount(String accountId, JSONObject body) throws IOException, JSONException {
        return requestWithRestore("PATCH", "/api/v1/accounts/" + encode(accountId), body);
    }

    /**
     * DELETE is sent without a body.
     */
    public ApiResponse deleteAccount(String accountId) throws IOException, JSONException {
        return requestWithRestore("DELETE", "/api/v1/accounts/" + encode(accountId), null);
    }

    /**
     * A null reason omits the "reason" key, because org.json's put removes keys set to null.
     */
    public ApiResponse activateAccount(String accountId, String reason) throws IOException, JSONException {
        JSONObject body = new JSONObject();
        body.put("reason", reason);
        return requestWithRestore("POST", "/api/v1/accounts/" + encode(accountId) + "/activate", body);
    }

    public ApiResponse validateAccount(String accountId) throws IOException, JSONException {
        return requestWithRestore("POST", "/api/v1/accounts/" + encode(accountId) + "/validate", new JSONObject());
    }

    /**
     * Both onboarding calls go through onboardAccount, which forces "setActive" to true and falls
     * back on a 404.
     */
    public ApiResponse onboardOpenAiApiAccount(JSONObject body) throws IOException, JSONException {
        return onboardAccount("/api/v1/accounts/onboard/openai-api", body);
    }

    public ApiResponse onboardMasterNodeAccount(JSONObject body) throws IOException, JSONException {
        return onboardAccount("/api/v1/accounts/onboard/master-node", body);
    }

    public ApiResponse getOpsSummary() throws IOException, JSONException {
        return requestWithRestore("GET", "/api/v1/ops/summary", null);
    }

    public ApiResponse approveRepairTicket(String ticketId) throws IOException, JSONException {
        return requestWithRestore("POST", "/api/v1/ops/repair-tickets/" + encode(ticketId) + "/approve", new JSONObject());
    }

    public ApiResponse verifyRepairTicket(String ticketId) throws IOException, JSONException {
        return requestWithRestore("POST", "/api/v1/ops/repair-tickets/" + encode(ticketId) + "/verify", new JSONObject());
    }

    public ApiResponse getAuditSummary() throws IOException, JSONException {
        return requestWithRestore("GET", "/api/v1/audits/summary", null);
    }

    public ApiResponse getSettings() throws IOException, JSONException {
        return requestWithRestore("GET", "/api/v1/settings", null);
    }

    public ApiResponse updateSettings(JSONObject body) throws IOException, JSONException {
        return requestWithRestore("POST", "/api/v1/settings", body);
    }

    public ApiResponse getOtaStatus() throws IOException, JSONException {
        return requestWithRestore("GET", "/api/v1/user/ota", null);
    }

    /**
     * Check and apply both POST to the same path as getOtaStatus; the "action" field selects the
     * operation.
     */
    public ApiResponse checkOta() throws IOException, JSONException {
        JSONObject body = new JSONObject();
        body.put("action", "check");
        return requestWithRestore("POST", "/api/v1/user/ota", body);
    }

    public ApiResponse applyOta() throws IOException, JSONException {
        JSONObject body = new JSONObject();
        body.put("action", "apply");
        return requestWithRestore("POST", "/api/v1/user/ota", body);
    }

    /**
     * The stored cookie and token are cleared after any response, including errors. An IOException
     * or JSONException from the request skips the clear. Stored account and display name survive.
     */
    public ApiResponse logout() throws IOException, JSONException {
        ApiResponse response = request("POST", "/api/auth/logout", new JSONObject(), false);
        clearSession();
        return response;
    }

    /**
     * Returns the stored account or a fixed default when none has been stored yet.
     */
    public String getAccountLabel() {
        return prefs.getString(KEY_ACCOUNT, "10000000000");
    }

    public String getDisplayName() {
        return prefs.getString(KEY_DISPLAY_NAME, "Boss 超级管理员");
    }

    public String getRestoreToken() {
        return prefs.getString(KEY_RESTORE_TOKEN, "");
    }

    public String getSessionCookie() {
        return prefs.getString(KEY_SESSION_COOKIE, "");
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Only builds an absolute URL string; no request is made and no cookie is attached.
     */
    public String getProtectedOtaPackageUrl() {
        return baseUrl + "/api/v1/user/ota/package";
    }

    /**
     * A null body means no body and no Content-Type header are sent.
     */
    private ApiResponse requestWithRestore(String method, String path, JSONObject body) throws IOException, JSONException {
        return requestWithRestoreRaw(
                method,
                path,
                body == null ? null : body.toString(),
                DEFAULT_CONNECT_TIMEOUT_MS,
                DEFAULT_READ_TIMEOUT_MS);
    }

    private ApiResponse requestWithRestoreRaw(String method, String path, String body) throws IOException, JSONException {
        return requestWithRestoreRaw(
                method,
                path,
                body,
                DEFAULT_CONNECT_TIMEOUT_MS,
                DEFAULT_READ_TIMEOUT_MS);
    }

    /**
     * First call passes retryOn401 true so that a 401 does not wipe the restore token before it
     * can be used.
     */
    private ApiResponse requestWithRestoreRaw(String method, String path, String body, int connectTimeoutMs, int readTimeoutMs) throws IOException, JSONException {
        ApiResponse response = requestRaw(method, path, body, true, connectTimeoutMs, readTimeoutMs);
        // On 401, try restoring the session once and repeat the request.
        if (response.statusCode != 401 || getRestoreToken().isEmpty()) {
            return response;
        }
        // restoreSession runs with retryOn401 false, so a failed restore also clears the token and
        // later 401s return at once.
        ApiResponse restored = restoreSession();
        if (!restored.ok()) {
            // The original 401 is returned, not the restore response, so callers see the status of
            // the call they made.
            return response;
        }
        // prepareConnection reads the cookie that the restore response stored. This second result
        // is returned even if it is another 401; there is no further retry.
        return requestRaw(method, path, body, true, connectTimeoutMs, readTimeoutMs);
    }

    /**
     * Copies the input by re-parsing its string form, so adding "setActive" does not change the
     * caller's object. Any status other than 404 is returned unchanged. Example: input
     * {"accountId":"a1","name":"n"} that gets a 404 becomes updateAccount("a1",
     * {"accountId":"a1","name":"n","setActive":true}).
     */
    private ApiResponse onboardAccount(String path, JSONObject input) throws IOException, JSONException {
        JSONObject body = input == null ? new JSONObject() : new JSONObject(input.toString());
        body.put("setActive", true);
        ApiResponse response = requestWithRestore("POST", path, body);
        if (response.statusCode != 404) {
            return response;
        }
        // Onboarding endpoint missing: fall back to the plain account endpoints.
        JSONObject fallback = new JSONObject(body.toString());
        // optString returns "" when the key is absent, which routes to createAccount.
        String accountId = fallback.optString("accountId", "");
        if (!accountId.isEmpty()) {
            return updateAccount(accountId, fallback);
        }
        // The create request must not carry an accountId key, even an empty one.
        fallback.remove("accountId");
        return createAccount(fallback);
    }

    /**
     * JSON-object convenience wrapper over requestRaw with default timeouts; the caller chooses
     * retryOn401.
     */
    private ApiResponse request(String method, String path, JSONObject body, boolean retryOn401) throws IOException, JSONException {
        return requestRaw(method, path, body == null ? null : body.toString(), retryOn401, DEFAULT_CONNECT_TIMEOUT_MS, DEFAULT_READ_TIMEOUT_MS);
    }

    private ApiResponse requestRaw(String method, String path, String body, boolean retryOn401) throws IOException, JSONException {
        return requestRaw(method, path, body, retryOn401, DEFAULT_CONNECT_TIMEOUT_MS, DEFAULT_READ_TIMEOUT_MS);
    }

    /**
     * Sends one request with no retry of its own. retryOn401 only decides whether
     * executeConnection clears the session on a 401.
     */
    private ApiResponse requestRaw(String method, String path, String body, boolean retryOn401, int connectTimeoutMs, int readTimeoutMs) throws IOException, JSONException {
        HttpURLConnection connection = openConnection(path);
        prepareConnection(connection, method, connectTimeoutMs, readTimeoutMs);

        if (body != null) {
            // Content-Type is only set when there is a body; a GET with a null body sends no
            // payload.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            // Closing the writer flushes it and closes the connection's output stream, which must
            // happen before the response code is read.
            try (OutputStream outputStream = connection.getOutputStream();
                 BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8))) {
                writer.write(body);
            }
        }

        return executeConnection(connection, retryOn401);
    }

    /**
     * Package-private and not final, so it is the single point where request URLs are created and
     * can be overridden within the package. The base URL and path are simply concatenated.
     */
    HttpURLConnection openConnection(String path) throws IOException {
        URL url = new URL(baseUrl + path);
        return (HttpURLConnection) url.openConnection();
    }

    /**
     * Sets method, timeouts and standard headers on each request. Every request carries the
     * "x-boss-native-app: 1" header and, when stored, the saved cookie. Caching is off so each
     * call reaches the server.
     */
    private void prepareConnection(HttpURLConnection connection, String method, int connectTimeoutMs, int readTimeoutMs) throws IOException {
        connection.setRequestMethod(method);
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        connection.setUseCaches(false);
        connection.setDoInput(true);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("x-boss-native-app", "1");
        // Read fresh on every call rather than cached in a field, so a cookie captured by an
        // earlier response, such as a restore, is used at once.
        String sessionCookie = getSessionCookie();
        if (!sessionCookie.isEmpty()) {
            connection.setRequestProperty("Cookie", sessionCookie);
        }
    }

    private ApiResponse executeConnection(HttpURLConnection connection, boolean retryOn401) throws IOException, JSONException {
        // getResponseCode sends the request if it has not been sent yet and blocks until the
        // status arrives.
        int statusCode = connection.getResponseCode();
        // Cookies are captured before the body is read, so error responses can also replace or
        // clear the stored session.
        captureSessionCookie(connection.getHeaderFields());
        // Error statuses use the error stream; if that is null, readJson turns it into an empty
        // object.
        InputStream stream = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
        JSONObject responseJson = readJson(stream);
        // Only calls that will not be retried drop the session on a 401. With retryOn401 true, the
        // token is kept for requestWithRestoreRaw.
        if (statusCode == 401 && !retryOn401) {
            clearSession();
        }
        if (responseJson != null) {
            // Runs for every parsed body, including error responses. Any response carrying
            // restoreToken, account or displayName, at top level or under "session", updates the
            // stored identity.
            rememberIdentity(responseJson);
        }
        return new ApiResponse(statusCode, responseJson == null ? new JSONObject() : responseJson);
    }

    /**
     * Writes a text part: delimiter line, Content-Disposition, optional Content-Type, a blank
     * line, the value, then CRLF. A null value writes an empty part. The name is written without
     * escaping.
     */
    private void writeMultipartPart(OutputStream outputStream, String boundary, String name, String value, String contentType) throws IOException {
        outputStream.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
        outputStream.write(("Content-Disposition: form-data; name=\"" + name + "\"\r\n").getBytes(StandardCharsets.UTF_8));
        if (contentType != null && !contentType.isEmpty()) {
            outputStream.write(("Content-Type: " + contentType + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        outputStream.write("\r\n".getBytes(StandardCharsets.UTF_8));
        outputStream.write((value == null ? "" : value).getBytes(StandardCharsets.UTF_8));
        outputStream.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Writes a file part. A null file name becomes "attachment" and quotes in the name become
     * "%22". A null or empty MIME type becomes application/octet-stream. The stream is copied in 8
     * KB chunks and left open, and a null stream gives an empty part.
     */
    private void writeMultipartPart(OutputStream outputStream, String boundary, String name, InputStream inputStream, String fileName, String mimeType) throws IOException {
        outputStream.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
        outputStream.write((String.format(Locale.US, "Content-Disposition: form-data; name=\"%s\"; filename=\"%s\"\r\n", name, escapeMultipartValue(fileName))).getBytes(StandardCharsets.UTF_8));
        outputStream.write((String.format(Locale.US, "Content-Type: %s\r\n\r\n", mimeType == null || mimeType.isEmpty() ? "application/octet-stream" : mimeType)).getBytes(StandardCharsets.UTF_8));
        if (inputStream != null) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, count);
            }
        }
        // The CRLF after the data separates it from the next delimiter, as multipart framing
        // requires.
        outputStream.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns a DownloadedAttachment instead of throwing on HTTP errors; an error result carries
     * the error body as text.
     */
    private DownloadedAttachment downloadAttachmentRaw(String assetId, String fallbackFileName, String fallbackMimeType, boolean retryOn401) throws IOException {
        String encodedAssetId = encode(assetId);
        HttpURLConnection connection = openConnection("/api/v1/attachments/" + encodedAssetId + "/download");
        prepareConnection(connection, "GET", DEFAULT_CONNECT_TIMEOUT_MS, DEFAULT_READ_TIMEOUT_MS);
        int statusCode = connection.getResponseCode();
        captureSessionCookie(connection.getHeaderFields());
        if (statusCode >= 400) {
            String error = readText(connection.getErrorStream());
            if (statusCode == 401 && !retryOn401) {
                clearSession();
            }
            return DownloadedAttachment.error(statusCode, error);
        }
        // The whole response is buffered in memory before returning.
        byte[] bytes;
        try (InputStream stream = connection.getInputStream();
             ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int count;
            while (stream != null && (count = stream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, count);
            }
            bytes = outputStream.toByteArray();
        }
        // The Content-Type header is used verbatim, parameters such as a charset included.
        // Fallback name and type apply only when the headers are missing or empty.
        String mimeType = connection.getHeaderField("Content-Type");
        String fileName = parseDownloadFileName(connection.getHeaderField("Content-Disposition"));
        return new DownloadedAttachment(
                statusCode,
                fileName == null || fileName.isEmpty() ? fallbackFileName : fileName,
                mimeType == null || mimeType.isEmpty() ? fallbackMimeType : mimeType,
                bytes,
                "");
    }

    /**
     * Example: a"b.txt becomes a%22b.txt, so the quoted filename attribute stays well-formed.
     */
    private String escapeMultipartValue(String value) {
        if (value == null) {
            return "attachment";
        }
        return value.replace("\"", "%22");
    }

    /**
     * Lines are joined without their line breaks, which JSON tolerates outside strings. A null
     * stream or a body of only whitespace gives an empty object. A non-object top level such as an
     * array throws JSONException.
     */
    private JSONObject readJson(InputStream stream) throws IOException, JSONException {
        if (stream == null) {
            return new JSONObject();
        }
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        }
        String body = builder.toString().trim();
        if (body.isEmpty()) {
            return new JSONObject();
        }
        return new JSONObject(body);
    }

    /**
     * Also drops line breaks: an error body "a\nb" comes back as "ab".
     */
    private String readText(InputStream stream) throws IOException {
        if (stream == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        }
        return builder.toString();
    }

    /**
     * Splits on ";" and returns the first "filename=" value with all double quotes removed.
     * Example: attachment; filename="r.pdf" gives r.pdf. A "filename*=" parameter does not match
     * the prefix and is ignored.
     */
    private String parseDownloadFileName(String contentDisposition) {
        if (contentDisposition == null || contentDisposition.isEmpty()) {
            return null;
        }
        String[] parts = contentDisposition.split(";");
        for (String part : parts) {
            String value = part.trim();
            if (value.startsWith("filename=")) {
                return value.substring("filename=".length()).replace("\"", "");
            }
        }
        return null;
    }

    private void captureSessionCookie(Map<String, List<String>> headers) {
        if (headers == null) {
            return;
        }
        // Both spellings are tried because the header map's key case can vary.
        List<String> cookies = headers.get("Set-Cookie");
        if (cookies == null) {
            cookies = headers.get("set-cookie");
        }
        if (cookies == null) {
            return;
        }
        // Only the first boss_session cookie is acted on; other cookies are ignored.
        for (String cookie : cookies) {
            if (cookie != null && cookie.startsWith("boss_session=")) {
                // Keeps just the name=value pair. Example: "boss_session=abc; Path=/; HttpOnly"
                // stores "boss_session=abc", which is later sent as the whole Cookie header.
                String cookiePair = cookie.split(";", 2)[0];
                // A server-side expiry clears both cookie and restore token rather than storing
                // the expired pair; the check is case-sensitive.
                if (cookie.contains("Max-Age=0")) {
                    clearSession();
                    return;
                }
                prefs.edit().putString(KEY_SESSION_COOKIE, cookiePair).apply();
                return;
            }
        }
    }

    /**
     * Reads from the nested "session" object when present, otherwise from the payload itself. Only
     * non-empty values overwrite stored ones; missing fields never erase earlier values.
     */
    void rememberIdentity(JSONObject payload) {
        if (payload == null) {
            return;
        }
        JSONObject source = payload.optJSONObject("session") == null ? payload : payload.optJSONObject("session");
        SharedPreferences.Editor editor = prefs.edit();
        String restoreToken = source.optString("restoreToken", "");
        if (!restoreToken.isEmpty()) {
            editor.putString(KEY_RESTORE_TOKEN, restoreToken);
        }
        String account = source.optString("account", "");
        if (!account.isEmpty()) {
            editor.putString(KEY_ACCOUNT, account);
        }
        String displayName = source.optString("displayName", "");
        if (!displayName.isEmpty()) {
            editor.putString(KEY_DISPLAY_NAME, displayName);
        }
        editor.apply();
    }

    /**
     * Account and display name are kept, so the labels still return the last signed-in values
     * after logout or a 401.
     */
    private void clearSession() {
        prefs.edit().remove(KEY_SESSION_COOKIE).remove(KEY_RESTORE_TOKEN).apply();
    }

    /**
     * Package-private and overridable; each ID placed in a path or query passes through here.
     */
    String encode(String value) {
        return Uri.encode(value);
    }

    /**
     * A server reply as status code plus parsed body; the body is an empty object when the server
     * sent none.
     */
    public static class ApiResponse {
        public final int statusCode;
        public final JSONObject json;

        public ApiResponse(int statusCode, JSONObject json) {
            this.statusCode = statusCode;
            this.json = json;
        }

        /**
         * Needs both a 2xx status and "ok": true in the body. Example: a 204 with an empty body
         * parses to {} and is not ok.
         */
        public boolean ok() {
            return statusCode >= 200 && statusCode < 300 && json.optBoolean("ok", false);
        }

        /**
         * Falls back to "UNKNOWN" when the body has no message.
         */
        public String message() {
            return json.optString("message", "UNKNOWN");
        }

        public static ApiResponse error(int statusCode, JSONObject json) {
            return new ApiResponse(statusCode, json);
        }
    }

    /**
     * Result of a binary download; error bodies are kept as text in errorBody.
     */
    public static class DownloadedAttachment {
        public final int statusCode;
        public final String fileName;
        public final String mimeType;
        public final byte[] bytes;
        public final String errorBody;

        public DownloadedAttachment(int statusCode, String fileName, String mimeType, byte[] bytes, String errorBody) {
            this.statusCode = statusCode;
            this.fileName = fileName;
            this.mimeType = mimeType;
            // Null bytes and a null error body are turned into empty values, so callers can read
            // both without null checks.
            this.bytes = bytes == null ? new byte[0] : bytes;
            this.errorBody = errorBody == null ? "" : errorBody;
        }

        /**
         * Unlike ApiResponse.ok, this checks only the status, since the body is raw bytes.
         */
        public boolean ok() {
            return statusCode >= 200 && statusCode < 300;
        }

        /**
         * Error results have an empty file name, a generic binary MIME type and no bytes.
         */
        public static DownloadedAttachment error(int statusCode, String errorBody) {
            return new DownloadedAttachment(statusCode, "", "application/octet-stream", new byte[0], errorBody);
        }
    }
}
