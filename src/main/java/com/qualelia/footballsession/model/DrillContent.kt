/*
 * Groups the variations of a drill, each a pair of title and content text.
 */
package com.qualelia.footballsession.model

class DrillContent {
    var variations: List<DrillSubContent>? = null

    data class DrillSubContent(
        var title: String? = null,
        var content: String? = null
    )
}
