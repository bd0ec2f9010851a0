/*
 * Serializable test-drive record that keeps its values in private fields and exposes them through
 * public properties with different names. Null times are read back as 0, and the defaults are the
 * start command, the passenger test type and the passenger drive state.
 */
package com.taltarex.uniplugin.datas

import java.io.Serializable

class TestDriveData : Serializable {

    /**
     * Falls back to COMMAND_START when activityType is null; activityType is a private val
     * initialised to COMMAND_START.
     */
    val command: String
        get() = activityType ?: COMMAND_START

    /**
     * Backed by incident, which defaults to TYPE_TEST_AS_PASSENGER (2).
     */
    var testType: Int
        get() = incident
        set(testType) {
            this.incident = testType
        }

    val typeTotalTime: Int
        get() = totalTime ?: 0

    /**
     * Backed by incidentType, which defaults to DRIVE_STATE_PASSENGER (1).
     */
    var driveState: Int
        get() = incidentType
        set(driveState) {
            this.incidentType = driveState
        }

    var useTime: Int
        get() = experienceTime ?: 0
        set(useTime) {
            this.experienceTime = useTime
        }

    var leftTime: Int
        get() = remainingTime ?: 0
        set(leftTime) {
            this.remainingTime = leftTime
        }

    /**
     * Write path for typeTotalTime, which is read-only and reads a null total as 0.
     */
    fun setTotalTime(totalTime: Int) {
        this.totalTime = totalTime
    }

    companion object {
        const val COMMAND_START = "request"
        const val COMMAND_END = "end"
        const val COMMAND_UPDATE = "update"
        const val DRIVE_STATE_DRIVER = 2
        const val DRIVE_STATE_SWITH_PENDING = 3
        const val DRIVE_STATE_PASSENGER = 1
        const val TYPE_TEST_AS_DRIVE = 1
        const val TYPE_TEST_AS_PASSENGER = 2
        const val TYPE_TEST_DONE_WITHOUT_COMMENT = 3
        const val TYPE_TEST_DONE_WITH_COMMENT = 4
    }

    private val activityType: String? = COMMAND_START
    private var incident = TYPE_TEST_AS_PASSENGER

    private var incidentType = DRIVE_STATE_PASSENGER

    private var experienceTime: Int? = 0
    private var remainingTime: Int? = 0
    private var totalTime: Int? = 0
}
