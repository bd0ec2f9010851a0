/*
 * Adds nothing to FileProvider; it only gives the provider its own class name.
 */
package com.taltarex.uniplugin

import androidx.core.content.FileProvider

class WCLFileProvider : FileProvider()
