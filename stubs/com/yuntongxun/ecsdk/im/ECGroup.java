/* Stand-in for the IM SDK's ECGroup: a group (or discussion) and its settings. */
package com.yuntongxun.ecsdk.im;

/**
 * A group. Ids start with "gg". isNotice is the asking member's rule (NORMAL = notify).
 */
public class ECGroup {

    /** How long a group lives. */
    public enum Scope {
        TEMP, NORMAL
    }

    /** How users join a group. */
    public enum Permission {
        AUTO_JOIN, NEED_AUTH
    }

    private String groupId;
    private String name;
    private String owner;
    private String declare;
    private int groupType;
    private Scope scope = Scope.TEMP;
    private Permission permission = Permission.AUTO_JOIN;
    private boolean isDiscuss;
    private int count;
    private String province;
    private String city;
    private String dateCreated;
    private String groupDomain;
    private boolean anonymity;
    private boolean isDismiss;
    private boolean isNotice = true;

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

    public int getGroupType() {
        return groupType;
    }

    public void setGroupType(int groupType) {
        this.groupType = groupType;
    }

    public Scope getScope() {
        return scope;
    }

    public void setScope(Scope scope) {
        this.scope = scope;
    }

    public Permission getPermission() {
        return permission;
    }

    public void setPermission(Permission permission) {
        this.permission = permission;
    }

    public boolean isDiscuss() {
        return isDiscuss;
    }

    public void setIsDiscuss(boolean isDiscuss) {
        this.isDiscuss = isDiscuss;
    }

    /** The number of members. */
    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    /** The creation time: server time in ms, as text. */
    public String getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(String dateCreated) {
        this.dateCreated = dateCreated;
    }

    public String getGroupDomain() {
        return groupDomain;
    }

    public void setGroupDomain(String groupDomain) {
        this.groupDomain = groupDomain;
    }

    public boolean isAnonymity() {
        return anonymity;
    }

    public void setAnonymity(boolean anonymity) {
        this.anonymity = anonymity;
    }

    public boolean isDismiss() {
        return isDismiss;
    }

    public void setIsDismiss(boolean isDismiss) {
        this.isDismiss = isDismiss;
    }

    public boolean isNotice() {
        return isNotice;
    }

    public void setIsNotice(boolean isNotice) {
        this.isNotice = isNotice;
    }
}
