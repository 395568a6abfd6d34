/*
 * Plain bean for one group. GroupDto.buildGroupDto copies eleven of its fields, groupId through
 * scope, for the getGroup action; joined, isOfficial, province, city, isDismiss, groupDomain and
 * isAnonymity are not copied, so sending any of them to JS means changing that method too.
 */
package com.dalnorio.qydoctor.IMPlugin.storage.domain;

/**
 * One group, with fields named as the columns of the groups table.
 */
public class Group {
    /**
     * Not copied to GroupDto and has no accessor.
     */
    private long id;
    // 群组Id
    private String groupId;
    // 群组名称
    private String name;
    // 群组创建者
    private String owner;
    // 群组公告
    private String declare;
    private int type;
    // ECGroup.Permission name
    private String permission;
    // 成员数量
    private int count;
    /**
     * When a row is read through CursorTransformToObject, a stored 1 or "true" in any case gives
     * true, and any other value, such as 0 or "yes", gives false; a NULL column leaves false.
     */
    private boolean joined;
    // 接收群消息
    private boolean isNotice;
    private String createDate;
    private boolean isDiscussion;
    private boolean isOfficial;
    // ECGroup.Scope name
    private String scope;
    private String province;
    private String city;
    // "true"/"false"
    private String isDismiss;
    private String groupDomain;
    // "true"/"false"
    private String isAnonymity;

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getDeclare() {
        return declare;
    }

    public void setDeclare(String declare) {
        this.declare = declare;
    }

    /**
     * Copied to GroupDto unchanged; it is 0 when the column was NULL or nothing set it.
     */
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean getJoined() {
        return joined;
    }

    public void setJoined(boolean joined) {
        this.joined = joined;
    }

    public boolean getIsNotice() {
        return isNotice;
    }

    public void setIsNotice(boolean isNotice) {
        this.isNotice = isNotice;
    }

    public String getCreateDate() {
        return createDate;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public boolean getIsDiscussion() {
        return isDiscussion;
    }

    public void setIsDiscussion(boolean isDiscussion) {
        this.isDiscussion = isDiscussion;
    }

    public boolean getIsOfficial() {
        return isOfficial;
    }

    public void setIsOfficial(boolean isOfficial) {
        this.isOfficial = isOfficial;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    /**
     * city has no setter, unlike the other fields, so code that fills a Group through setters
     * cannot set it.
     */
    public String getCity() {
        return city;
    }

    public String getIsDismiss() {
        return isDismiss;
    }

    public void setIsDismiss(String isDismiss) {
        this.isDismiss = isDismiss;
    }

    public String getGroupDomain() {
        return groupDomain;
    }

    public void setGroupDomain(String groupDomain) {
        this.groupDomain = groupDomain;
    }

    public String getIsAnonymity() {
        return isAnonymity;
    }

    public void setIsAnonymity(String isAnonymity) {
        this.isAnonymity = isAnonymity;
    }
}
