/*
 * Gson model of a user-account reply whose single data object carries id, openId, memberStatus,
 * expireTime, sex, appType, spId and scId, plus the wx-prefixed profile fields.
 */
package com.zaltanex.recordingscreen.bean;

public class RegLogCancelBean {

    public String code;
    public String message;
    public boolean success;
    public Data data;


    public class Data {
        public int pageSize;
        public int pageNum;
        public String id;
        public String openId;
        public int memberStatus;
        public String wxOpenId;
        public String wxHeadPortrait;
        public String wxNickname;
        public int sex;
        public int appType;
        public String expireTime;
        public String spId;
        public String scId;

    }


}
