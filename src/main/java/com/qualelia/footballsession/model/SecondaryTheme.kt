/*
 * Models a secondary theme identified only by pk; toString shows the title or an empty string.
 */
package com.qualelia.footballsession.model

import java.util.Objects

class SecondaryTheme {
    var pk: Int = 0
    var title: String? = null
    /**
     * Holds the parent theme as a pk, while primary_theme_ holds the object form; nothing here
     * keeps them in step.
     */
    var primary_theme: Int = 0
    var primary_theme_: PrimaryTheme? = null

    override fun equals(obj: Any?): Boolean {
        if (this === obj)
            return true
        if (obj == null)
            return false
        if (javaClass != obj.javaClass)
            return false
        val other = obj as SecondaryTheme?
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
}
