// A stand-in for the Boss server, for runs and tests here: devices, enrollments, import drafts,
// skills, AI accounts, ops, settings and OTA, all computed from the in-memory state.
package com.galvitia.boss.stub;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.galvitia.boss.stub.BossStubServer.Fail;
import static com.galvitia.boss.stub.BossStubServer.Req;
import static com.galvitia.boss.stub.BossStubServer.Res;
import static com.galvitia.boss.stub.BossStubServer.copy;
import static com.galvitia.boss.stub.BossStubServer.find;
import static com.galvitia.boss.stub.BossStubServer.firstChar;
import static com.galvitia.boss.stub.BossStubServer.now;
import static com.galvitia.boss.stub.BossStubServer.obj;
import static com.galvitia.boss.stub.BossStubServer.ok;
import static com.galvitia.boss.stub.BossStubServer.strings;

final class StubWorkspace {
    private static final List<String> ROLES = Arrays.asList("primary", "backup", "api_fallback");
    private static final List<String> ROLE_LABELS = Arrays.asList("主 GPT", "备用 GPT", "API 容灾");
    private static final List<String> ENTRY_POINTS = Arrays.asList("conversations", "devices", "me");
    private final BossStubServer s;

    StubWorkspace(BossStubServer s) {
        this.s = s;
    }

    Res route(Req r) throws JSONException {
        String[] a;
        if (r.match("GET", "api/v1/devices") != null) {
            String selected = r.query.get("device");
            if (selected == null) {
                JSONArray devices = new JSONArray();
                JSONArray stored = s.array(s.state, "devices");
                for (int i = 0; i < stored.length(); i++) {
                    devices.put(deviceView(stored.optJSONObject(i)));
                }
                return Res.ok(ok().put("devices", devices));
            }
            JSONObject device = s.device(selected);
            return Res.ok(ok().put("workspace", device == null ? new JSONObject() : obj("selectedDevice", deviceView(device))));
        }
        if (r.match("POST", "api/v1/devices/enrollments") != null) {
            return enroll(r.json());
        }
        if ((a = r.match("PATCH", "api/v1/devices/*")) != null) {
            return updateDevice(device(a[0]), r.json());
        }
        if ((a = r.match("GET", "api/v1/devices/*/skills")) != null) {
            JSONObject device = device(a[0]);
            JSONArray skills = s.map(s.state, "skills").optJSONArray(a[0]);
            return Res.ok(ok().put("device", obj("id", a[0], "name", device.optString("name", "")))
                    .put("skills", skills == null ? new JSONArray() : skills));
        }
        if ((a = r.match("GET", "api/v1/devices/*/import-draft")) != null) {
            device(a[0]);
            return draftAnswer(a[0]);
        }
        if ((a = r.match("POST", "api/v1/devices/*/import-draft/select")) != null) {
            return selectCandidates(a[0], r.json());
        }
        if ((a = r.match("POST", "api/v1/devices/*/import-draft/review")) != null) {
            return review(a[0]);
        }
        if ((a = r.match("POST", "api/v1/devices/*/import-draft/apply")) != null) {
            return applyDraft(a[0]);
        }
        if (r.match("GET", "api/v1/accounts") != null) {
            return accounts();
        }
        if (r.match("POST", "api/v1/accounts") != null) {
            return Res.ok(ok().put("accountId", saveAccount(null, r.json(), null)).put("message", "AI 账号已新增。"));
        }
        if (r.match("POST", "api/v1/accounts/onboard/openai-api") != null) {
            return onboard(r.json(), "openai_api");
        }
        if (r.match("POST", "api/v1/accounts/onboard/master-node") != null) {
            return onboard(r.json(), "master_codex_node");
        }
        if ((a = r.match("PATCH", "api/v1/accounts/*")) != null) {
            return Res.ok(ok().put("accountId", saveAccount(account(a[0]), r.json(), null)).put("message", "AI 账号已更新。"));
        }
        if ((a = r.match("DELETE", "api/v1/accounts/*")) != null) {
            return deleteAccount(a[0]);
        }
        if ((a = r.match("POST", "api/v1/accounts/*/activate")) != null) {
            JSONObject account = account(a[0]);
            if (!account.optBoolean("enabled", true)) {
                throw new Fail(400, "账号已停用，不能设为当前。");
            }
            s.state.put("activeAccountId", a[0]);
            account.put("lastSwitchReason", r.json().optString("reason", "")).put("activatedAt", now());
            return Res.ok(ok().put("message", "已切换到 " + account.optString("label", a[0]) + "。"));
        }
        if ((a = r.match("POST", "api/v1/accounts/*/validate")) != null) {
            return validate(account(a[0]));
        }
        if (r.match("GET", "api/v1/ops/summary") != null) {
            return opsSummary();
        }
        if ((a = r.match("POST", "api/v1/ops/repair-tickets/*/approve")) != null) {
            return approveTicket(ticket(a[0]));
        }
        if ((a = r.match("POST", "api/v1/ops/repair-tickets/*/verify")) != null) {
            return verifyTicket(ticket(a[0]));
        }
        if (r.match("GET", "api/v1/settings") != null) {
            return settingsAnswer();
        }
        if (r.match("POST", "api/v1/settings") != null) {
            return updateSettings(r.json());
        }
        if (r.match("GET", "api/v1/user/ota") != null) {
            return Res.ok(ota());
        }
        if (r.match("POST", "api/v1/user/ota") != null) {
            return otaAction(r.json().optString("action", ""));
        }
        if (r.match("GET", "api/v1/user/ota/package") != null) {
            return otaPackage();
        }
        return null;
    }

    // ---- devices ----

    private JSONObject device(String id) {
        JSONObject device = s.device(id);
        if (device == null) {
            throw new Fail(404, "设备不存在。");
        }
        return device;
    }

    private static JSONObject deviceView(JSONObject device) throws JSONException {
        JSONObject view = copy(device);
        view.put("online", "online".equals(device.optString("status", "")));
        return view;
    }

    private static JSONArray projectNames(JSONArray values) {
        return new JSONArray(strings(values));
    }

    private Res updateDevice(JSONObject device, JSONObject body) throws JSONException {
        if (body.has("name")) {
            String name = body.optString("name", "").trim();
            if (name.isEmpty()) {
                throw new Fail(400, "设备名称不能为空。");
            }
            device.put("name", name);
        }
        for (String key : new String[] {"avatar", "endpoint", "note"}) {
            if (body.has(key)) {
                device.put(key, body.optString(key, "").trim());
            }
        }
        if (body.has("projects")) {
            device.put("projects", projectNames(body.optJSONArray("projects")));
        }
        return Res.ok(ok().put("device", deviceView(device)));
    }

    private Res enroll(JSONObject body) throws JSONException {
        String name = body.optString("name", "").trim();
        if (name.isEmpty()) {
            throw new Fail(400, "设备名称不能为空。");
        }
        String avatar = body.optString("avatar", "").trim();
        JSONObject device = obj("id", s.nextId("dev-"), "name", name,
                "account", body.optString("account", "").trim(),
                "avatar", avatar.isEmpty() ? firstChar(name) : avatar,
                "status", "offline",
                "projects", projectNames(body.optJSONArray("projects")),
                "note", body.optString("note", "").trim(),
                "endpoint", body.optString("endpoint", "").trim());
        s.array(s.state, "devices").put(device);
        JSONObject enrollment = obj("enrollmentId", s.nextId("enr-"), "deviceId", device.optString("id"),
                "pairingCode", String.format("%06d", Long.parseLong(s.randomHex(3), 16) % 1000000),
                "token", s.randomHex(16),
                "status", "pending",
                "createdAt", now(),
                "expiresAt", BossStubServer.nowPlusMinutes(30));
        s.array(s.state, "enrollments").put(enrollment);
        return Res.ok(ok().put("enrollment", copy(enrollment))
                .put("device", obj("id", device.optString("id"), "name", name)));
    }

    // ---- import drafts ----

    private JSONObject draft(String deviceId) {
        device(deviceId);
        JSONObject draft = s.map(s.state, "importDrafts").optJSONObject(deviceId);
        if (draft == null) {
            throw new Fail(404, "当前设备还没有导入草稿，请等待设备完成首次 heartbeat。");
        }
        return draft;
    }

    private Res draftAnswer(String deviceId) throws JSONException {
        JSONObject draft = s.map(s.state, "importDrafts").optJSONObject(deviceId);
        JSONObject resolution = s.map(s.state, "importResolutions").optJSONObject(deviceId);
        return Res.ok(ok().put("draft", draft).put("resolution", resolution));
    }

    private Res selectCandidates(String deviceId, JSONObject body) throws JSONException {
        JSONObject draft = draft(deviceId);
        JSONArray selected = new JSONArray();
        for (String id : strings(body.optJSONArray("selectedCandidateIds"))) {
            if (find(draft.optJSONArray("candidates"), "candidateId", id) == null) {
                throw new Fail(400, "候选线程不存在：" + id);
            }
            selected.put(id);
        }
        draft.put("selectedCandidateIds", selected).put("status", "draft");
        s.map(s.state, "importResolutions").remove(deviceId);
        return draftAnswer(deviceId);
    }

    private JSONObject existingThread(String deviceId, String threadId) {
        JSONArray projects = s.array(s.state, "projects");
        for (int i = 0; i < projects.length(); i++) {
            JSONObject project = projects.optJSONObject(i);
            if (deviceId.equals(project.optString("deviceId")) && threadId.equals(project.optString("threadId"))) {
                return project;
            }
        }
        return null;
    }

    private Res review(String deviceId) throws JSONException {
        JSONObject draft = draft(deviceId);
        List<String> selected = strings(draft.optJSONArray("selectedCandidateIds"));
        if (selected.isEmpty()) {
            throw new Fail(400, "请先勾选要导入的线程。");
        }
        JSONArray items = new JSONArray();
        int imports = 0;
        for (String id : selected) {
            JSONObject candidate = find(draft.optJSONArray("candidates"), "candidateId", id);
            boolean exists = existingThread(deviceId, candidate.optString("threadId", id)) != null;
            if (!exists) {
                imports++;
            }
            items.put(obj("candidateId", id,
                    "threadDisplayName", candidate.optString("threadDisplayName", ""),
                    "folderName", candidate.optString("folderName", ""),
                    "action", exists ? "skip" : "import",
                    "reason", exists ? "会话首页已有这个线程" : candidate.optBoolean("suggestedImport", false) ? "推荐导入：最近活跃" : "手动勾选"));
        }
        JSONObject resolution = obj("summary", "将导入 " + imports + " 个线程，跳过 " + (selected.size() - imports) + " 个已有线程。",
                "items", items, "createdAt", now());
        s.map(s.state, "importResolutions").put(deviceId, resolution);
        draft.put("status", "reviewed");
        return draftAnswer(deviceId);
    }

    private Res applyDraft(String deviceId) throws JSONException {
        JSONObject draft = draft(deviceId);
        JSONObject device = device(deviceId);
        JSONObject resolution = s.map(s.state, "importResolutions").optJSONObject(deviceId);
        if (resolution == null) {
            throw new Fail(400, "请先生成导入建议。");
        }
        if ("applied".equals(draft.optString("status"))) {
            throw new Fail(400, "导入已应用。");
        }
        JSONArray created = new JSONArray();
        JSONArray items = resolution.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            JSONObject candidate = find(draft.optJSONArray("candidates"), "candidateId", item.optString("candidateId"));
            if (!"import".equals(item.optString("action")) || candidate == null) {
                continue;
            }
            String threadId = candidate.optString("threadId", candidate.optString("candidateId"));
            if (existingThread(deviceId, threadId) != null) {
                continue;
            }
            String folderName = candidate.optString("folderName", "");
            String name = candidate.optString("threadDisplayName", "未命名线程");
            String folderKey = null;
            JSONArray folders = s.array(s.state, "folders");
            for (int f = 0; f < folders.length(); f++) {
                JSONObject folder = folders.optJSONObject(f);
                if (deviceId.equals(folder.optString("deviceId")) && folderName.equals(folder.optString("folderLabel"))) {
                    folderKey = folder.optString("folderKey");
                }
            }
            String id = s.nextId("p-");
            JSONObject project = obj("id", id, "name", name, "conversationType", "single_device",
                    "deviceId", deviceId, "threadId", threadId, "folderName", folderName, "folderKey", folderKey,
                    "unreadCount", 1, "activityIconCount", 0,
                    "messages", new JSONArray().put(obj("id", s.nextId("m"), "senderLabel", name,
                            "body", "线程已从设备导入，最近活跃：" + candidate.optString("lastActiveAt", "-"),
                            "sentAt", now(), "kind", "text")),
                    "goals", new JSONArray(), "versions", new JSONArray());
            s.array(s.state, "projects").put(project);
            created.put(id);
            List<String> names = strings(device.optJSONArray("projects"));
            if (!folderName.isEmpty() && !names.contains(folderName)) {
                s.array(device, "projects").put(folderName);
            }
        }
        draft.put("status", "applied").put("appliedAt", now());
        Res res = draftAnswer(deviceId);
        res.json.put("importedProjectIds", created);
        return res;
    }

    // ---- AI accounts ----

    private JSONObject account(String id) {
        JSONObject account = find(s.state.optJSONArray("accounts"), "accountId", id);
        if (account == null) {
            throw new Fail(404, "AI 账号不存在。");
        }
        return account;
    }

    private JSONObject accountView(JSONObject account) throws JSONException {
        JSONObject view = copy(account);
        view.remove("apiKey");
        String role = account.optString("role", "primary");
        String provider = account.optString("provider", "");
        String status = account.optString("status", "pending");
        boolean enabled = account.optBoolean("enabled", true);
        view.put("roleLabel", ROLES.contains(role) ? ROLE_LABELS.get(ROLES.indexOf(role)) : role)
                .put("providerLabel", "openai_api".equals(provider) ? "OpenAI API" : "master_codex_node".equals(provider) ? "Master Codex Node" : provider)
                .put("statusLabel", !enabled ? "已停用" : "connected".equals(status) ? "已连接" : "error".equals(status) ? "连接异常" : "待校验")
                .put("apiKeyConfigured", !account.optString("apiKey", "").isEmpty())
                .put("isActive", account.optString("accountId").equals(s.state.optString("activeAccountId", "")))
                .put("enabled", enabled);
        return view;
    }

    private Res accounts() throws JSONException {
        JSONArray views = new JSONArray();
        JSONObject active = null;
        JSONArray stored = s.array(s.state, "accounts");
        for (int i = 0; i < stored.length(); i++) {
            JSONObject view = accountView(stored.optJSONObject(i));
            views.put(view);
            if (view.optBoolean("isActive")) {
                active = view;
            }
        }
        JSONObject answer = ok().put("accounts", views);
        if (active != null) {
            answer.put("activeIdentity", obj("label", active.optString("label"), "displayName", active.optString("displayName"),
                    "roleLabel", active.optString("roleLabel"), "providerLabel", active.optString("providerLabel"),
                    "statusLabel", active.optString("statusLabel")));
        }
        return Res.ok(answer);
    }

    /** Creates (account null) or updates an account from the editor body; an empty apiKey keeps the stored one. */
    private String saveAccount(JSONObject account, JSONObject body, String forcedProvider) throws JSONException {
        String label = body.optString("label", account == null ? "" : account.optString("label", "")).trim();
        if (label.isEmpty()) {
            throw new Fail(400, "账号标签不能为空。");
        }
        String provider = forcedProvider != null ? forcedProvider
                : body.optString("provider", account == null ? "" : account.optString("provider", ""));
        if (!"openai_api".equals(provider) && !"master_codex_node".equals(provider)) {
            throw new Fail(400, "未知的账号类型：" + provider);
        }
        String apiKey = body.optString("apiKey", "").trim();
        if (account == null) {
            if (forcedProvider != null && "openai_api".equals(provider) && apiKey.isEmpty()) {
                throw new Fail(400, "请填写 API Key。");
            }
            account = obj("accountId", s.nextId("acc-"), "status", "pending", "apiKey", "", "createdAt", now());
            s.array(s.state, "accounts").put(account);
        }
        account.put("label", label).put("provider", provider);
        for (String key : new String[] {"displayName", "accountIdentifier", "nodeId", "nodeLabel", "model", "loginStatusNote"}) {
            if (body.has(key)) {
                account.put(key, body.optString(key, "").trim());
            }
        }
        String role = body.optString("role", account.optString("role", "primary"));
        account.put("role", ROLES.contains(role) ? role : "primary");
        account.put("enabled", body.optBoolean("enabled", account.optBoolean("enabled", true)));
        if (!apiKey.isEmpty()) {
            account.put("apiKey", apiKey).put("status", "pending");
        }
        if (body.optBoolean("setActive", false)) {
            s.state.put("activeAccountId", account.optString("accountId"));
        }
        return account.optString("accountId");
    }

    private Res onboard(JSONObject body, String provider) throws JSONException {
        String existing = body.optString("accountId", "").trim();
        String id = saveAccount(existing.isEmpty() ? null : account(existing), body, provider);
        return Res.ok(ok().put("accountId", id).put("message", "账号已保存并设为当前主控。"));
    }

    private Res deleteAccount(String id) throws JSONException {
        JSONObject account = account(id);
        JSONArray accounts = s.array(s.state, "accounts");
        for (int i = 0; i < accounts.length(); i++) {
            if (accounts.optJSONObject(i) == account) {
                accounts.remove(i);
                break;
            }
        }
        if (id.equals(s.state.optString("activeAccountId", ""))) {
            s.state.remove("activeAccountId");
            for (int i = 0; i < accounts.length(); i++) {
                if (accounts.optJSONObject(i).optBoolean("enabled", true)) {
                    s.state.put("activeAccountId", accounts.optJSONObject(i).optString("accountId"));
                    break;
                }
            }
        }
        return Res.ok(ok().put("message", "已删除 " + account.optString("label", id) + "。"));
    }

    private Res validate(JSONObject account) throws JSONException {
        String label = account.optString("label", "");
        String failure;
        String success;
        if (!account.optBoolean("enabled", true)) {
            failure = label + " 已停用。";
            success = null;
        } else if ("openai_api".equals(account.optString("provider"))) {
            failure = account.optString("apiKey", "").isEmpty() ? label + " 还没有配置 API Key。" : null;
            success = label + " 连接正常，模型 " + account.optString("model", "-") + "。";
        } else {
            String nodeId = account.optString("nodeId", "");
            JSONObject node = s.device(nodeId);
            JSONArray devices = s.array(s.state, "devices");
            for (int i = 0; node == null && i < devices.length(); i++) {
                if (devices.optJSONObject(i).optString("name").equals(account.optString("nodeLabel", "-"))) {
                    node = devices.optJSONObject(i);
                }
            }
            String nodeName = node == null ? (nodeId.isEmpty() ? account.optString("nodeLabel", "未填写") : nodeId) : node.optString("name");
            failure = node == null ? "节点 " + nodeName + " 尚未接入。"
                    : !"online".equals(node.optString("status")) ? "节点 " + nodeName + " 当前离线，主 Agent relay 未接通。" : null;
            success = "主 Agent relay 已接通（" + nodeName + "）。";
        }
        account.put("status", failure == null ? "connected" : "error").put("validatedAt", now());
        return failure == null ? Res.ok(ok().put("message", success)) : Res.fail(400, failure);
    }

    // ---- ops ----

    private JSONObject ticket(String id) {
        JSONObject ticket = find(s.map(s.state, "ops").optJSONArray("tickets"), "ticketId", id);
        if (ticket == null) {
            throw new Fail(404, "修复工单不存在。");
        }
        return ticket;
    }

    private Res opsSummary() throws JSONException {
        JSONObject ops = s.map(s.state, "ops");
        JSONArray faults = s.array(ops, "faults");
        boolean active = false;
        for (int i = 0; i < faults.length(); i++) {
            active |= !"resolved".equals(faults.optJSONObject(i).optString("status"));
        }
        return Res.ok(ok().put("mode", active ? "active" : "idle").put("faults", faults).put("tickets", s.array(ops, "tickets")));
    }

    private Res approveTicket(JSONObject ticket) throws JSONException {
        if (!"pending".equals(ticket.optString("approvalStatus"))) {
            throw new Fail(400, "工单已批准。");
        }
        ticket.put("approvalStatus", "approved").put("executionStatus", "executed").put("updatedAt", now());
        JSONObject fault = find(s.map(s.state, "ops").optJSONArray("faults"), "faultId", ticket.optString("faultId"));
        if (fault != null) {
            fault.put("status", "repairing");
        }
        ticket.put("verification", obj("summary", "已执行：" + ticket.optString("actionSummary", "") + "，等待复查", "status", "pending"));
        return Res.ok(ok().put("ticket", copy(ticket)));
    }

    private Res verifyTicket(JSONObject ticket) throws JSONException {
        if (!"executed".equals(ticket.optString("executionStatus"))) {
            throw new Fail(400, "工单尚未执行，无法验证。");
        }
        JSONObject fault = find(s.map(s.state, "ops").optJSONArray("faults"), "faultId", ticket.optString("faultId"));
        if (fault != null) {
            fault.put("status", "resolved");
        }
        String summary = "复查通过：" + (fault == null ? ticket.optString("title", "") : fault.optString("summary", "")) + " 已恢复";
        ticket.put("executionStatus", "verified").put("updatedAt", now())
                .put("verification", obj("summary", summary, "status", "passed", "verifiedAt", now()));
        return Res.ok(ok().put("ticket", copy(ticket)));
    }

    // ---- settings and OTA ----

    private Res settingsAnswer() throws JSONException {
        return Res.ok(ok().put("settings", s.map(s.state, "settings")).put("user", s.map(s.state, "user")));
    }

    private Res updateSettings(JSONObject body) throws JSONException {
        JSONObject settings = s.map(s.state, "settings");
        if (body.has("preferredEntryPoint")) {
            String entry = body.optString("preferredEntryPoint", "");
            if (!ENTRY_POINTS.contains(entry)) {
                throw new Fail(400, "未知的默认首页：" + entry);
            }
            settings.put("preferredEntryPoint", entry);
        }
        for (String key : new String[] {"liveUpdates", "showRiskBadges", "confirmDangerousActions"}) {
            if (body.has(key)) {
                settings.put(key, body.optBoolean(key, settings.optBoolean(key, true)));
            }
        }
        return settingsAnswer();
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? parse(x[i]) : 0;
            int q = i < y.length ? parse(y[i]) : 0;
            if (p != q) {
                return Integer.compare(p, q);
            }
        }
        return 0;
    }

    private static int parse(String part) {
        try {
            return Integer.parseInt(part.replaceAll("\\D", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private JSONObject ota() throws JSONException {
        JSONObject ota = s.map(s.state, "ota");
        boolean hasOta = compareVersions(ota.optString("latestVersion", ""), ota.optString("currentVersion", "")) > 0;
        JSONObject answer = copy(ota).put("ok", true).put("hasOta", hasOta);
        if (hasOta) {
            answer.put("packageSizeBytes", packageBytes(ota).length).put("packagePath", "/api/v1/user/ota/package");
        }
        return answer;
    }

    private static byte[] packageBytes(JSONObject ota) {
        return ("stand-in update package " + ota.optString("latestVersion", "") + "\n" + ota.optString("releaseNotes", "") + "\n")
                .getBytes(StandardCharsets.UTF_8);
    }

    private Res otaAction(String action) throws JSONException {
        JSONObject ota = s.map(s.state, "ota");
        boolean hasOta = ota().optBoolean("hasOta");
        if ("check".equals(action)) {
            ota.put("checkedAt", now()).put("status", hasOta ? "available" : "up_to_date");
            return Res.ok(ota().put("message", hasOta ? "发现新版本 " + ota.optString("latestVersion") + "。" : "当前已是最新版本。"));
        }
        if ("apply".equals(action)) {
            if (!hasOta) {
                throw new Fail(400, "当前已是最新版本。");
            }
            ota.put("status", "ready").put("preparedAt", now());
            return Res.ok(ota().put("message", "更新包 " + ota.optString("latestVersion") + " 已就绪，请下载安装。"));
        }
        throw new Fail(400, "未知的 OTA 操作：" + action);
    }

    private Res otaPackage() throws JSONException {
        JSONObject ota = s.map(s.state, "ota");
        if (!ota().optBoolean("hasOta")) {
            throw new Fail(404, "没有可下载的更新包。");
        }
        Res res = new Res();
        res.bytes = packageBytes(ota);
        res.type = "application/vnd.android.package-archive";
        res.headers.put("Content-Disposition", "attachment; filename=\"boss-" + ota.optString("latestVersion") + ".apk\"");
        return res;
    }
}
