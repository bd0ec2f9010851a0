package com.taltarex.uniplugin.datas

class LocationData(
    /**定位action
     * stop -停止定位服务
     * start -开始定位服务 initial
     * update - 更新定位参数
     * */
    var action: String = ACTION_STOP,

    /**定位结果
     * success - 定位成功
     * fail - 定位失败*/
    var result: String = RESULT_FAIL
) {
    var locationInfo: LocationInfo? = null

    /**定位间隔(ms)*/
    var interval: Int? = null

    /**定位精度*/
    var requestAccuracy: Int? = null
    /**
     * Defaults are stop and fail, so a new instance reads as stopped with no location.
     */
    companion object {
        const val RESULT_FAIL = "fail"
        const val RESULT_SUCCESS = "success"

        const val ACTION_STOP = "stop"
        const val ACTION_START = "start"
        const val ACTION_UPDATE = "update"
    }
}
