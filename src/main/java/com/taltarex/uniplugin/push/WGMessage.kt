/*
 * Models one chat or control message and converts it to and from its wire forms: Gson JSON through
 * the field names in the SerializedName annotations, and a binary socket frame with a fixed
 * header. Senders create a message with buildMessage and then fill in optional extension data.
 * Incoming data passes through buildMessageFromJsonStr for chat JSON, or through fromBinaryData
 * for framed replies, pushes, logins and logouts. The message type is stored as an enum ordinal,
 * so the order of the MessageType constants and the mapping in fromIndex must stay the same.
 */
package com.taltarex.uniplugin.push

import android.content.Context
import android.text.TextUtils
import com.google.gson.JsonSyntaxException
import com.google.gson.annotations.SerializedName
import com.taltarex.uniplugin.utils.BinaryUtils
import com.taltarex.uniplugin.utils.JsonUtil
import com.taltarex.uniplugin.utils.StringUtil
import java.io.Serializable
import java.util.HashMap
import kotlin.math.min
import org.json.JSONException
import org.json.JSONObject

/**
 * Implements Serializable with a fixed serialVersionUID. Only properties that carry a
 * SerializedName annotation get a JSON key different from their Kotlin name.
 */
class WGMessage : Serializable {

    /**
     * 设置是否显示消息时间
     * @param show 是否显示
     */
    fun setShowTime(show: Boolean) {
        mShowTime = show
    }

    /**
     * 获取是否显示消息时间
     * @return boolean
     */
    fun showTime(): Boolean? {
        return mShowTime
    }

    /**
     * 设置地理位置消息的外部自己定义的附加信息
     * @param extInfo 外部自己定义的附加信息
     */
    fun setLocationExtInfo(extInfo: String?) {
        // A null extInfo changes nothing. Otherwise the shared mMessageExt entity is created on
        // first use. The location, image, audio and video setters therefore all write into the
        // same object, and each one sets only its own field.
        extInfo?.let {
            var extEntiry = mMessageExt
            if (extEntiry == null) {
                extEntiry = MessageExtEntiry()
                mMessageExt = extEntiry
            }
            extEntiry.locationExt = it
        }
    }

    /**
     * 当前是群聊还是单聊
     * @param type 会话类型 单聊/群聊
     */
    fun setChatType(type: Int?) {
        mTargetType = type
    }

    /**
     * 获取当前会话类型
     * @return 会话类型
     */
    fun getChatType(): Int? {
        return mTargetType
    }

    /**
     * 设置图片消息的外部自己定义的附加信息
     * @param extInfo  外部自己定义的附加信息
     */
    fun setImageExtInfo(extInfo: String?) {
        extInfo?.let {
            var extEntiry = mMessageExt
            if (extEntiry == null) {
                extEntiry = MessageExtEntiry()
                mMessageExt = extEntiry
            }
            extEntiry.imageExt = it
        }
    }

    /**
     * 设置音频消息的外部自己定义的附加信息
     * @param extInfo  外部自己定义的附加信息
     */
    fun setAudioExtInfo(extInfo: String?): MessageExtEntiry? {
        // Returns the shared entity. This is null only when extInfo is null and no other ext
        // setter has run yet.
        extInfo?.let {
            var extEntiry = mMessageExt
            if (extEntiry == null) {
                extEntiry = MessageExtEntiry()
                mMessageExt = extEntiry
            }
            extEntiry.audiosExt = it
        }
        return mMessageExt
    }

    /**
     * 设置视频消息的外部自己定义的附加信息
     * @param extInfo  外部自己定义的附加信息
     */
    fun setVideoExtInfo(extInfo: String?): MessageExtEntiry? {
        extInfo?.let {
            var extEntiry = mMessageExt
            if (extEntiry == null) {
                extEntiry = MessageExtEntiry()
                mMessageExt = extEntiry
            }
            extEntiry.VideoExt = it
        }
        return mMessageExt
    }

    /**
     * 获取媒体类型消息的外部附加属性
     * @return MessageExtEntiry
     */
    fun getMessageExt(): MessageExtEntiry? {
        return mMessageExt
    }

    /**
     * 设置用户扩展信息实体 比较牵强
     * @param messageExt 附加信息实体
     */
    fun setUserExt(messageExt: MessageExtEntiry?) {
        mUserExt = messageExt
    }

    /**
     * 获取用户扩展信息实体
     * @return MessageExtEntiry
     */
    fun getUserExt(): MessageExtEntiry? {
        return mUserExt
    }

    /**
     * 获取消息目标id
     * @return id
     */
    fun getTargetChatId(): String? {
        return mTargetChatId
    }

    /**
     * 设置消息目标id
     * @param chatId id
     */
    fun setTargetChatId(chatId: String?) {
        mTargetChatId = chatId
    }

    /**
     * 获取消息来源id
     * @return id
     */
    fun getFromChatId(): String? {
        return mFromChatId
    }

    /**
     * 设置消息来源id
     * @param chatId id
     */
    fun setFromChatId(chatId: String?) {
        mFromChatId = chatId
    }

    /**
     * 获取构造的消息的创建时间
     * @return 时间
     */
    fun getCreateTime(): Long {
        // The creation time is held in whole seconds, so the sub-second part is lost. For example,
        // setCreateTime(1234567) stores 1234, and this method then returns 1234000.
        return timestamp.times(1000)
    }

    /**
     * 设置消息创建时间
     * @param createTime 创建时间
     */
    fun setCreateTime(createTime: Long) {
        timestamp = createTime.div(1000)
    }

    /**
     * 设置消息内容
     * @param content 内容
     */
    fun setContent(content: Any?) {
        mContent = content
    }

    /**
     * 获取消息内容
     * @return 内容
     */
    fun getContent(): Any? {
        return mContent
    }

    /**
     * 获取消息id
     * @return id
     */
    fun getMessageId(): Long? {
        return mMessageId
    }

    /**
     * 设置消息id
     * @param messageId id
     */
    fun setMessageId(messageId: Long) {
        mMessageId = messageId
    }

    /**
     * 获取消息状态
     * @return 状态码
     */
    fun getStatus(): Int {
        return mStatus
    }

    /**
     * 设置消息状态
     * @param status 状态码
     */
    internal fun setStatus(status: Int) {
        mStatus = status
    }

    /**
     * 获取消息的推送payload
     * @return MessagePush
     */
    fun getPushData(): MessagePush? {
        return mPushData
    }

    /**
     * 设置消息的推送payload
     * @param pushData payload
     */
    fun setPushData(pushData: MessagePush?) {
        mPushData = pushData
    }

    /**
     * 获取消息是否需要回执
     */
    fun isRequireReceipt(): Boolean {
        return mRequestReceipt
    }

    /**
     * 设置消息是否需要回执
     *
     * @param require
     */
    fun requireReceipt(require: Boolean) {
        this.mRequestReceipt = require
    }

    /**
     * 返回操作消息结果
     * @return
     */
    fun isSuccess(): Boolean {
        // A code that was never set (null) counts as failure, the same as any non-zero code.
        return mCode != null && mCode == 0
    }

    /**
     * 设置状态码
     * @param code 状态码
     */
    fun setCode(code: Int?) {
        mCode = code
    }

    /**
     * 获取消息的token属性
     * @return token属性值
     */
    fun getToken(): String? {
        return mToken
    }

    /**
     * 设置token属性
     * @param mToken 属性值
     */
    fun setToken(mToken: String?) {
        this.mToken = mToken
    }

    /**
     * 获取消息类型
     * @return MessageType
     * @see MessageType
     */
    fun getMessageType(): MessageType {
        // A null type falls back to TEXT. Any stored ordinal outside the range of fromIndex also
        // resolves to TEXT.
        return MessageType.fromIndex(type ?: MessageType.TEXT.ordinal)
    }

    /**
     * 设置消息类型
     * @param type 消息类型
     */
    fun setType(type: MessageType) {
        // Only the ordinal is stored, so reordering the enum changes the meaning of messages that
        // were already serialized.
        this.type = type.ordinal
    }

    /**
     * 获取类型和json字符串
     * @return
     */
    internal fun buildTypeJsonStr(): String? {
        var jsonString: String? = null
        // For the media, location and text types the whole message object is serialized, not just
        // its content. Every other type gives null.
        when (getMessageType()) {
            MessageType.IMAGE,
            MessageType.VIDEO,
            MessageType.AUDIO,
            MessageType.LOCATION -> jsonString = JsonUtil.toJsonObjectString(this)
            MessageType.TEXT -> jsonString =
                JsonUtil.toJsonObjectString(this)
            else -> {}
        }
        return jsonString
    }

    /**
     * 按照json对象转string
     * @return
     */
    private fun contentToStr(): String? {
        var content: String? = null
        // String content is returned unchanged. Any other object is serialized to JSON, and if
        // serialization throws, the result stays null.
        mContent?.apply {
            when (this) {
                is String -> content = this
                else -> try {
                    content = JsonUtil.toJsonObjectString(this)
                } catch (e: Exception) {
                }
            }
        }
        return content
    }

    /**
     * 获取消息发送顺序码
     */
    fun getIndex(): Int? {
        return index
    }

    /**
     * 设置消息发送顺序码
     *
     * @param mIndex
     */
    fun setIndex(mIndex: Int?) {
        this.index = mIndex
    }

    /**
     * WGMessage实体构造方法集合
     */
    companion object {

        private const val serialVersionUID = 8102777988939145954L
        /**
         * 构造方法
         *
         * @param messageType 消息类型
         * @param targetChatId    目标id
         * @param content     消息内容 text/其他类型
         * @param targetType  会话类型
         * @param userExtendInfo 扩展属性
         * @return WGMessage
         */
        fun buildMessage(
            messageType: MessageType,
            targetChatId: String,
            content: Any,
            targetType: Int,
            userExtendInfo: MessageExtEntiry? = null
        ): WGMessage {
            // The message id is the current time in milliseconds. The status starts at
            // STATUS_CREATED rather than the field default STATUS_NORMAL.
            val msgEntity = WGMessage()
            msgEntity.setChatType(targetType)
            msgEntity.setMessageId(System.currentTimeMillis())
            msgEntity.setTargetChatId(targetChatId)
            msgEntity.setType(messageType)
            msgEntity.setStatus(STATUS_CREATED)
            msgEntity.setContent(content)
            msgEntity.setUserExt(userExtendInfo)
            return msgEntity
        }

        /**
         * 从json字符串构建消息
         * @param jsonStr
         * @param messageId
         * @param targetChatId
         * @return
         */
        fun buildMessageFromJsonStr(jsonStr: String, messageId: Long, targetChatId: String? = null): WGMessage? {
            return try {
                // Malformed JSON raises JsonSyntaxException, which is caught below and gives null.
                // The messageId argument always replaces any id that was parsed from the JSON.
                val message: WGMessage = JsonUtil.fromJsonObjectString(jsonStr, WGMessage::class.java)
                message.setMessageId(messageId)
                targetChatId?.let {
                    message.setTargetChatId(targetChatId)
                }
                //兼容发送消息拿不到fromuuid的情况
                try {
                    // The key "from_user" holds a nested object. optString returns its text, which
                    // is parsed again here, or returns "" when the key is absent, so the emptiness
                    // check skips the uuid lookup. A failure at this step is logged and the
                    // message is still returned.
                    val fromUser = JSONObject(jsonStr).optString("from_user")
                    if (!StringUtil.isEmpty(fromUser)) {
                        val userJson = JSONObject(fromUser)
                        val uuid = userJson.optString("uuid")
                        if (uuid != null && !TextUtils.isEmpty(uuid)) {
                            message.setFromChatId(uuid)
                        }
                    }
                } catch (ex: JSONException) {
                    ex.printStackTrace()
                }
                message
            } catch (e: JsonSyntaxException) {
                e.printStackTrace()
                null
            }
        }

        /**
         * 从socket通讯json数据流构建消息实体
         * type 16位
         * id 64位
         * len 32位
         * data
         * @param context
         * @param data socket json流
         * @return
         */
        fun fromBinaryData(context: Context, data: ByteArray): WGMessage? {
            // The frame layout is a 2-byte type, an 8-byte id and a 4-byte body length, with the
            // body starting at offset 14, so shorter arrays are rejected. The body is cut to the
            // bytes that actually exist: with size 20 and lenData 100 it reads bytes 14 to 19. A
            // negative lenData makes the end index less than 14, copyOfRange throws, and the outer
            // catch leads to a null result.
            data.apply {
                if (size < 14) {
                    return null
                }
                try {
                    val typeData: Short = BinaryUtils.byteArrayToShort(copyOfRange(0, 2), true)
                    val idData: Long = BinaryUtils.byteArrayToLong(copyOfRange(2, 10), false)
                    val lenData: Int = BinaryUtils.byteArrayToInt(copyOfRange(10, 14), true)
                    val retStr: String =
                        copyOfRange(14, min(14 + lenData, size)).toString(Charsets.UTF_8)
                    // Send reply: optInt gives 0 when "code" is missing, so isSuccess is true. If
                    // "data" is missing or is not an object, index stays null, but the message is
                    // still returned with its code.
                    if (typeData.toInt() == MessageType.SEND_REPLY.ordinal) {
                        val msg = WGMessage()
                        msg.setType(MessageType.SEND_REPLY)
                        msg.setMessageId(idData)
                        try {
                            val replyJson = JSONObject(retStr)
                            msg.setCode(replyJson.optInt("code"))
                            val data = replyJson.optString("data", "")
                            val actualData = JSONObject(data)
                            msg.index = actualData.optInt("index")
                        } catch (e: JSONException) {
                        }
                        return msg
                    } else if (typeData.toInt() == MessageType.PUSH.ordinal) {
                        // 推送消息
                        val msg = WGMessage()
                        msg.setMessageId(idData)
                        msg.setType(MessageType.PUSH)
                        if (TextUtils.isEmpty(retStr)) {
                            return msg
                        }
                        try {
                            val push = MessagePush()
                            val pushJson = JSONObject(retStr)
                            push.title = pushJson.optString("title", "")
                            push.content = pushJson.optString("content", "")
                            val extStr = pushJson.optString("ext")
                            extStr?.let {
                                push.ext = it
                            }
                            msg.setPushData(push)
                        } catch (e: Exception) {
                        }
                        return msg
                    } else if (typeData.toInt() == MessageType.LOGIN.ordinal || typeData.toInt() == MessageType.QUICK_LOGIN.ordinal) {
                        //普通用户登陆
                        val msg = WGMessage()
                        msg.setType(if (typeData.toInt() == MessageType.LOGIN.ordinal) MessageType.LOGIN else MessageType.QUICK_LOGIN)
                        if (TextUtils.isEmpty(retStr)) {
                            return msg
                        }
                        try {
                            val replyJson = JSONObject(retStr)
                            val code = replyJson.optInt("code", -1)
                            if (code == 0) {
                                val dataJson = JSONObject(replyJson.optString("data"))
                                msg.setToken(dataJson.optString("token", null))
                            }
                            msg.setCode(code)
                        } catch (e: JSONException) {
                        }
                        return msg
                    } else if (typeData.toInt() == MessageType.LOGOUT.ordinal) {
                        //普通用户登出
                        val msg = WGMessage()
                        msg.setType(MessageType.LOGOUT)
                        if (!TextUtils.isEmpty(retStr)) {
                            try {
                                val replyJson = JSONObject(retStr)
                                msg.setToken(replyJson.optString("token", null))
                            } catch (e: JSONException) {
                            }
                        }
                        return msg
                    }
                } catch (e: Exception) {

                }
            }
            // Reached for any other frame type, or when decoding the header or body throws.
            return null
        }

        /**
         * 解析location内容 返回经纬度
         *
         * @param data 位置信息集合
         * @return double[] 经纬度
         */
        fun getLocation(data: Map<String, String>): DoubleArray {
            // A missing key leaves its value at 0.0. Because latitude is parsed first,
            // {"latitude":"31.2","longitude":"x"} gives [31.2, 0.0], while an invalid latitude
            // leaves both values at 0.0.
            var latDouble = 0.0
            var lngDouble = 0.0
            try {
                data["latitude"]?.let { latStr ->
                    latDouble = latStr.toDouble()
                }
                data["longitude"]?.let { lngStr ->
                    lngDouble = lngStr.toDouble()
                }
            } catch (e: NumberFormatException) {
            }
            return doubleArrayOf(latDouble, lngDouble)
        }

        /**
         * 构造位置信息的集合
         *
         * @param address
         * @param detailAddress
         * @param lat
         * @param lon
         * @return
         */
        fun buildLocationData(
            address: String,
            detailAddress: String,
            lat: Double,
            lon: Double
        ): Map<String, String> {
            // The keys written here are the same keys read by getLocation, getLocationAddress and
            // getLocationDetailAddress. Coordinates are stored as Double.toString text.
            val content: MutableMap<String, String> =
                HashMap()
            content["addr"] = address
            content["detail_address"] = detailAddress
            content["latitude"] = lat.toString()
            content["longitude"] = lon.toString()
            return content
        }

        /**
         * 解析location中的位置信息
         *
         * @param data
         * @return
         */
        fun getLocationAddress(data: Map<String, String>): String? {
            return data["addr"]
        }

        /**
         * 解析location中的详细地址信息
         *
         * @param data
         * @return
         */
        fun getLocationDetailAddress(data: Map<String, String>): String? {
            return data["detail_address"]
        }

        /**
         * Values for mStatus. buildMessage uses STATUS_CREATED, and a message built any other way
         * starts at STATUS_NORMAL.
         */
        const val STATUS_CREATED = 1 //刚创建

        const val STATUS_NORMAL = 2 //正常

        const val STATUS_SENDING = 3 //正在发送

        const val STATUS_SEND_FAIL = 4 //发送失败
    }

    /**
     * The send order index, filled in from the "index" field of a send-reply's data.
     */
    private var index: Int? = null

    /**
     * The chat type defaults to 1 when neither the setter nor parsed JSON supplies one.
     */
    @SerializedName("target_type")
    private var mTargetType: Int? = 1

    @SerializedName("content")
    private var mContent: Any? = null
    private var mMessageId: Long? = null

    /**
     * Set once at construction, and neither read nor written anywhere else in this class.
     */
    private var seq: Long = System.currentTimeMillis()

    /**
     * Holds a MessageType ordinal. Null means getMessageType reports TEXT.
     */
    private var type: Int? = null

    @SerializedName("target")
    private var mTargetChatId: String? = null

    private var mFromChatId: String? = null

    /**
     * Creation time in seconds, so getCreateTime and setCreateTime convert to and from
     * milliseconds.
     */
    private var timestamp = System.currentTimeMillis().div(1000)
    private var mStatus = STATUS_NORMAL
    private var mPushData: MessagePush? = null
    private var mRequestReceipt = false

    @SerializedName("user_ext")
    private var mUserExt: MessageExtEntiry? = null

    @SerializedName("message_ext")
    private var mMessageExt: MessageExtEntiry? = null
    private var mCode: Int? = null
    private var mToken: String? = null

    /**
     * This compiles to a JVM transient field, so it is skipped by Java serialization and by Gson's
     * default settings. After a round trip through either, it comes back null.
     */
    @Transient
    private var mShowTime: Boolean? = null

    /**
     * The declaration order gives ordinals 0 to 13, which match both the frame type codes and the
     * cases in fromIndex. A new constant must be added in both places.
     */
    public enum class MessageType {

        /**
         * 系统类型
         */
        SYS,

        /**
         * 登陆类型
         */
        LOGIN,

        QUICK_LOGIN,

        /**
         * 推送消息类型
         */
        PUSH,

        /**
         * 发送响应类型
         */
        SEND_REPLY,

        /**
         * 文本类型
         */
        TEXT,

        /**
         * 图片类型
         */
        IMAGE,

        /**
         * 音频类型
         */
        AUDIO,

        /**
         * 视频类型
         */
        VIDEO,

        /**
         * 位置类型
         */
        LOCATION,

        /**
         * url 链接
         */
        URL,

        /**
         * 文件类型
         */
        FILE,

        /**
         * 角标类型
         */
        BADGE,

        LOGOUT,
        ;

        companion object {
            /**
             * Converts an ordinal back to a constant. Any value outside 0 to 13, such as 14 or -1,
             * becomes TEXT instead of throwing.
             */
            fun fromIndex(index: Int): MessageType {
                return when (index) {
                    0 -> SYS
                    1 -> LOGIN
                    2 -> QUICK_LOGIN
                    3 -> PUSH
                    4 -> SEND_REPLY
                    5 -> TEXT
                    6 -> IMAGE
                    7 -> AUDIO
                    8 -> VIDEO
                    9 -> LOCATION
                    10 -> URL
                    11 -> FILE
                    12 -> BADGE
                    13 -> LOGOUT

                    else -> TEXT
                }
            }
        }
    }
}
