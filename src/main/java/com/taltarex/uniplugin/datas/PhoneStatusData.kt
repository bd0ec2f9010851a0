/*
 * Mutable holder for one nullable integer status, null until assigned.
 */
package com.taltarex.uniplugin.datas

class PhoneStatusData {
    var status: Int? = null
}
