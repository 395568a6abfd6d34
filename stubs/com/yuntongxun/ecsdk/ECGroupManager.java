/* Stand-in for the IM SDK's ECGroupManager: groups, their members and notices. */
package com.yuntongxun.ecsdk;

import com.yuntongxun.ecsdk.im.ECGroup;
import com.yuntongxun.ecsdk.im.ECGroupMember;
import com.yuntongxun.ecsdk.im.ECGroupOption;
import com.yuntongxun.ecsdk.im.group.ECGroupNoticeMessage;
import com.yuntongxun.ecsdk.im.group.ECInviterMsg;
import com.yuntongxun.ecsdk.im.group.ECJoinGroupMsg;
import com.yuntongxun.ecsdk.im.group.ECQuitGroupMsg;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the service's groups, with their members and each member's notice rule. Requests are
 * made as the connected user and answered on the service's worker: 200, or 400 bad request,
 * 401 not logged in, 403 not a member (not the owner, for modifyGroup), 404 unknown group.
 * Changes are told to the other members with group notices.
 */
public class ECGroupManager {

    /** How invited users join; both add them at once here. */
    public enum InvitationMode {
        NEED_CONFIRM, FORCE_PULL
    }

    /** Which of the user's groups queryOwnGroups answers. */
    public enum Target {
        ALL, GROUP, DISCUSSION
    }

    public interface OnCreateGroupListener {
        void onCreateGroupComplete(ECError error, ECGroup group);
    }

    public interface OnQuitGroupListener {
        void onQuitGroupComplete(ECError error, String groupId);
    }

    public interface OnInviteJoinGroupListener {
        void onInviteJoinGroupComplete(ECError error, String groupId, String[] members);
    }

    public interface OnModifyGroupListener {
        void onModifyGroupComplete(ECError error, ECGroup group);
    }

    public interface OnQueryGroupMembersListener {
        void onQueryGroupMembersComplete(ECError error, List<ECGroupMember> members);
    }

    public interface OnQueryOwnGroupsListener {
        void onQueryOwnGroupsComplete(ECError error, List<ECGroup> groups);
    }

    public interface OnSetGroupMessageOptionListener {
        void onSetGroupMessageOptionComplete(ECError error, String groupId);
    }

    /** A group: its settings, and its members (in joining order) with their notice rules. */
    private static final class GroupRecord {
        final ECGroup info;
        final Map<String, ECGroupOption.Rule> members = new LinkedHashMap<>();

        GroupRecord(ECGroup info) {
            this.info = info;
        }
    }

    /** The groups by id, in creation order; guarded by this. */
    private final Map<String, GroupRecord> groups = new LinkedHashMap<>();
    private long lastGroupNumber = 10000;

    ECGroupManager() {
    }

    /** Creates a group ("gg..." id) owned by the connected user, its first member. */
    public void createGroup(final ECGroup group, final OnCreateGroupListener listener) {
        ECService.post(() -> {
            String me = ECService.connectedUser();
            ECError error = ECService.ok();
            ECGroup answer = group;
            if (me == null) {
                error = ECService.error(ECService.NOT_LOGGED_IN, "not logged in");
            } else if (group == null) {
                error = ECService.error(ECService.BAD_REQUEST, "no group");
            } else {
                ECGroup info = copy(group);
                info.setOwner(me);
                info.setIsDismiss(false);
                info.setDateCreated(String.valueOf(ECService.nextServerTime()));
                GroupRecord record = new GroupRecord(info);
                record.members.put(me, ECGroupOption.Rule.NORMAL);
                synchronized (this) {
                    info.setGroupId("gg" + (++lastGroupNumber));
                    groups.put(info.getGroupId(), record);
                    answer = view(record, me);
                }
            }
            if (listener != null) {
                listener.onCreateGroupComplete(error, answer);
            }
        });
    }

    /**
     * Adds the members to the group at once (whatever the mode), answers (200, groupId, members),
     * sends each added member an INVITE notice and tells the members already there (JOIN).
     */
    public void inviteJoinGroup(final String groupId, final String reason, final String[] members,
                                final InvitationMode mode, final OnInviteJoinGroupListener listener) {
        ECService.post(() -> {
            String me = ECService.connectedUser();
            ECError error;
            String groupName = null;
            List<String> earlier = new ArrayList<>();
            List<String> added = new ArrayList<>();
            synchronized (this) {
                GroupRecord record = groups.get(groupId);
                error = checkMember(me, record);
                if (error.errorCode == ECService.OK && (members == null || members.length == 0)) {
                    error = ECService.error(ECService.BAD_REQUEST, "no members to invite");
                }
                if (error.errorCode == ECService.OK) {
                    groupName = record.info.getName();
                    for (String member : record.members.keySet()) {
                        if (!member.equals(me)) {
                            earlier.add(member);
                        }
                    }
                    for (String member : members) {
                        if (!ECService.isEmpty(member) && !record.members.containsKey(member)) {
                            record.members.put(member, ECGroupOption.Rule.NORMAL);
                            added.add(member);
                        }
                    }
                }
            }
            if (listener != null) {
                final ECError answer = error;
                ECService.safely(() -> listener.onInviteJoinGroupComplete(answer, groupId, members));
            }
            for (String member : added) {
                ECInviterMsg invite = new ECInviterMsg();
                describe(invite, groupId, groupName);
                invite.setAdmin(me);
                invite.setMember(member);
                invite.setNickName(ECService.nickNameOf(member));
                ECService.deliverNotice(member, invite);
                for (String other : earlier) {
                    ECJoinGroupMsg join = new ECJoinGroupMsg();
                    describe(join, groupId, groupName);
                    join.setMember(member);
                    join.setNickName(ECService.nickNameOf(member));
                    ECService.deliverNotice(other, join);
                }
            }
        });
    }

    /** Removes the connected user from the group and tells the remaining members (QUIT). */
    public void quitGroup(final String groupId, final OnQuitGroupListener listener) {
        ECService.post(() -> {
            String me = ECService.connectedUser();
            ECError error;
            String groupName = null;
            List<String> remaining = new ArrayList<>();
            synchronized (this) {
                GroupRecord record = groups.get(groupId);
                error = checkMember(me, record);
                if (error.errorCode == ECService.OK) {
                    record.members.remove(me);
                    groupName = record.info.getName();
                    remaining.addAll(record.members.keySet());
                }
            }
            if (listener != null) {
                final ECError answer = error;
                ECService.safely(() -> listener.onQuitGroupComplete(answer, groupId));
            }
            for (String member : remaining) {
                ECQuitGroupMsg quit = new ECQuitGroupMsg();
                describe(quit, groupId, groupName);
                quit.setMember(me);
                quit.setNickName(ECService.nickNameOf(me));
                ECService.deliverNotice(member, quit);
            }
        });
    }

    /**
     * Changes the group's name and declare (those given) when the connected user is the owner,
     * answers the updated group and tells the other members (MODIFY_GROUP).
     */
    public void modifyGroup(final ECGroup group, final OnModifyGroupListener listener) {
        ECService.post(() -> {
            String me = ECService.connectedUser();
            ECError error;
            ECGroup answer = group;
            String groupId = group == null ? null : group.getGroupId();
            String groupName = null;
            List<String> others = new ArrayList<>();
            synchronized (this) {
                GroupRecord record = groupId == null ? null : groups.get(groupId);
                error = group == null
                        ? ECService.error(ECService.BAD_REQUEST, "no group")
                        : checkMember(me, record);
                if (error.errorCode == ECService.OK && !me.equals(record.info.getOwner())) {
                    error = ECService.error(ECService.FORBIDDEN, "only the owner can modify the group");
                }
                if (error.errorCode == ECService.OK) {
                    if (group.getName() != null) {
                        record.info.setName(group.getName());
                    }
                    if (group.getDeclare() != null) {
                        record.info.setDeclare(group.getDeclare());
                    }
                    groupName = record.info.getName();
                    answer = view(record, me);
                    for (String member : record.members.keySet()) {
                        if (!member.equals(me)) {
                            others.add(member);
                        }
                    }
                }
            }
            if (listener != null) {
                final ECError result = error;
                final ECGroup updated = answer;
                ECService.safely(() -> listener.onModifyGroupComplete(result, updated));
            }
            for (String member : others) {
                ECGroupNoticeMessage modified =
                        new ECGroupNoticeMessage(ECGroupNoticeMessage.ECGroupMessageType.MODIFY_GROUP);
                describe(modified, groupId, groupName);
                ECService.deliverNotice(member, modified);
            }
        });
    }

    /** Answers the group's members (null on error). */
    public void queryGroupMembers(final String groupId, final OnQueryGroupMembersListener listener) {
        ECService.post(() -> {
            String me = ECService.connectedUser();
            ECError error;
            List<ECGroupMember> list = null;
            synchronized (this) {
                GroupRecord record = groups.get(groupId);
                error = checkMember(me, record);
                if (error.errorCode == ECService.OK) {
                    list = new ArrayList<>();
                    for (String id : record.members.keySet()) {
                        ECGroupMember member = new ECGroupMember();
                        member.setBelong(groupId);
                        member.setVoipAccount(id);
                        member.setDisplayName(ECService.nickNameOf(id));
                        member.setRole(id.equals(record.info.getOwner()) ? 1 : 0);
                        list.add(member);
                    }
                }
            }
            if (listener != null) {
                listener.onQueryGroupMembersComplete(error, list);
            }
        });
    }

    /** Answers the connected user's groups, each with isNotice from the user's rule (null on error). */
    public void queryOwnGroups(final Target target, final OnQueryOwnGroupsListener listener) {
        ECService.post(() -> {
            String me = ECService.connectedUser();
            ECError error = ECService.ok();
            List<ECGroup> list = null;
            if (me == null) {
                error = ECService.error(ECService.NOT_LOGGED_IN, "not logged in");
            } else {
                list = new ArrayList<>();
                synchronized (this) {
                    for (GroupRecord record : groups.values()) {
                        boolean discuss = record.info.isDiscuss();
                        boolean wanted = target == Target.GROUP ? !discuss : target != Target.DISCUSSION || discuss;
                        if (wanted && record.members.containsKey(me)) {
                            list.add(view(record, me));
                        }
                    }
                }
            }
            if (listener != null) {
                listener.onQueryOwnGroupsComplete(error, list);
            }
        });
    }

    /** Keeps the connected member's notice rule for the group. */
    public void setGroupMessageOption(final ECGroupOption option, final OnSetGroupMessageOptionListener listener) {
        ECService.post(() -> {
            String me = ECService.connectedUser();
            String groupId = option == null ? null : option.getGroupId();
            ECError error;
            synchronized (this) {
                GroupRecord record = groupId == null ? null : groups.get(groupId);
                error = option == null
                        ? ECService.error(ECService.BAD_REQUEST, "no option")
                        : checkMember(me, record);
                if (error.errorCode == ECService.OK) {
                    record.members.put(me, option.getRule() == null ? ECGroupOption.Rule.NORMAL : option.getRule());
                }
            }
            if (listener != null) {
                listener.onSetGroupMessageOptionComplete(error, groupId);
            }
        });
    }

    /** The ids of the group's members (a new list), or null for an unknown group. */
    synchronized List<String> memberIds(String groupId) {
        GroupRecord record = groups.get(groupId);
        return record == null ? null : new ArrayList<>(record.members.keySet());
    }

    /** 200 when the user is connected and a member of the group. */
    private static ECError checkMember(String me, GroupRecord record) {
        if (me == null) {
            return ECService.error(ECService.NOT_LOGGED_IN, "not logged in");
        }
        if (record == null) {
            return ECService.error(ECService.NOT_FOUND, "no such group");
        }
        if (!record.members.containsKey(me)) {
            return ECService.error(ECService.FORBIDDEN, "not a member of the group");
        }
        return ECService.ok();
    }

    /** A copy of the group as the viewer sees it: member count and the viewer's notice rule. */
    private static ECGroup view(GroupRecord record, String viewer) {
        ECGroup group = copy(record.info);
        group.setCount(record.members.size());
        group.setIsNotice(record.members.get(viewer) != ECGroupOption.Rule.SILENCE);
        return group;
    }

    private static ECGroup copy(ECGroup source) {
        ECGroup group = new ECGroup();
        group.setGroupId(source.getGroupId());
        group.setName(source.getName());
        group.setOwner(source.getOwner());
        group.setDeclare(source.getDeclare());
        group.setGroupType(source.getGroupType());
        group.setScope(source.getScope());
        group.setPermission(source.getPermission());
        group.setIsDiscuss(source.isDiscuss());
        group.setCount(source.getCount());
        group.setProvince(source.getProvince());
        group.setCity(source.getCity());
        group.setDateCreated(source.getDateCreated());
        group.setGroupDomain(source.getGroupDomain());
        group.setAnonymity(source.isAnonymity());
        group.setIsDismiss(source.isDismiss());
        group.setIsNotice(source.isNotice());
        return group;
    }

    /** Fills a notice's group and server time. */
    private static void describe(ECGroupNoticeMessage notice, String groupId, String groupName) {
        notice.setGroupId(groupId);
        notice.setGroupName(groupName);
        notice.setDateCreated(ECService.nextServerTime());
    }
}
