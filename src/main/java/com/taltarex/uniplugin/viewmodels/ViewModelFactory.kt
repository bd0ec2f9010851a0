/*
 * Creates VMRemoteFile and VMFaceLogin itself and passes every other class to
 * BusinessViewModelFactory.
 */
package com.taltarex.uniplugin.viewmodels

import androidx.lifecycle.ViewModel

object ViewModelFactory : BusinessViewModelFactory() {

    @Suppress("unchecked_cast")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also matches supertypes of VMRemoteFile.
        if (modelClass.isAssignableFrom(VMRemoteFile::class.java)) {
            return VMRemoteFile() as T
        } else if (modelClass.isAssignableFrom(VMFaceLogin::class.java)) {
            return VMFaceLogin() as T
        }
        return super.create(modelClass)
    }
}
