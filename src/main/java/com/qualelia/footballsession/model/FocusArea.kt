/*
 * A focus area with a key, a title and a primary theme link kept both as a raw id and as a
 * resolved object.
 */
package com.qualelia.footballsession.model

class FocusArea {
    var pk: Int = 0
    var title: String? = null
    var primary_theme: Int? = null
    var primary_theme_: PrimaryTheme? = null // foreign key relationship

    /**
     * Only pk is compared, matching hashCode, so items with equal pk but different titles count as
     * the same in sets and maps.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other == null || javaClass != other.javaClass) {
            return false
        }
        val otherArea = other as FocusArea
        return pk == otherArea.pk
    }

    override fun hashCode(): Int {
        return java.util.Objects.hash(pk)
    }

    override fun toString(): String {
        return if (title == null) "" else title!!
    }
}
