/* Stand-in for the IM SDK's ECGroupOption: a member's notice rule for a group. */
package com.yuntongxun.ecsdk.im;

/**
 * The connected member's notice rule for a group, set with ECGroupManager.setGroupMessageOption.
 */
public class ECGroupOption {

    /** NORMAL notifies of the group's messages; SILENCE does not. */
    public enum Rule {
        NORMAL, SILENCE
    }

    private final String groupId;
    private Rule rule = Rule.NORMAL;

    public ECGroupOption(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupId() {
        return groupId;
    }

    public Rule getRule() {
        return rule;
    }

    public void setRule(Rule rule) {
        this.rule = rule;
    }
}
