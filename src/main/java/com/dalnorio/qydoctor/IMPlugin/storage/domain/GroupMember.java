package com.dalnorio.qydoctor.IMPlugin.storage.domain;

/**
 * One member of a group, with fields named as the columns of the group_members table.
 */
public class GroupMember {
    private long id;
    // 群组Id
    private String groupId;
    // 性别, as text such as "1"
    private String gender;
    // 成员名称
    private String name;
    // 头像
    private String avatarUrl;
    // 成员号码
    private String voipAccount;
    private String tel;
    private String mail;
    private String remark;
    private boolean isBan;
    private int role;

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public void setVoipAccount(String voipAccount) {
        this.voipAccount = voipAccount;
    }
}
