/*
 * Builds JSON strings from SDK messages and stored sessions, and reads a role from message user
 * data. The two message methods differ only in the flag passed to LocalECMessage.fromECMessage,
 * which selects an image's local path or its remote address. getSessionDtoJson copies each Session
 * into a SessionDto and, for group sessions, reads the notice flag from the local group table.
 */
package com.dalnorio.qydoctor.IMPlugin.util;

import android.util.Log;

import com.google.gson.Gson;
import com.dalnorio.qydoctor.IMPlugin.helper.SDKHelper;
import com.dalnorio.qydoctor.IMPlugin.storage.GroupSql;
import com.dalnorio.qydoctor.IMPlugin.storage.domain.Group;
import com.dalnorio.qydoctor.IMPlugin.storage.domain.Session;
import com.dalnorio.qydoctor.IMPlugin.storage.dto.LocalECMessage;
import com.dalnorio.qydoctor.IMPlugin.storage.dto.LocalUserData;
import com.dalnorio.qydoctor.IMPlugin.storage.dto.SessionDto;
import com.dalnorio.qydoctor.IMPlugin.storage.dto.StandardUserDto;
import com.yuntongxun.ecsdk.ECMessage;

import java.util.ArrayList;
import java.util.List;

public class JsonUtils {
    // 将一条消息转后json
    public static String toJSONString(ECMessage message) {
        Gson gson = new Gson();
        LocalECMessage localECMessage = new LocalECMessage();
        // A null message makes fromECMessage return null, and Gson writes that out as the text
        // null.
        return gson.toJson(localECMessage.fromECMessage(message,true));
    }

    // 将一条消息转后json
    public static String msgToJSONString(ECMessage message) {
        Gson gson = new Gson();
        LocalECMessage localECMessage = new LocalECMessage();
        return gson.toJson(localECMessage.fromECMessage(message,false));
    }

    // 判断userData中用户角色
    public static String getRole(String userData){
        Gson gson = new Gson();
        // Role 2 is the fallback: the sender's role is used unless it is 2, and then the
        // receiver's role is used. For example, sender 2 and receiver 1 give 1, and sender 1 gives
        // 1 whatever the receiver is; a missing party, null user data or unparsable user data
        // gives 2.
        String role = "2";
        try {
            LocalUserData localUserData = gson.fromJson(userData, LocalUserData.class);
            StandardUserDto sender = localUserData.getSender();
            StandardUserDto receiver = localUserData.getReceiver();
            if (sender == null || receiver == null) {
                role = "2";
            } else {
                role = sender.getRole();
                if ("2".equals(role)) {
                    role = receiver.getRole();
                }
            }
        }catch (Exception e){
            Log.d("getRole failed:", e.toString());
            role = "2";
        }
        return role;
    }

    //将session的List转化为json
    public static String getSessionDtoJson(List<Session> sessionList){
        Gson gson = new Gson();
        List<SessionDto> sessionDtos = new ArrayList<>();
        for (Session session : sessionList) {
            SessionDto sessionDto = new SessionDto();
            sessionDto.setAtMe(session.getAtMe());
            sessionDto.setBoxType(session.getBoxType());
            sessionDto.setContact(session.getContact());
            sessionDto.setContactId(session.getContactId());
            sessionDto.setDateTime(session.getDateTime());
            sessionDto.setIsNotice(0);
            sessionDto.setRole(session.getRole());
            sessionDto.setSendStatus(session.getSendStatus());
            sessionDto.setSessionId(session.getSessionId());
            sessionDto.setSumCount(session.getSumCount());
            sessionDto.setText(session.getText());
            sessionDto.setType(session.getType());
            sessionDto.setUnreadCount(session.getUnreadCount());
            // 判断群是否屏蔽
            if(session.getSessionId().startsWith("g")){
                Group group = GroupSql.getGroup(SDKHelper.getSqliteDb(),session.getSessionId());
                if(group != null){
                    sessionDto.setIsNotice(group.getIsNotice() ? 1 : 0);
                }
            }
            sessionDtos.add(sessionDto);
        }
        return  gson.toJson(sessionDtos);
    }

}
