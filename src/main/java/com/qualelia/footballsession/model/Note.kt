/*
 * Data holder for optional text and hint, title defaulting to empty.
 */
package com.qualelia.footballsession.model

data class Note(
        var text: String? = null,
        var hint: String? = null,
        var title: String = ""
)
