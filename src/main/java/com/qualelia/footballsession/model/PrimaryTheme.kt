/*
 * Models a primary theme whose identity is its pk alone, while its natural order follows the
 * title; toString shows the title or an empty string.
 */
package com.qualelia.footballsession.model

import java.util.Objects

class PrimaryTheme : Comparable<PrimaryTheme> {
    var pk: Int = 0
    var title: String? = null

    override fun equals(obj: Any?): Boolean {
        if (this === obj)
            return true
        if (obj == null)
            return false
        if (javaClass != obj.javaClass)
            return false
        val other = obj as PrimaryTheme?
        return pk == other!!.pk
    }

    override fun hashCode(): Int {
        return Objects.hash(pk)
    }

    override fun toString(): String {
        return if (title != null)
            title!!
        else
            ""
    }


    /**
     * Two non-null titles compare as strings; if either is null, compareValues ranks the null one
     * before any title.
     */
    override fun compareTo(other: PrimaryTheme): Int {
        return if (this.title != null && other.title != null) {
            this.title!!.compareTo(other.title!!)
        } else compareValues(this.title, other.title)
    }
}
