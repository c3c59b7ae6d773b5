/*
 * Turns loosely shaped JSON summaries of conversations and devices into immutable row objects for
 * list and detail screens, and supplies fixed labels, menu entries and top-bar actions for the
 * root screens. Each JSON entry point replaces a null input with an empty object and reads fields
 * through opt accessors with defaults, so missing keys become empty strings, zeros or false
 * instead of exceptions. The device row is assembled from helpers that all consult
 * resolveDeviceStatusKey, so status wording in the subtitle fallback and the quota line agrees
 * with the row's status key. The detail summary reuses that row and appends extra metadata.
 */
package com.galvitia.boss;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WechatSurfaceMapper {

    /**
     * Tab labels in display order; rootTabLabels returns them in this same order.
     */
    private static final List<String> ROOT_TAB_LABELS = Arrays.asList(
        "会话",
        "设备",
        "我的"
    );

    /**
     * Menu entries for the "me" tab; findMeMenuItem matches on the key and returns the first hit,
     * so keys must stay unique.
     */
    private static final List<MeMenuItem> ROOT_ME_MENU_ITEMS = Arrays.asList(
        new MeMenuItem("security", "账号与安全", "修改登录密码、设备安全与身份校验"),
        new MeMenuItem("settings", "设置", "默认首页、提醒方式与危险操作确认"),
        new MeMenuItem("ops", "运维与修复", "查看运维会话、修复回放与 standby 切换"),
        new MeMenuItem("ai_accounts", "AI 账号", "管理主 GPT、备用 GPT 与 API 容灾"),
        new MeMenuItem("skills", "技能", "按设备查看 Skill 清单"),
        new MeMenuItem("about", "关于", "当前版本、OTA 状态与更新内容")
    );

    private static final List<String> PROJECT_QUICK_ACTIONS = Arrays.asList(
        "项目目标",
        "版本记录"
    );

    /**
     * Section keys in the order the project screen is expected to lay them out.
     */
    private static final List<String> PROJECT_PRIMARY_SECTIONS = Arrays.asList(
        "quick_actions",
        "messages",
        "composer"
    );

    /**
     * Every member is static, so the private constructor blocks instantiation.
     */
    private WechatSurfaceMapper() {}

    /**
     * Missing fields fall back through alternate keys or to defaults. A key that is present with
     * an empty string is returned as is and does not trigger the next fallback.
     */
    public static ConversationRow toConversationRow(JSONObject summary) {
        JSONObject safeSummary = summary == null ? new JSONObject() : summary;
        JSONArray memberArray = safeSummary.optJSONArray("groupMembers");
        List<GroupAvatarMember> members = new ArrayList<>();
        if (memberArray != null) {
            // Entries that are not JSON objects are skipped, so members may hold fewer items than
            // groupMembers.
            for (int i = 0; i < memberArray.length(); i++) {
                JSONObject member = memberArray.optJSONObject(i);
                if (member == null) continue;
                members.add(new GroupAvatarMember(
                    member.optString("threadId", ""),
                    member.optString("avatar", ""),
                    member.optString("title", "")
                ));
            }
        }
        JSONObject avatar = safeSummary.optJSONObject("avatar");
        // An explicit isGroup flag wins; otherwise two or more parsed members mean a group. For
        // example, two members and no flag gives true, while a single member gives false.
        boolean isGroup = safeSummary.optBoolean("isGroup", members.size() > 1);
        // The title is tried as threadTitle, then title, then projectTitle. Group rows get empty
        // avatar strings because they are drawn from the member list instead.
        return new ConversationRow(
            safeSummary.optString("threadTitle", safeSummary.optString("title", safeSummary.optString("projectTitle", ""))),
            safeSummary.optString("folderLabel", ""),
            safeSummary.optString("lastMessagePreview", safeSummary.optString("preview", "")),
            safeSummary.optString("timeLabel", safeSummary.optString("latestReplyLabel", "")),
            safeSummary.optInt("unreadCount", 0),
            safeSummary.optString("topPinnedLabel", ""),
            safeSummary.optInt("activityIconCount", 0),
            isGroup,
            isGroup || avatar == null ? "" : avatar.optString("primary", ""),
            isGroup || avatar == null ? "" : avatar.optString("secondary", ""),
            members.toArray(new GroupAvatarMember[0])
        );
    }

    /**
     * Row title falls back from title to name. The subtitle carries account and projects, and meta
     * carries quota and status.
     */
    public static DeviceRow toDeviceRow(JSONObject device) {
        JSONObject safeDevice = device == null ? new JSONObject() : device;
        return new DeviceRow(
            safeDevice.optString("title", safeDevice.optString("name", "")),
            buildDeviceAccountProjectLine(safeDevice),
            buildDeviceQuotaStatusLine(safeDevice),
            safeDevice.optString("avatar", ""),
            resolveDeviceStatusKey(safeDevice)
        );
    }

    /**
     * Reuses the list row, then appends note, endpoint and project details after the quota line
     * through mergeDeviceMeta.
     */
    public static DeviceDetailSummary toDeviceDetailSummary(JSONObject device) {
        JSONObject safeDevice = device == null ? new JSONObject() : device;
        DeviceRow row = toDeviceRow(safeDevice);
        return new DeviceDetailSummary(
            row.title,
            row.subtitle,
            mergeDeviceMeta(row.meta, buildDetailMeta(safeDevice))
        );
    }

    public static String[] rootTabLabels() {
        // toArray gives a fresh array each call, so callers cannot alter the shared list through
        // it.
        return ROOT_TAB_LABELS.toArray(new String[0]);
    }

    public static String[] rootMeMenuTitles() {
        String[] titles = new String[ROOT_ME_MENU_ITEMS.size()];
        for (int i = 0; i < ROOT_ME_MENU_ITEMS.size(); i++) {
            titles[i] = ROOT_ME_MENU_ITEMS.get(i).title;
        }
        return titles;
    }

    public static MeMenuItem[] rootMeMenuItems() {
        return ROOT_ME_MENU_ITEMS.toArray(new MeMenuItem[0]);
    }

    /**
     * Returns null when no item matches, including for a null key.
     */
    public static MeMenuItem findMeMenuItem(String key) {
        for (MeMenuItem item : ROOT_ME_MENU_ITEMS) {
            if (item.key.equals(key)) {
                return item;
            }
        }
        return null;
    }

    public static String[] projectQuickActions() {
        return PROJECT_QUICK_ACTIONS.toArray(new String[0]);
    }

    /**
     * Group conversations open the group info screen; all others open the single conversation info
     * screen.
     */
    public static Class<? extends BossScreenActivity> resolveConversationInfoTargetClass(boolean isGroup) {
        return isGroup ? GroupInfoActivity.class : ConversationInfoActivity.class;
    }

    public static String[] projectPrimarySections() {
        return PROJECT_PRIMARY_SECTIONS.toArray(new String[0]);
    }

    public static String conversationInfoActionLabel() {
        return "信息";
    }

    public static String loginTitle() {
        return "会话";
    }

    public static String loginHintText() {
        return "轻量会话首页已恢复，直接进入最近线程。";
    }

    public static String loginButtonLabel() {
        return "进入会话";
    }

    public static String conversationsHintPillText() {
        return "项目自动对应设备 GUI 项目文件夹";
    }

    public static String conversationsHeaderSubtitle() {
        return "";
    }

    public static String conversationActivityIconMode() {
        return "animated_dots";
    }

    public static String conversationActivityAnimationCleanup() {
        return "cancel_on_detach";
    }

    /**
     * "devices" gets a primary-styled add button and "conversations" a compact "+" for group chat
     * creation. Any other key, including null, falls through to refresh, whose label changes while
     * refreshing is true.
     */
    public static RootTopAction rootTopAction(String tabKey, boolean refreshing) {
        if ("devices".equals(tabKey)) {
            return new RootTopAction("+添加", true, false, "add_device");
        }
        if ("conversations".equals(tabKey)) {
            return new RootTopAction("+", false, true, "create_group_chat");
        }
        return new RootTopAction(refreshing ? "同步中" : "刷新", false, false, "refresh");
    }

    /**
     * Reached only from buildDeviceAccountProjectLine when account is empty, so in practice it
     * returns just the localized status label.
     */
    private static String buildSubtitle(JSONObject device) {
        String statusLabel = localizeDeviceStatus(resolveDeviceStatusKey(device));
        String account = device.optString("account", "");
        if (account.isEmpty()) {
            return statusLabel;
        }
        return statusLabel + " · " + account;
    }

    /**
     * Example: account "a" with projects ["p1","p2"] gives "账号: a · 项目: p1 / p2". With neither
     * present, the line falls back to the status label.
     */
    private static String buildDeviceAccountProjectLine(JSONObject device) {
        StringBuilder builder = new StringBuilder();
        String account = device.optString("account", "");
        if (!account.isEmpty()) {
            builder.append("账号: ").append(account);
        }
        String projectNames = joinProjects(device.optJSONArray("projects"));
        if (!projectNames.isEmpty()) {
            if (builder.length() > 0) {
                builder.append(" · ");
            }
            builder.append("项目: ").append(projectNames);
        }
        if (builder.length() == 0) {
            return buildSubtitle(device);
        }
        return builder.toString();
    }

    /**
     * A quota of -1 marks the field as missing, and any negative value is treated the same way.
     * Example: quota5h 40, no quota7d, status offline gives "额度: 5h 40% · 当前离线". Online devices
     * get no suffix.
     */
    private static String buildDeviceQuotaStatusLine(JSONObject device) {
        StringBuilder builder = new StringBuilder("额度: ");
        boolean hasQuota = false;
        int quota5h = device.optInt("quota5h", -1);
        int quota7d = device.optInt("quota7d", -1);
        if (quota5h >= 0) {
            builder.append("5h ").append(quota5h).append("%");
            hasQuota = true;
        }
        if (quota7d >= 0) {
            if (hasQuota) {
                builder.append(" · ");
            }
            builder.append("7d ").append(quota7d).append("%");
            hasQuota = true;
        }
        if (!hasQuota) {
            builder.append("暂无");
        }
        String statusKey = resolveDeviceStatusKey(device);
        if ("abnormal".equals(statusKey)) {
            builder.append(" · 状态异常");
        } else if ("offline".equals(statusKey)) {
            builder.append(" · 当前离线");
        }
        return builder.toString();
    }

    /**
     * Either side may be null or empty. Only when both have text are they joined with " · ".
     */
    private static String mergeDeviceMeta(String primaryMeta, String extraMeta) {
        if (primaryMeta == null || primaryMeta.isEmpty()) {
            return extraMeta;
        }
        if (extraMeta == null || extraMeta.isEmpty()) {
            return primaryMeta;
        }
        return primaryMeta + " · " + extraMeta;
    }

    /**
     * Joins non-empty entries with " / ". Missing or blank entries are skipped, so the result can
     * be empty even for a non-empty array.
     */
    private static String joinProjects(JSONArray projects) {
        if (projects == null || projects.length() == 0) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < projects.length(); i++) {
            String project = projects.optString(i);
            if (project == null || project.isEmpty()) continue;
            if (builder.length() > 0) {
                builder.append(" / ");
            }
            builder.append(project);
        }
        return builder.toString();
    }

    /**
     * Precedence matters: the online flag or an "online" status beats everything. Only an exact
     * "abnormal" status without the online flag yields abnormal, and every other value, including
     * unknown ones, becomes offline.
     */
    private static String resolveDeviceStatusKey(JSONObject device) {
        String rawStatus = device.optString("status", "");
        boolean onlineFlag = device.optBoolean("online", false);
        if (onlineFlag || "online".equals(rawStatus)) {
            return "online";
        }
        if ("abnormal".equals(rawStatus)) {
            return "abnormal";
        }
        return "offline";
    }

    /**
     * Maps the three status keys to labels; anything not online or abnormal is shown as offline.
     */
    private static String localizeDeviceStatus(String statusKey) {
        if ("online".equals(statusKey)) {
            return "在线";
        }
        if ("abnormal".equals(statusKey)) {
            return "异常";
        }
        return "离线";
    }

    /**
     * Projects are joined with ", " here, unlike the " / " used in the row subtitle. Returns null
     * rather than an empty string when no segment was added; mergeDeviceMeta accepts that.
     */
    private static String buildDetailMeta(JSONObject device) {
        StringBuilder builder = new StringBuilder();
        appendSegment(builder, device.optString("note", ""));
        appendSegment(builder, device.optString("endpoint", ""));
        JSONArray projects = device.optJSONArray("projects");
        if (projects != null && projects.length() > 0) {
            StringBuilder projectBuilder = new StringBuilder();
            for (int i = 0; i < projects.length(); i++) {
                String project = projects.optString(i);
                if (project.isEmpty()) continue;
                if (projectBuilder.length() > 0) {
                    projectBuilder.append(", ");
                }
                projectBuilder.append(project);
            }
            if (projectBuilder.length() > 0) {
                appendSegment(builder, "项目 " + projectBuilder);
            }
        }
        if (builder.length() == 0) {
            return null;
        }
        return builder.toString();
    }

    /**
     * Empty segments add nothing, so separators never appear doubled or at the ends.
     */
    private static void appendSegment(StringBuilder builder, String segment) {
        if (segment == null || segment.isEmpty()) return;
        if (builder.length() > 0) {
            builder.append(" · ");
        }
        builder.append(segment);
    }

    /**
     * Describes the root screen's top-right button. actionKey identifies what a tap should
     * trigger, and the two booleans pick the visual style.
     */
    public static final class RootTopAction {
        public final String label;
        public final boolean primaryStyle;
        public final boolean compactStyle;
        public final String actionKey;

        RootTopAction(String label, boolean primaryStyle, boolean compactStyle, String actionKey) {
            this.label = label;
            this.primaryStyle = primaryStyle;
            this.compactStyle = compactStyle;
            this.actionKey = actionKey;
        }
    }

    /**
     * Fixed cap on how many activity icons a conversation row may show.
     */
    public static int maxConversationActivityIcons() {
        return 4;
    }

    /**
     * Keeps the cached value when the fetch failed, even if fetchedValue is non-null. Example:
     * cached 3, fetched 0, not succeeded gives 3.
     */
    public static <T> T resolveRefreshValue(T cachedValue, T fetchedValue, boolean fetchSucceeded) {
        return fetchSucceeded ? fetchedValue : cachedValue;
    }

    /**
     * Immutable menu entry: key for lookup, title for display and description as secondary text.
     */
    public static final class MeMenuItem {
        public final String key;
        public final String title;
        public final String description;

        public MeMenuItem(String key, String title, String description) {
            this.key = key;
            this.title = title;
            this.description = description;
        }
    }

    /**
     * Immutable device list row. statusKey is one of online, abnormal or offline as produced by
     * resolveDeviceStatusKey.
     */
    public static final class DeviceRow {
        public final String title;
        public final String subtitle;
        public final String meta;
        public final String avatarLabel;
        public final String statusKey;

        public DeviceRow(String title, String subtitle, String meta, String avatarLabel, String statusKey) {
            this.title = title;
            this.subtitle = subtitle;
            this.meta = meta;
            this.avatarLabel = avatarLabel;
            this.statusKey = statusKey;
        }
    }

    /**
     * meta may be null when the device has neither quota text nor detail segments.
     */
    public static final class DeviceDetailSummary {
        public final String title;
        public final String subtitle;
        public final String meta;

        public DeviceDetailSummary(String title, String subtitle, String meta) {
            this.title = title;
            this.subtitle = subtitle;
            this.meta = meta;
        }
    }

    /**
     * One member tile in a group avatar. Missing fields are stored as empty strings by
     * toConversationRow.
     */
    public static final class GroupAvatarMember {
        public final String threadId;
        public final String avatarLabel;
        public final String title;

        public GroupAvatarMember(String threadId, String avatarLabel, String title) {
            this.threadId = threadId;
            this.avatarLabel = avatarLabel;
            this.title = title;
        }
    }

    /**
     * Immutable conversation list row. For group rows both avatar strings are empty and
     * groupAvatarMembers supplies the tiles.
     */
    public static final class ConversationRow {
        public final String threadTitle;
        public final String folderLabel;
        public final String lastMessagePreview;
        public final String timeLabel;
        public final int unreadCount;
        public final String topPinnedLabel;
        public final int activityIconCount;
        public final boolean isGroup;
        public final String avatarPrimary;
        public final String avatarSecondary;
        public final GroupAvatarMember[] groupAvatarMembers;

        public ConversationRow(
            String threadTitle,
            String folderLabel,
            String lastMessagePreview,
            String timeLabel,
            int unreadCount,
            String topPinnedLabel,
            int activityIconCount,
            boolean isGroup,
            String avatarPrimary,
            String avatarSecondary,
            GroupAvatarMember[] groupAvatarMembers
        ) {
            this.threadTitle = threadTitle;
            this.folderLabel = folderLabel;
            this.lastMessagePreview = lastMessagePreview;
            this.timeLabel = timeLabel;
            this.unreadCount = unreadCount;
            this.topPinnedLabel = topPinnedLabel;
            this.activityIconCount = activityIconCount;
            this.isGroup = isGroup;
            this.avatarPrimary = avatarPrimary;
            this.avatarSecondary = avatarSecondary;
            // A null member array is replaced with an empty one, so readers never need a null
            // check.
            this.groupAvatarMembers = groupAvatarMembers == null ? new GroupAvatarMember[0] : groupAvatarMembers;
        }
    }
}
