/*
 * Serializable result of a face check, holding the raw result text, a result type code and a
 * subject id.
 */
package com.taltarex.uniplugin.datas

import java.io.Serializable

class FaceResult : Serializable {
    private var mRawResult: String? = null

    //0:认证通过
    private var mResultType = 0

    private val subjectId:String? = null

    fun setRawResultData(raw: String?) {
        mRawResult = raw
    }

    fun getRawResultData(): String? = mRawResult

    fun setCheckResultType(resultType: Int) {
        mResultType = resultType
    }

    fun getResultType(): Int = mResultType

    /**
     * Returns "" when subjectId is null.
     */
    fun getSubjectId(): String = subjectId ?: ""

    companion object {
        /**
         * These codes are for setCheckResultType, and mResultType starts at CHECK_RESULT_SUCCESS
         * (0).
         */
        const val CHECK_RESULT_SUCCESS = 0
        const val CHECK_RESULT_FAIL = -1
        const val CHECK_RESULT_FAIL_LOCK = -2
    }
}
