package com.qualelia.footballsession.model

/**
 * Holds the text of one detail row, an optional diagram link and an image flag.
 */
data class DetailItem(
    var title: String? = "",
    var content: String? = "",
    var rightContent: String? = "",
    var diagramUrl: String? = null,
    var image: Boolean = false
)
