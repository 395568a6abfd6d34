/* Stand-in for the IM SDK's ECGroupMember: a member of a group. */
package com.yuntongxun.ecsdk.im;

/**
 * A group member. role is 1 for the owner and 0 for the others; sex 0 is unknown.
 */
public class ECGroupMember {

    private String belong;
    private String email;
    private String remark;
    private String tel;
    private boolean ban;
    private String voipAccount;
    private String displayName;
    private int role;
    private int sex;

    /** The group id. */
    public String getBelong() {
        return belong;
    }

    public void setBelong(String belong) {
        this.belong = belong;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public boolean isBan() {
        return ban;
    }

    public void setBan(boolean ban) {
        this.ban = ban;
    }

    /** The member's user id. */
    public String getVoipAccount() {
        return voipAccount;
    }

    public void setVoipAccount(String voipAccount) {
        this.voipAccount = voipAccount;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }
}
