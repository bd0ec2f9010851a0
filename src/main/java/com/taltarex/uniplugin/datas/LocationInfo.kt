/*
 * A latitude and longitude pair, each defaulting to null.
 */
package com.taltarex.uniplugin.datas

class LocationInfo (val latitude:Double? = null, val longitude:Double? = null)
