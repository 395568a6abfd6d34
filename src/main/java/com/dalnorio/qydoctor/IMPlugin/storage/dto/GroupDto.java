package com.dalnorio.qydoctor.IMPlugin.storage.dto;

import com.dalnorio.qydoctor.IMPlugin.storage.domain.Group;

/**
 * A group as sent to JS by the getGroup action: the fields GroupSql.getGroup reads.
 */
public class GroupDto {
    private String groupId;
    private String name;
    private String owner;
    private String declare;
    private int type;
    private String permission;
    private int count;
    private boolean isNotice;
    private String createDate;
    private boolean isDiscussion;
    private String scope;

    /**
     * Copies the group's fields. A null group (unknown id) gives null, which Gson writes as "null".
     */
    public static GroupDto buildGroupDto(Group group) {
        if (group == null) {
            return null;
        }
        GroupDto dto = new GroupDto();
        dto.groupId = group.getGroupId();
        dto.name = group.getName();
        dto.owner = group.getOwner();
        dto.declare = group.getDeclare();
        dto.type = group.getType();
        dto.permission = group.getPermission();
        dto.count = group.getCount();
        dto.isNotice = group.getIsNotice();
        dto.createDate = group.getCreateDate();
        dto.isDiscussion = group.getIsDiscussion();
        dto.scope = group.getScope();
        return dto;
    }
}
