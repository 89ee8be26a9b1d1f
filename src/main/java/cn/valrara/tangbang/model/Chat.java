/*
 * Carries one chat message for display and sending. Its type holds one of the string constants,
 * and messageState tracks delivery with the byte constants.
 */
package cn.valrara.tangbang.model;

public class Chat {
	/** 消息发送类型 **/
    public static final String MESSAGE_TYPE_TEXT = "text";
    /**
     * These are values for type; the voice kind is spelled audio.
     */
    public static final String MESSAGE_TYPE_VOICE = "audio";
    public static final String MESSAGE_TYPE_IMAGE = "image";
    public static final String MESSAGE_TYPE_WEB = "web";
    public static final String MESSAGE_TYPE_NOTIFY = "notify";
    public static final String MESSAGE_TYPE_SYSTEM = "system";
    public static final String MESSAGE_TYPE_ARTICLE = "article";

    /** 消息文本 **/
    public String content;
    /** 消息发送状态 **/
    public static final byte MESSAGE_STATE_SUCCESS = 1;
    public static final byte MESSAGE_STATE_FAIL = 2;
    /**
     * Marks sending in progress. A new instance has messageState 0, which matches none of the
     * three states.
     */
    public static final byte MESSAGE_STATE_PROGRESS = 3;

    /** 消息ID **/
    public String messageId;
    /** 发送的用户id **/
    public String userId;
    /** 昵称 **/
    public String nickName;
    /** 性别 **/
    public String sex;
    /** 消息类型 **/
    public String type;
    /** 头像 **/
    public String headUrl;
    /** 消息发送状态  1:成功 2:失败  3:正在发送**/
    public byte messageState;
    /** 语音url **/
    public String voiceUrl;
    /** 语音路径 **/
    public String voicePath;
    /** 图片url **/
    public String imageUrl;
    /** 链接url **/
    public String linkUrl;
    /** 图片路径 **/
    public String imagePath;
    /** 是否为接收消息 **/
    public boolean isReceive;
    /** 是否已读 **/
    public boolean isChecked;
    /** 主题id **/
    public String subjectId;
    /** 语音长度 **/
    public long length;
    /** 消息发送时间 **/
    public long time;

    /**
     * Public and unset by default, like every field here, so it is null until filled.
     */
    public String subjectTitle;
}
