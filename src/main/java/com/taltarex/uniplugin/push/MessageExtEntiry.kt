/*
 * Carries the user and system profile fields that travel in a push message's extension JSON, and
 * converts that data between three forms. The two companion factories read the JSON string stored
 * under "em_apns_ext", one from a Bundle and one from an extension map. They fill both the
 * constructor properties and the sys* properties from it, while toMap goes the other way using the
 * same FIELD_ constants as keys. A missing, empty or unparsable extension gives a blank instance
 * rather than an exception, so callers never get null. The Gson names on the properties match the
 * constants, except pushType, which has none.
 */
package com.taltarex.uniplugin.push

import android.os.Bundle
import com.google.gson.annotations.SerializedName
import com.taltarex.uniplugin.utils.Logger
import java.io.Serializable
import org.json.JSONException
import org.json.JSONObject

/**
 * pushType takes PUSH_TYPE_CHAT only when the argument is omitted; the no-arg constructor and both
 * factories pass it explicitly, so the default never applies on those paths.
 */
class MessageExtEntiry(
    @SerializedName("cus_userId")
    var userId: String?,
    @SerializedName("cus_nick_name")
    var nickName: String?,
    @SerializedName("cus_phone")
    var phone: String?,
    @SerializedName("cus_avatar")
    var avatar: String?,
    @SerializedName("cus_carName")
    var carName: String?,
    @SerializedName("group_Type")
    var groupType: String?,
    var pushType: String? = PUSH_TYPE_CHAT
) : Serializable {

    companion object {
        const val FIELD_USER_ID = "cus_userId"
        const val FIELD_NICK_NAME = "cus_nick_name"
        const val FIELD_AVATAR = "cus_avatar"
        const val FIELD_PHONE = "cus_phone"
        const val FIELD_CAR_NAME = "cus_carName"
        const val FIELD_GROUP_TYPE = "group_Type"
        const val FIELD_PUSH_CATEGORY = "em_push_category"
        const val FIELD_SYS_NICK_NAME = "sys_nick_name"
        const val FIELD_SYS_POSITION_TYPE = "sys_position_type"
        const val FIELD_SYS_AVATAR = "sys_avatar"
        const val FIELD_SYS_PHONE = "sys_phone"
        const val FIELD_SYS_POSITION_NAME = "sys_positionName"
        const val FIELD_SYS_USER_ID = "sys_userId"

        const val PUSH_TYPE_CHAT = "CHAT_MESSAGE_PUSH"
        private const val serialVersionUID = 8986908963945440933L

        /**
         * A missing key or empty string returns a blank instance, and malformed JSON is logged and
         * also returns a blank one. Because optString gives "" for absent keys, a parsed instance
         * holds "" rather than null, e.g. {"cus_userId":"7"} yields userId "7", nickName "" and
         * pushType "".
         */
        fun fromBundle(bundle: Bundle): MessageExtEntiry {
            val msg: String? = bundle.getString("em_apns_ext")
            if (msg == null || msg.isEmpty()) {
                return MessageExtEntiry()
            }
            try {
                val jsonExt = JSONObject(msg)
                val extEntiry = MessageExtEntiry(
                    jsonExt.optString(FIELD_USER_ID),
                    jsonExt.optString(FIELD_NICK_NAME),
                    jsonExt.optString(FIELD_PHONE),
                    jsonExt.optString(FIELD_AVATAR),
                    jsonExt.optString(FIELD_CAR_NAME),
                    jsonExt.optString(FIELD_GROUP_TYPE),
                    jsonExt.optString(FIELD_PUSH_CATEGORY)
                )
                extEntiry.sysAvatar = jsonExt.optString(FIELD_SYS_AVATAR)
                extEntiry.sysNickname = jsonExt.optString(FIELD_SYS_NICK_NAME)
                extEntiry.sysPositionType = jsonExt.optString(FIELD_SYS_POSITION_TYPE)
                extEntiry.sysPhone = jsonExt.optString(FIELD_SYS_PHONE)
                extEntiry.sysPositionName = jsonExt.optString(FIELD_SYS_POSITION_NAME)
                extEntiry.sysUserId = jsonExt.optString(FIELD_SYS_USER_ID)
                return extEntiry
            } catch (e: JSONException) {
                Logger.e("MessageExtEntiry", e.toString())
            }
            return MessageExtEntiry()
        }

        /**
         * Parsing matches fromBundle, but a null map or a non-String value under "em_apns_ext"
         * returns a blank instance.
         */
        fun fromExtMap(ext: Map<String, Any>?): MessageExtEntiry {
            val msg: Any? = ext?.get("em_apns_ext")
            if (msg == null || msg !is String || msg.isEmpty()) {
                return MessageExtEntiry()
            }
            try {
                val jsonExt = JSONObject(msg)
                val extEntiry = MessageExtEntiry(
                    jsonExt.optString(FIELD_USER_ID),
                    jsonExt.optString(FIELD_NICK_NAME),
                    jsonExt.optString(FIELD_PHONE),
                    jsonExt.optString(FIELD_AVATAR),
                    jsonExt.optString(FIELD_CAR_NAME),
                    jsonExt.optString(FIELD_GROUP_TYPE),
                    jsonExt.optString(FIELD_PUSH_CATEGORY)
                )
                extEntiry.sysNickname = jsonExt.optString(FIELD_SYS_NICK_NAME)
                extEntiry.sysPositionType = jsonExt.optString(FIELD_SYS_POSITION_TYPE)
                extEntiry.sysAvatar = jsonExt.optString(FIELD_SYS_AVATAR)
                extEntiry.sysPhone = jsonExt.optString(FIELD_SYS_PHONE)
                extEntiry.sysPositionName = jsonExt.optString(FIELD_SYS_POSITION_NAME)
                extEntiry.sysUserId = jsonExt.optString(FIELD_SYS_USER_ID)
                return extEntiry
            } catch (e: JSONException) {
                Logger.e("MessageExtEntiry", e.toString())
            }
            return MessageExtEntiry()
        }
    }

    /**
     * This blank instance is the fallback for both factories; pushType is passed as null
     * explicitly, so it stays null instead of taking PUSH_TYPE_CHAT.
     */
    constructor() : this(
        null,
        null,
        null,
        null,
        null,
        null,
        null
    )

    @SerializedName("sys_nick_name")
    var sysNickname: String? = null
    @SerializedName("sys_position_type")
    var sysPositionType: String? = null
    @SerializedName("sys_avatar")
    var sysAvatar: String? = null
    @SerializedName("sys_phone")
    var sysPhone: String? = null
    @SerializedName("sys_positionName")
    var sysPositionName: String? = null
    @SerializedName("sys_userId")
    var sysUserId: String? = null

    /**
     * These four extension fields are filled by neither factory and are not written by toMap.
     */
    var VideoExt: String? = null
    var audiosExt: String? = null
    var imageExt: String? = null
    var locationExt: String? = null

    private var duration: Float? = null

    /**
     * Reports 0 when no duration was set, so readers always get a number; the setter accepts null
     * to clear it.
     */
    val mediaDurationSec: Float
        get() = duration ?: 0F

    fun setMediaDurationSec(dur: Float?) {
        duration = dur
    }

    /**
     * Only non-null fields become entries, keyed by the FIELD_ constants, with pushType under
     * em_push_category to match what the factories read. A fresh blank instance gives an empty
     * map, while any parsed instance gives all thirteen keys because parsing stores "" instead of
     * null.
     */
    fun toMap(): Map<String, Any> {
        val ret = hashMapOf<String, Any>()
        if (userId != null) ret[FIELD_USER_ID] = userId!!
        if (nickName != null) ret[FIELD_NICK_NAME] = nickName!!
        if (avatar != null) ret[FIELD_AVATAR] = avatar!!
        if (phone != null) ret[FIELD_PHONE] = phone!!
        if (carName != null) ret[FIELD_CAR_NAME] = carName!!
        if (groupType != null) ret[FIELD_GROUP_TYPE] = groupType!!
        if (pushType != null) ret[FIELD_PUSH_CATEGORY] = pushType!!
        if (sysNickname != null) ret[FIELD_SYS_NICK_NAME] = sysNickname!!
        if (sysPositionType != null) ret[FIELD_SYS_POSITION_TYPE] = sysPositionType!!
        if (sysAvatar != null) ret[FIELD_SYS_AVATAR] = sysAvatar!!
        if (sysPhone != null) ret[FIELD_SYS_PHONE] = sysPhone!!
        if (sysPositionName != null) ret[FIELD_SYS_POSITION_NAME] = sysPositionName!!
        if (sysUserId != null) ret[FIELD_SYS_USER_ID] = sysUserId!!
        return ret
    }

}
