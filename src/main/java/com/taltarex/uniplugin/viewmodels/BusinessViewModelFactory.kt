/*
 * Base ViewModel factory whose create rejects every class, so subclasses must override create.
 */
package com.taltarex.uniplugin.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * 可用了构造工厂类将参数实例化
 */
open class BusinessViewModelFactory: ViewModelProvider.Factory {

    override fun <T: ViewModel> create(modelClass: Class<T>): T {
        throw IllegalArgumentException("Unknown ViewModel class")
    }

}
