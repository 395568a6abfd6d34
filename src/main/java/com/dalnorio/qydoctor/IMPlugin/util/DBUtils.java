/*
 * Converts between the SDK's group objects and the app's stored Group and GroupMember records, and
 * checks the status of storage responses. ecGroupToGroup and groupToECGroup map field by field,
 * writing enums as their names and two boolean flags as the strings true or false, which the
 * reverse mapping parses back. ecGroupMemberToGroupMember also queries the local contact table
 * through SDKHelper's database to fill in the member's avatar.
 */
package com.dalnorio.qydoctor.IMPlugin.util;

import android.util.Log;

import com.google.gson.Gson;
import com.dalnorio.qydoctor.IMPlugin.helper.SDKHelper;
import com.dalnorio.qydoctor.IMPlugin.storage.ContactSql;
import com.dalnorio.qydoctor.IMPlugin.storage.Response;
import com.dalnorio.qydoctor.IMPlugin.storage.ResponseStatus;
import com.dalnorio.qydoctor.IMPlugin.storage.domain.Contact;
import com.dalnorio.qydoctor.IMPlugin.storage.domain.Group;
import com.dalnorio.qydoctor.IMPlugin.storage.domain.GroupMember;
import com.yuntongxun.ecsdk.im.ECGroup;
import com.yuntongxun.ecsdk.im.ECGroupMember;

public class DBUtils {

    private static Gson gson;

    /**
     * Scope and permission are stored via name(), so they must round-trip through the valueOf
     * calls in groupToECGroup; a null scope or permission on the SDK group throws here.
     */
    public static Group ecGroupToGroup(ECGroup ecGroup) {
        Group group = new Group();
        group.setGroupId(ecGroup.getGroupId());
        group.setName(ecGroup.getName());
        group.setOwner(ecGroup.getOwner());
        group.setType(ecGroup.getGroupType());
        group.setScope(ecGroup.getScope().name());
        group.setPermission(ecGroup.getPermission().name());
        group.setIsDiscussion(ecGroup.isDiscuss());
        group.setCount(ecGroup.getCount());
        group.setProvince(ecGroup.getProvince());
        group.setCreateDate(ecGroup.getDateCreated());
        group.setGroupDomain(ecGroup.getGroupDomain());
        group.setIsAnonymity(String.valueOf(ecGroup.isAnonymity()));
        group.setIsDismiss(String.valueOf(ecGroup.isDismiss()));
        group.setIsNotice(ecGroup.isNotice());

        return group;
    }

    public static ECGroup groupToECGroup(Group group) {
        ECGroup ecGroup = new ECGroup();
        ecGroup.setCount(group.getCount());
        // Boolean.parseBoolean gives true only for the text true in any letter case; null or any
        // other value becomes false.
        ecGroup.setAnonymity(Boolean.parseBoolean(group.getIsAnonymity()));
        ecGroup.setCity(group.getCity());
        ecGroup.setDateCreated(group.getCreateDate());
        ecGroup.setDeclare(group.getDeclare());
        ecGroup.setGroupId(group.getGroupId());
        ecGroup.setGroupDomain(group.getGroupDomain());
        ecGroup.setGroupType(group.getType());
        ecGroup.setIsDiscuss(group.getIsDiscussion());
        ecGroup.setIsDismiss(Boolean.parseBoolean(group.getIsDismiss()));
        ecGroup.setIsNotice(group.getIsNotice());
        ecGroup.setName(group.getName());
        ecGroup.setOwner(group.getOwner());
        // Enum.valueOf throws IllegalArgumentException for a name that is not a constant and
        // NullPointerException for null, so the stored strings must be the exact names written by
        // ecGroupToGroup.
        ecGroup.setPermission(ECGroup.Permission.valueOf(group.getPermission()));
        ecGroup.setProvince(group.getProvince());
        ecGroup.setScope(ECGroup.Scope.valueOf(group.getScope()));

        return ecGroup;
    }

    public static GroupMember ecGroupMemberToGroupMember(ECGroupMember ecGroupMember) {
        GroupMember groupMember = new GroupMember();
        groupMember.setGroupId(ecGroupMember.getBelong());
        groupMember.setVoipAccount(ecGroupMember.getVoipAccount());
        groupMember.setName(ecGroupMember.getDisplayName());
        groupMember.setGender(String.valueOf(ecGroupMember.getSex()));
        // The avatar comes from the contact with the same VoIP account; when that lookup does not
        // succeed, the member is still returned with its avatar left unset.
        Response<Contact> response = ContactSql.getContactById(SDKHelper.getSqliteDb(), ecGroupMember.getVoipAccount());
        if (isResponseSuccess(response)) {
            Contact contact = response.getData();
            groupMember.setAvatarUrl(contact.getHeadIconUrl());
        } else {
            Log.v("DBUtils", "此人不存在");
        }
        return groupMember;
    }

    /**
     * 判断是否成功
     */
    public static boolean isResponseSuccess(Response response) {
        // Calling SUCCESS.equals keeps a null status false, but the response itself must not be
        // null.
        return ResponseStatus.SUCCESS.equals(response.getStatus());
    }

}
