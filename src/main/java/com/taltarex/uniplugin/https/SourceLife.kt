/*
 * Enum of three lifecycle states: CANCELED, LOADING and RESULT.
 */
package com.taltarex.uniplugin.https

enum class SourceLife {
    CANCELED, LOADING, RESULT
}
