/*
 * Models a programme identified only by pk, with text hints and age levels; toString gives the
 * title or an empty string.
 */
package com.qualelia.footballsession.model

import java.util.ArrayList
import java.util.Objects

class Programme {
    var title: String? = null
    var pk: Int = 0
    var code: String? = null
    var short_hint: String? = null
    var long_hint: String? = null
    /**
     * age_levels holds plain integers and ageLevels_ holds AgeLevel objects; nothing in this class
     * keeps the two in step.
     */
    var age_levels: Array<Int>? = null
    var ageLevels_: MutableList<AgeLevel> = ArrayList()

    override fun equals(obj: Any?): Boolean {
        if (this === obj)
            return true
        if (obj == null)
            return false
        if (javaClass != obj.javaClass)
            return false
        val other = obj as Programme?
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

    companion object {
        var SQUIRT_SOCCER = "SQUIRT_SOCCER"
    }


}
