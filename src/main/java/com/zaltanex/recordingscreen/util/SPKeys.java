package com.zaltanex.recordingscreen.util;

/**
 * SharedPreferences的KEY
 */

public class SPKeys {
    /**
     * Each value is the key under which the preference is stored. Changing the string, or its
     * letter case as in the USER_INFO_ keys, leaves values saved under the old key unread.
     */
    public static final String CONF_CAVD = "CONF_CAVD";//当用户未开通VIP权限时，是否观看广告后继续进行转换操作，1.启用，0禁用
    public static final String FIRST_OPEN = "FIRST_OPEN";//第一次打开应用
    public static final String HTTP_SID = "HTTP_SID";//是 请求接口参数
    public static final String KEFU_QQ = "KEFU_QQ";//QQ
    public static final String TIME_OUT = "TIME_OUT";//倒计时结束时间戳
    public static final String CONF_ALIPAY = "CONF_ALIPAY";//是否显示支付宝支付
    public static final String HTTP_SCID = "HTTP_SCID";//是 请求接口参数
    public static final String HTTP_SPID = "HTTP_SPID";//是 请求接口参数
    public static final String USER_INFO_expireTime = "USER_INFO_expireTime";//会员到期时间（时间戳格式）
    public static final String USER_INFO_memberStatus = "USER_INFO_memberStatus";//会员状态：0：未购买，1：有效，2：过期
    public static final String USER_INFO_openId = "USER_INFO_openId";//用户 id
    public static final String USER_INFO_phone = "USER_INFO_phone";//用户手机号
    public static final String USER_INFO_sex = "USER_INFO_sex";//用户性别    0 未知 1男  2女
    public static final String USER_INFO_status = "USER_INFO_status";//用户状态    1, ,2 禁止登陆
    public static final String USER_INFO_wxHeadPortrait = "USER_INFO_wxHeadPortrait";//头像
    public static final String USER_INFO_wxNickname = "USER_INFO_wxNickname";//用户微信昵称
    public static final String USER_INFO_wxOpenId = "USER_INFO_wxOpenId";//用户微信 id
    public static final String TIME_HD = "TIME_HD";//倒计时

    public static final String SETTING_Time = "SETTING_Time";//设置用户用限时操作应用时的时间 ms
    public static final String VIDEO_RECORD_TYPE = "VIDEO_RECORD_TYPE";//录屏功能 //0为正常清晰度 1为高清晰度  2为自定义样式
    public static final String VIDEO_BIT_RATE = "VIDEO_BIT_RATE";//录制文件的比特位数
    public static final String VIDEO_WIDTH = "VIDEO_WIDTH";//宽
    public static final String VIDEO_HEIGHT = "VIDEO_HEIGHT";//高
    public static final String VIDEO_FRAME_RATE = "VIDEO_FRAME_RATE";//帧数
    /**
     * The DIY_ keys hold the custom-style values, next to the VIDEO_ keys. They are kept as
     * separate entries, so one set does not overwrite the other.
     */
    public static final String DIY_VIDEO_WIDTH = "DIY_VIDEO_WIDTH";//自定义宽
    public static final String DIY_VIDEO_HEIGHT = "DIY_VIDEO_HEIGHT";//自定义高
    public static final String DIY_VIDEO_FRAME_RATE = "DIY_VIDEO_FRAME_RATE";//自定义帧数
    public static final String DIY_VIDEO_BIT_RATE = "DIY_VIDEO_BIT_RATE";//自定义码率

}
