// A stand-in for the Boss server, for runs and tests here: conversations, chat, dispatch plans,
// attachments, forwards, goals, participants and group chats, all computed from the in-memory state.
package com.galvitia.boss.stub;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.galvitia.boss.stub.BossStubServer.Fail;
import static com.galvitia.boss.stub.BossStubServer.Req;
import static com.galvitia.boss.stub.BossStubServer.Res;
import static com.galvitia.boss.stub.BossStubServer.copy;
import static com.galvitia.boss.stub.BossStubServer.epoch;
import static com.galvitia.boss.stub.BossStubServer.find;
import static com.galvitia.boss.stub.BossStubServer.firstChar;
import static com.galvitia.boss.stub.BossStubServer.obj;
import static com.galvitia.boss.stub.BossStubServer.ok;
import static com.galvitia.boss.stub.BossStubServer.strings;
import static com.galvitia.boss.stub.BossStubServer.timeLabel;

final class StubChat {
    private static final String AGENT = "主 Agent";
    private final BossStubServer s;

    StubChat(BossStubServer s) {
        this.s = s;
    }

    Res route(Req r) throws JSONException {
        String[] a;
        if (r.match("GET", "api/v1/conversations/home") != null) {
            return Res.ok(ok().put("conversations", conversations(true)));
        }
        if (r.match("GET", "api/v1/conversations") != null) {
            return Res.ok(ok().put("conversations", conversations(false)));
        }
        if ((a = r.match("GET", "api/v1/conversation-folders/*")) != null) {
            return folder(a[0]);
        }
        if ((a = r.match("GET", "api/v1/projects/*")) != null) {
            return projectDetail(a[0]);
        }
        if ((a = r.match("POST", "api/v1/projects/*/messages")) != null) {
            return send(a[0], r.json());
        }
        if ((a = r.match("GET", "api/v1/projects/*/dispatch-plans")) != null) {
            return Res.ok(ok().put("plans", s.array(s.project(a[0]), "dispatchPlans")));
        }
        if ((a = r.match("POST", "api/v1/projects/*/dispatch-plans/*/confirm")) != null) {
            return confirm(a[0], a[1], r.json());
        }
        if ((a = r.match("POST", "api/v1/projects/*/dispatch-plans/*/reject")) != null) {
            return reject(a[0], a[1]);
        }
        if ((a = r.match("POST", "api/v1/projects/*/attachments")) != null) {
            return upload(a[0], r);
        }
        if ((a = r.match("POST", "api/v1/projects/*/attachments/*/analyze")) != null) {
            return analyze(a[0], a[1]);
        }
        if ((a = r.match("GET", "api/v1/attachments/*/download")) != null) {
            return download(a[0]);
        }
        if ((a = r.match("POST", "api/v1/projects/*/forwards")) != null) {
            return forward(a[0], r.json());
        }
        if ((a = r.match("POST", "api/projects/*/goals/*/toggle")) != null) {
            JSONObject goal = goal(s.project(a[0]), a[1]);
            goal.put("done", !goal.optBoolean("done", false));
            return Res.ok(ok().put("goal", goal));
        }
        if ((a = r.match("POST", "api/projects/*/goals/update")) != null) {
            return updateGoal(a[0], r.json());
        }
        if ((a = r.match("GET", "api/v1/projects/*/participants")) != null) {
            return Res.ok(participants(s.project(a[0])));
        }
        if ((a = r.match("POST", "api/v1/projects/*/participants")) != null) {
            return replaceParticipants(a[0], r.json());
        }
        if ((a = r.match("POST", "api/v1/projects/*/rename")) != null) {
            String name = r.json().optString("name", "").trim();
            if (name.isEmpty()) {
                throw new Fail(400, "名称不能为空。");
            }
            JSONObject project = s.project(a[0]);
            project.put("name", name);
            return Res.ok(ok().put("project", obj("id", a[0], "name", name)));
        }
        if ((a = r.match("POST", "api/v1/projects/*/group-chat")) != null) {
            return createGroup(a[0], r.json());
        }
        if (r.match("POST", "api/v1/group-chats") != null) {
            return createGroup(null, r.json());
        }
        return null;
    }

    // ---- conversations ----

    private static boolean isGroup(JSONObject project) {
        return "group".equals(project.optString("conversationType", ""));
    }

    private static boolean isActive(JSONObject project) {
        return !"archived".equals(project.optString("status", "active"));
    }

    private List<JSONObject> activeProjects() {
        List<JSONObject> result = new ArrayList<>();
        JSONArray projects = s.array(s.state, "projects");
        for (int i = 0; i < projects.length(); i++) {
            JSONObject project = projects.optJSONObject(i);
            if (project != null && isActive(project)) {
                result.add(project);
            }
        }
        return result;
    }

    private List<JSONObject> validMembers(JSONObject group) {
        List<JSONObject> members = new ArrayList<>();
        for (String id : strings(group.optJSONArray("memberProjectIds"))) {
            JSONObject member = find(s.state.optJSONArray("projects"), "id", id);
            if (member != null && isActive(member) && !isGroup(member)) {
                members.add(member);
            }
        }
        return members;
    }

    private static JSONObject lastMessage(JSONObject project) {
        JSONArray messages = project.optJSONArray("messages");
        return messages == null || messages.length() == 0 ? null : messages.optJSONObject(messages.length() - 1);
    }

    private static long lastTime(JSONObject project) {
        JSONObject last = lastMessage(project);
        return last == null ? 0L : epoch(last.optString("sentAt", ""));
    }

    /** What a message shows in one line: attachments and forwards get a tag, long text is cut. */
    private static String previewText(JSONObject message) {
        String kind = message.optString("kind", "text");
        String text;
        JSONArray attachments = message.optJSONArray("attachments");
        if ("attachment".equals(kind) && attachments != null && attachments.length() > 0) {
            text = "[附件] " + attachments.optJSONObject(0).optString("fileName", "");
        } else if ("forward_bundle".equals(kind)) {
            JSONObject bundle = message.optJSONObject("forwardBundle");
            text = "[聊天记录] " + (bundle == null ? "" : bundle.optString("sourceThreadTitle", ""));
        } else if ("forward_single".equals(kind)) {
            text = "[转发] " + message.optString("body", "");
        } else {
            text = message.optString("body", "");
        }
        text = text.replace('\n', ' ');
        return text.length() > 40 ? text.substring(0, 40) + "…" : text;
    }

    private JSONObject item(JSONObject project) throws JSONException {
        boolean group = isGroup(project);
        JSONObject last = lastMessage(project);
        String preview = last == null ? "" : previewText(last);
        if (group && last != null && !last.optString("senderLabel", "").isEmpty()) {
            preview = last.optString("senderLabel") + "：" + preview;
        }
        String time = last == null ? "" : timeLabel(last.optString("sentAt", ""));
        String name = project.optString("name", "");
        JSONObject item = obj("projectId", project.optString("id"),
                "conversationType", group ? "group" : "single_device",
                "isGroup", group,
                "threadTitle", name,
                "projectTitle", name,
                "lastMessagePreview", preview,
                "timeLabel", time,
                "latestReplyLabel", time,
                "unreadCount", project.optInt("unreadCount", 0),
                "topPinnedLabel", project.optBoolean("pinned", false) ? "置顶" : null,
                "activityIconCount", project.optInt("activityIconCount", 0));
        if (group) {
            List<JSONObject> members = validMembers(project);
            JSONArray groupMembers = new JSONArray();
            for (JSONObject member : members) {
                groupMembers.put(obj("threadId", member.optString("threadId", ""),
                        "avatar", firstChar(member.optString("name", "")),
                        "title", member.optString("name", "")));
            }
            item.put("folderLabel", members.size() + " 个线程");
            item.put("groupMembers", groupMembers);
        } else {
            JSONObject device = s.device(project.optString("deviceId", ""));
            item.put("folderLabel", project.optString("folderName", ""));
            item.put("avatar", obj("primary", firstChar(name), "secondary", device == null ? "" : device.optString("avatar", "")));
        }
        return item;
    }

    /** Home: folder rows stand for their threads; the full list is every thread and group, flat. */
    private JSONArray conversations(boolean home) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        Map<JSONObject, Long> times = new LinkedHashMap<>();
        Map<String, List<JSONObject>> folders = new LinkedHashMap<>();
        for (JSONObject project : activeProjects()) {
            String folderKey = project.optString("folderKey", "");
            if (home && !folderKey.isEmpty() && find(s.state.optJSONArray("folders"), "folderKey", folderKey) != null) {
                folders.computeIfAbsent(folderKey, key -> new ArrayList<>()).add(project);
                continue;
            }
            JSONObject row = item(project);
            rows.add(row);
            times.put(row, lastTime(project));
        }
        for (Map.Entry<String, List<JSONObject>> entry : folders.entrySet()) {
            JSONObject row = folderRow(find(s.state.optJSONArray("folders"), "folderKey", entry.getKey()), entry.getValue());
            rows.add(row);
            long latest = 0L;
            for (JSONObject project : entry.getValue()) {
                latest = Math.max(latest, lastTime(project));
            }
            times.put(row, latest);
        }
        rows.sort((x, y) -> {
            boolean px = !x.optString("topPinnedLabel", "").isEmpty();
            boolean py = !y.optString("topPinnedLabel", "").isEmpty();
            return px != py ? (px ? -1 : 1) : Long.compare(times.get(y), times.get(x));
        });
        JSONArray result = new JSONArray();
        for (JSONObject row : rows) {
            result.put(row);
        }
        return result;
    }

    private JSONObject folderRow(JSONObject folder, List<JSONObject> threads) throws JSONException {
        JSONObject newest = null;
        int unread = 0;
        int activity = 0;
        for (JSONObject thread : threads) {
            unread += thread.optInt("unreadCount", 0);
            activity += thread.optInt("activityIconCount", 0);
            if (newest == null || lastTime(thread) > lastTime(newest)) {
                newest = thread;
            }
        }
        JSONObject last = newest == null ? null : lastMessage(newest);
        JSONObject device = s.device(folder.optString("deviceId", ""));
        String label = folder.optString("folderLabel", "");
        return obj("conversationType", "folder_archive",
                "folderKey", folder.optString("folderKey"),
                "isGroup", false,
                "threadTitle", label,
                "projectTitle", label,
                "folderLabel", (device == null ? "" : device.optString("name", "") + " · ") + threads.size() + " 个线程",
                "lastMessagePreview", last == null ? "" : newest.optString("name", "") + "：" + previewText(last),
                "timeLabel", last == null ? "" : timeLabel(last.optString("sentAt", "")),
                "latestReplyLabel", last == null ? "" : timeLabel(last.optString("sentAt", "")),
                "unreadCount", unread,
                "activityIconCount", Math.min(activity, 4),
                "avatar", obj("primary", firstChar(label), "secondary", device == null ? "" : device.optString("avatar", "")));
    }

    private Res folder(String folderKey) throws JSONException {
        JSONObject folder = find(s.state.optJSONArray("folders"), "folderKey", folderKey);
        if (folder == null) {
            throw new Fail(404, "项目文件夹不存在。");
        }
        List<JSONObject> threads = new ArrayList<>();
        for (JSONObject project : activeProjects()) {
            if (folderKey.equals(project.optString("folderKey", ""))) {
                threads.add(project);
            }
        }
        threads.sort((x, y) -> Long.compare(lastTime(y), lastTime(x)));
        JSONArray items = new JSONArray();
        for (JSONObject thread : threads) {
            items.put(item(thread));
        }
        JSONObject device = s.device(folder.optString("deviceId", ""));
        return Res.ok(ok().put("folder", obj("folderKey", folderKey,
                "folderLabel", folder.optString("folderLabel", ""),
                "deviceName", device == null ? "" : device.optString("name", ""),
                "threadCount", threads.size(),
                "threads", items)));
    }

    // ---- project and chat ----

    private JSONObject threadMeta(JSONObject project) throws JSONException {
        return obj("threadId", project.optString("threadId", project.optString("id")),
                "folderName", project.optString("folderName", ""),
                "threadDisplayName", project.optString("name", ""),
                "deviceId", project.optString("deviceId", null));
    }

    private Res projectDetail(String id) throws JSONException {
        JSONObject project = s.project(id);
        project.put("unreadCount", 0);
        JSONArray devices = new JSONArray();
        List<String> deviceIds = new ArrayList<>();
        for (JSONObject member : isGroup(project) ? validMembers(project) : java.util.Collections.singletonList(project)) {
            JSONObject device = s.device(member.optString("deviceId", ""));
            if (device != null && !deviceIds.contains(device.optString("id"))) {
                deviceIds.add(device.optString("id"));
                devices.put(obj("id", device.optString("id"), "name", device.optString("name", "")));
            }
        }
        JSONObject detail = obj("id", id,
                "name", project.optString("name", ""),
                "isGroup", isGroup(project),
                "conversationType", isGroup(project) ? "group" : "single_device",
                "status", project.optString("status", "active"),
                "collaborationMode", project.optString("collaborationMode", "development"),
                "approvalState", project.optString("approvalState", "not_required"),
                "threadMeta", threadMeta(project),
                "messages", s.array(project, "messages"),
                "goals", s.array(project, "goals"),
                "versions", s.array(project, "versions"));
        return Res.ok(ok().put("project", detail).put("devices", devices));
    }

    private JSONObject addMessage(JSONObject project, String sender, String body, String kind, boolean unread) throws JSONException {
        JSONObject message = obj("id", s.nextId("m"), "senderLabel", sender, "body", body, "sentAt", BossStubServer.now(), "kind", kind);
        s.array(project, "messages").put(message);
        if (unread) {
            project.put("unreadCount", project.optInt("unreadCount", 0) + 1);
        }
        return message;
    }

    private static String latestMessageId(JSONObject project) {
        JSONObject last = lastMessage(project);
        return last == null ? "" : last.optString("id", "");
    }

    private void requireActive(JSONObject project) {
        if (!isActive(project)) {
            throw new Fail(400, "线程已失效，不能发送消息。");
        }
    }

    /** The answer is built first; the thread's reply is appended after it, so the next GET shows it. */
    private Res send(String id, JSONObject body) throws JSONException {
        JSONObject project = s.project(id);
        requireActive(project);
        String text = body.optString("body", "").trim();
        if (text.isEmpty()) {
            throw new Fail(400, "消息内容不能为空。");
        }
        String kind = body.optString("kind", "").trim();
        JSONObject mine = addMessage(project, s.displayName(), text, kind.isEmpty() ? "text" : kind, false);
        JSONObject answer = ok().put("messageId", mine.optString("id")).put("latestMessageId", mine.optString("id"));
        if (!isGroup(project)) {
            answer.put("awaitingReply", true);
            addMessage(project, project.optString("name", ""), "收到：" + text, "text", true);
            return Res.ok(answer);
        }
        List<JSONObject> members = validMembers(project);
        if (members.isEmpty()) {
            answer.put("awaitingReply", true);
            addMessage(project, AGENT, "群里还没有可下发的有效线程，请先修复群成员。", "text", true);
            return Res.ok(answer);
        }
        JSONArray targets = new JSONArray();
        for (JSONObject member : members) {
            targets.put(obj("projectId", member.optString("id"), "title", member.optString("name", "")));
        }
        JSONObject plan = obj("planId", s.nextId("plan-"), "status", "pending", "createdAt", BossStubServer.now(),
                "requestText", text, "requestMessageId", mine.optString("id"), "recommendedTargets", targets);
        s.array(project, "dispatchPlans").put(plan);
        String mode = project.optString("collaborationMode", "development");
        project.put("approvalState", "approval_required".equals(mode) ? "pending_user" : "not_required");
        answer.put("awaitingReply", false)
                .put("dispatchPlan", copy(plan))
                .put("collaborationGate", obj("collaborationMode", mode, "approvalState", project.optString("approvalState")));
        return Res.ok(answer);
    }

    private JSONObject pendingPlan(JSONObject project, String planId) {
        JSONObject plan = find(project.optJSONArray("dispatchPlans"), "planId", planId);
        if (plan == null) {
            throw new Fail(404, "调度方案不存在。");
        }
        if (!"pending".equals(plan.optString("status", ""))) {
            throw new Fail(409, "调度方案已处理。");
        }
        return plan;
    }

    private Res confirm(String id, String planId, JSONObject body) throws JSONException {
        JSONObject group = s.project(id);
        JSONObject plan = pendingPlan(group, planId);
        JSONArray recommended = plan.optJSONArray("recommendedTargets");
        List<JSONObject> targets = new ArrayList<>();
        for (String targetId : strings(body.optJSONArray("approvedTargetProjectIds"))) {
            JSONObject target = find(s.state.optJSONArray("projects"), "id", targetId);
            if (find(recommended, "projectId", targetId) != null && target != null && isActive(target)) {
                targets.add(target);
            }
        }
        if (targets.isEmpty()) {
            throw new Fail(400, "没有可下发的目标线程。");
        }
        String request = plan.optString("requestText", "");
        JSONArray approved = new JSONArray();
        JSONArray executions = new JSONArray();
        List<String> titles = new ArrayList<>();
        for (JSONObject target : targets) {
            approved.put(target.optString("id"));
            titles.add(target.optString("name", ""));
            executions.put(obj("projectId", target.optString("id"), "title", target.optString("name", ""), "status", "completed"));
        }
        plan.put("status", "confirmed").put("approvedTargetProjectIds", approved).put("decidedAt", BossStubServer.now());
        boolean approval = "approval_required".equals(group.optString("collaborationMode", ""));
        group.put("approvalState", approval ? "approved" : "not_required");
        JSONObject answer = ok().put("executions", executions).put("awaitingReply", true)
                .put("latestMessageId", latestMessageId(group));
        for (JSONObject target : targets) {
            addMessage(target, AGENT, "来自群聊「" + group.optString("name", "") + "」：" + request, "text", true);
            JSONObject reply = addMessage(target, target.optString("name", ""), "收到：" + request, "text", true);
            addMessage(group, target.optString("name", ""), reply.optString("body"), "text", true);
        }
        addMessage(group, AGENT, "汇总：" + targets.size() + " 个线程已回复（" + String.join("、", titles) + "）。", "text", true);
        return Res.ok(answer);
    }

    private Res reject(String id, String planId) throws JSONException {
        JSONObject group = s.project(id);
        JSONObject plan = pendingPlan(group, planId);
        plan.put("status", "rejected").put("decidedAt", BossStubServer.now());
        if ("approval_required".equals(group.optString("collaborationMode", ""))) {
            group.put("approvalState", "rejected");
        }
        return Res.ok(ok().put("planId", planId).put("status", "rejected"));
    }

    // ---- attachments ----

    private Res upload(String id, Req r) throws JSONException {
        JSONObject project = s.project(id);
        requireActive(project);
        String contentType = r.header("Content-Type");
        int at = contentType.indexOf("boundary=");
        if (at < 0) {
            throw new Fail(400, "缺少 multipart boundary。");
        }
        String boundary = contentType.substring(at + 9).split(";")[0].trim().replace("\"", "");
        String sourceType = "";
        String fileName = null;
        String mimeType = "application/octet-stream";
        byte[] bytes = null;
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = new byte[r.body.length + 2];
        body[0] = '\r';
        body[1] = '\n';
        System.arraycopy(r.body, 0, body, 2, r.body.length);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 2 > body.length || (body[start] == '-' && body[start + 1] == '-')) {
                break;
            }
            start += 2;
            int next = indexOf(body, delimiter, start);
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headerEnd < 0 || headerEnd > next) {
                break;
            }
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(body, headerEnd + 4, next);
            String name = headerValue(headers, "name");
            if ("sourceType".equals(name)) {
                sourceType = new String(content, StandardCharsets.UTF_8).trim();
            } else if ("file".equals(name)) {
                fileName = headerValue(headers, "filename");
                bytes = content;
                for (String line : headers.split("\r\n")) {
                    if (line.toLowerCase(Locale.ROOT).startsWith("content-type:")) {
                        mimeType = line.substring(13).trim();
                    }
                }
            }
            pos = next;
        }
        if (bytes == null) {
            throw new Fail(400, "缺少文件。");
        }
        fileName = fileName == null || fileName.isEmpty() ? "attachment" : fileName;
        String kind = sourceType;
        if (!"image".equals(kind) && !"video".equals(kind) && !"file".equals(kind)) {
            kind = mimeType.startsWith("image/") ? "image" : mimeType.startsWith("video/") ? "video" : "file";
        }
        String attachmentId = s.nextId("att-");
        String analysisState = "file".equals(kind) ? "ready_manual" : "queued_auto";
        JSONObject attachment = obj("attachmentId", attachmentId, "attachmentKind", kind, "mimeType", mimeType,
                "fileName", fileName, "fileSizeBytes", bytes.length, "analysisState", analysisState);
        s.map(s.state, "attachmentFiles").put(attachmentId, Base64.getEncoder().encodeToString(bytes));
        JSONObject message = addMessage(project, s.displayName(), "[附件] " + fileName, "attachment", false);
        message.put("attachments", new JSONArray().put(attachment));
        JSONObject answer = ok().put("messageId", message.optString("id"))
                .put("attachment", obj("attachmentId", attachmentId, "analysisState", analysisState, "fileName", fileName));
        if ("queued_auto".equals(analysisState)) {
            // Images and videos are analysed on their own: done by the next read.
            completeAnalysis(attachment, bytes);
        }
        return Res.ok(answer);
    }

    private static String headerValue(String headers, String key) {
        int at = headers.indexOf("; " + key + "=\"");
        if (at < 0) {
            return null;
        }
        int start = at + key.length() + 4;
        int end = headers.indexOf('"', start);
        return end < 0 ? null : headers.substring(start, end);
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private JSONObject findAttachment(JSONObject project, String attachmentId) {
        JSONArray projects = project == null ? s.state.optJSONArray("projects") : new JSONArray().put(project);
        for (int p = 0; projects != null && p < projects.length(); p++) {
            JSONArray messages = projects.optJSONObject(p).optJSONArray("messages");
            for (int i = 0; messages != null && i < messages.length(); i++) {
                JSONObject found = find(messages.optJSONObject(i).optJSONArray("attachments"), "attachmentId", attachmentId);
                if (found != null) {
                    return found;
                }
            }
        }
        throw new Fail(404, "附件不存在。");
    }

    private byte[] fileBytes(String attachmentId) {
        JSONObject files = s.state.optJSONObject("attachmentFiles");
        String encoded = files == null ? "" : files.optString(attachmentId, "");
        return Base64.getDecoder().decode(encoded);
    }

    private void completeAnalysis(JSONObject attachment, byte[] bytes) throws JSONException {
        String kind = attachment.optString("attachmentKind", "file");
        String mime = attachment.optString("mimeType", "");
        String label = "image".equals(kind) ? "图片" : "video".equals(kind) ? "视频" : mime.startsWith("text/") ? "文本文件" : "文件";
        String summary = label + " " + attachment.optString("fileName", "") + "（" + mime + "，" + size(bytes.length) + "）";
        if (mime.startsWith("text/") || mime.contains("json")) {
            String[] lines = new String(bytes, StandardCharsets.UTF_8).split("\n");
            String first = lines.length == 0 ? "" : lines[0].trim();
            summary += "，共 " + lines.length + " 行，首行：" + (first.length() > 30 ? first.substring(0, 30) + "…" : first);
        } else {
            summary += "，已读取 " + bytes.length + " 字节";
        }
        attachment.put("analysisState", "completed").put("analysisSummary", summary);
    }

    private static String size(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        if (bytes < 1024 * 1024) {
            return String.format(Locale.US, "%.1f KB", bytes / 1024.0);
        }
        return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0));
    }

    private Res analyze(String id, String attachmentId) throws JSONException {
        JSONObject attachment = findAttachment(s.project(id), attachmentId);
        completeAnalysis(attachment, fileBytes(attachmentId));
        return Res.ok(ok().put("attachment", copy(attachment)));
    }

    private Res download(String attachmentId) {
        JSONObject attachment = findAttachment(null, attachmentId);
        Res res = new Res();
        res.bytes = fileBytes(attachmentId);
        res.type = attachment.optString("mimeType", "application/octet-stream");
        // The JDK server writes header chars as bytes: pass the UTF-8 bytes so the client reads the name back.
        String name = new String(attachment.optString("fileName", "attachment").replace("\"", "%22")
                .getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
        res.headers.put("Content-Disposition", "attachment; filename=\"" + name + "\"");
        return res;
    }

    // ---- forwards and goals ----

    private static String firstOf(JSONObject body, String... keys) {
        for (String key : keys) {
            String value = body.optString(key, "").trim();
            if (!value.isEmpty()) {
                return value;
            }
        }
        return "";
    }

    private Res forward(String sourceId, JSONObject body) throws JSONException {
        JSONObject source = s.project(sourceId);
        String targetId = body.optString("targetProjectId", "").trim();
        if (targetId.isEmpty()) {
            throw new Fail(400, "缺少转发目标。");
        }
        JSONObject target = s.project(targetId);
        requireActive(target);
        List<String> ids = new ArrayList<>();
        for (String key : new String[] {"messageIds", "sourceMessageIds", "source_message_ids"}) {
            for (String value : strings(body.optJSONArray(key))) {
                if (!ids.contains(value)) {
                    ids.add(value);
                }
            }
        }
        String single = firstOf(body, "messageId", "sourceMessageId", "source_message_id", "id");
        if (ids.isEmpty() && !single.isEmpty()) {
            ids.add(single);
        }
        if (ids.isEmpty()) {
            throw new Fail(400, "缺少要转发的消息。");
        }
        List<JSONObject> messages = new ArrayList<>();
        for (String messageId : ids) {
            JSONObject message = find(source.optJSONArray("messages"), "id", messageId);
            if (message == null) {
                throw new Fail(404, "消息不存在：" + messageId);
            }
            messages.add(message);
        }
        String mode = firstOf(body, "forwardMode", "forward_mode", "mode");
        boolean bundle = mode.isEmpty() ? messages.size() > 1 : "bundle".equals(mode);
        String title = source.optString("name", "");
        String projectName = isGroup(source) ? title : source.optString("folderName", "");
        JSONObject forwarded;
        if (bundle) {
            JSONArray items = new JSONArray();
            for (JSONObject message : messages) {
                items.put(obj("messageId", message.optString("id"), "senderLabel", message.optString("senderLabel", ""),
                        "body", previewText(message), "sentAt", message.optString("sentAt", "")));
            }
            forwarded = addMessage(target, s.displayName(), "[聊天记录] " + title + "（" + messages.size() + " 条）", "forward_bundle", false);
            forwarded.put("forwardBundle", obj("sourceThreadTitle", title, "sourceProjectName", projectName,
                    "itemCount", messages.size(), "items", items));
        } else {
            JSONObject message = messages.get(0);
            String text = "attachment".equals(message.optString("kind")) ? previewText(message) : message.optString("body", "");
            forwarded = addMessage(target, s.displayName(), text, "forward_single", false);
            forwarded.put("forwardSource", obj("sourceThreadTitle", title, "sourceProjectName", projectName,
                    "sourceMessageId", message.optString("id")));
        }
        return Res.ok(ok().put("targetProjectId", targetId).put("messageId", forwarded.optString("id")));
    }

    private JSONObject goal(JSONObject project, String goalId) {
        JSONObject goal = find(project.optJSONArray("goals"), "goalId", goalId);
        if (goal == null) {
            throw new Fail(404, "目标不存在。");
        }
        return goal;
    }

    private Res updateGoal(String id, JSONObject body) throws JSONException {
        JSONObject project = s.project(id);
        String text = body.optString("text", "").trim();
        if (text.isEmpty()) {
            throw new Fail(400, "目标内容不能为空。");
        }
        JSONObject goal;
        String action = body.optString("action", "");
        if ("create".equals(action)) {
            goal = obj("goalId", s.nextId("goal-"), "text", text, "done", false);
            s.array(project, "goals").put(goal);
        } else if ("update".equals(action)) {
            goal = goal(project, body.optString("goalId", "")).put("text", text);
        } else {
            throw new Fail(400, "未知的目标操作：" + action);
        }
        return Res.ok(ok().put("goal", goal).put("goals", s.array(project, "goals")));
    }

    // ---- participants and groups ----

    private JSONObject participants(JSONObject project) throws JSONException {
        JSONArray participants = new JSONArray();
        int valid = 0;
        int invalid = 0;
        List<String> ids = isGroup(project) ? strings(project.optJSONArray("memberProjectIds"))
                : java.util.Collections.singletonList(project.optString("id"));
        String sourceId = isGroup(project) ? project.optString("sourceProjectId", "") : project.optString("id");
        for (String memberId : ids) {
            JSONObject member = find(s.state.optJSONArray("projects"), "id", memberId);
            boolean ok = member != null && isActive(member) && !isGroup(member);
            if (ok) {
                valid++;
            } else {
                invalid++;
            }
            participants.put(obj("projectId", memberId,
                    "threadDisplayName", member == null ? "已删除线程" : member.optString("name", ""),
                    "folderName", member == null ? "" : member.optString("folderName", ""),
                    "deviceId", member == null ? "" : member.optString("deviceId", ""),
                    "threadId", member == null ? "" : member.optString("threadId", ""),
                    "isSourceProject", memberId.equals(sourceId),
                    "status", ok ? "active" : "invalid",
                    "statusLabel", ok ? "正常" : member == null ? "线程不存在" : "线程已失效",
                    "canOpenProject", member != null && ok));
        }
        boolean repair = isGroup(project) && (invalid > 0 || valid < 2);
        return ok().put("participants", participants)
                .put("threadMeta", threadMeta(project))
                .put("repairRequired", repair)
                .put("repairReason", !repair ? null : invalid > 0
                        ? "有 " + invalid + " 个成员线程已失效，请重新选择群成员。"
                        : "群聊至少需要 2 个真实线程成员。")
                .put("validParticipantCount", valid)
                .put("invalidParticipantCount", invalid);
    }

    private List<String> memberIds(List<String> ids) {
        for (String id : ids) {
            JSONObject member = find(s.state.optJSONArray("projects"), "id", id);
            if (member == null || !isActive(member) || isGroup(member)) {
                throw new Fail(400, "线程不能加入群聊：" + id);
            }
        }
        if (ids.size() < 2) {
            throw new Fail(400, "群聊至少需要 2 个真实线程成员。");
        }
        return ids;
    }

    private Res replaceParticipants(String id, JSONObject body) throws JSONException {
        JSONObject group = s.project(id);
        if (!isGroup(group)) {
            throw new Fail(400, "只有群聊可以修改成员。");
        }
        List<String> ids = memberIds(strings(body.optJSONArray("memberProjectIds")));
        group.put("memberProjectIds", new JSONArray(ids));
        if (!ids.contains(group.optString("sourceProjectId", ""))) {
            group.remove("sourceProjectId");
        }
        return Res.ok(participants(group));
    }

    private Res createGroup(String sourceId, JSONObject body) throws JSONException {
        List<String> ids = new ArrayList<>();
        if (sourceId != null) {
            ids.add(s.project(sourceId).optString("id"));
        }
        for (String id : strings(body.optJSONArray("memberProjectIds"))) {
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
        memberIds(ids);
        List<String> titles = new ArrayList<>();
        for (String id : ids) {
            titles.add(s.project(id).optString("name", ""));
        }
        String name = String.join("、", titles.subList(0, Math.min(3, titles.size()))) + (titles.size() > 3 ? " 等" : "");
        String id = s.nextId("g-");
        JSONObject group = obj("id", id, "name", name, "conversationType", "group", "threadId", "grp-" + id,
                "memberProjectIds", new JSONArray(ids), "sourceProjectId", sourceId,
                "collaborationMode", "development", "approvalState", "not_required", "unreadCount", 0,
                "activityIconCount", 0, "messages", new JSONArray(), "goals", new JSONArray(),
                "versions", new JSONArray(), "dispatchPlans", new JSONArray());
        addMessage(group, AGENT, "群聊已创建，成员：" + String.join("、", titles) + "。", "text", false);
        s.array(s.state, "projects").put(group);
        return Res.ok(ok().put("project", obj("id", id, "name", name)));
    }
}
