/*
 * Shared integer codes and string keys for the chat layer: fetch directions, error codes reported
 * on failure, chat types, and intent extra and type keys, the last of which are internal to the
 * module. Error codes run from 1 to 5 and chat types from 1 to 3, with single chat being 1.
 */
package com.taltarex.uniplugin.push

object ChatConstant {
    const val FETCH_DIRECTION_BACKWARD = 1
    const val FETCH_DIRECTION_FORWARD = 2

    //错误码
    /**
     * 发送消息错误
     */
    const val ERROR_SEND_MESSAGE = 1
    /**
     * 获取消息列表错误
     */
    const val ERROR_FETCH_LATEST_MESSAGE_LIST = 2
    /**
     * 获取会话列表错误
     */
    const val ERROR_FETCH_CONVERSATION_LIST = 3
    /**
     * 获取历史消息错误
     */
    const val ERROR_FETCH_MESSAGE_HISTORY = 4
    /**
     * 登录失败的错误码
     */
    const val ERROR_LOGIN = 5


     const val CHAT_TYPE_GROUP = 2
     const val CHAT_TYPE_SINGLE = 1
     const val CHAT_TYPE_TMP = 3

    const val CONVERSATION_ID_OBSERVE_ALL = "observe_all"

    internal const val EXTRA_CONVERSATION_ID = "EXTRA_CONVERSATION_ID"

    internal const val TYPE_PUSH_INTENT_MESSAGE = "TYPE_PUSH_INTENT_MESSAGE"

    internal const val EXTRA_CONVERSATION_DATA = "EXTRA_CONVERSATION_DATA"

    internal const val EXTRA_CONVERSATION_TYPE = "EXTRA_CONVERSATION_TYPE"

    internal const val EXTRA_USER_EXT_INFO = "EXTRA_EXT_INFO"
}
