package com.taltarex.uniplugin.datas

/**
 * Desc: * 文件信息
 *
 *
 **/
data class FileInfo(val fileName:String?,val fileSize:Long?,val filePath:String?)
