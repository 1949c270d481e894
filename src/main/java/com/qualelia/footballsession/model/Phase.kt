/*
 * A phase with key, title and short and long hints; equality and hashing use pk, toString shows
 * the title or an empty string, and sorting goes by title.
 */
package com.qualelia.footballsession.model

import java.util.Objects

class Phase: Comparable<Phase> {
    var pk: Int = 0
    var title: String? = null
    var short_hint: String? = null
    var long_hint: String? = null

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }

        if (other == null || javaClass != other.javaClass) {
            return false
        }
        val otherPhase = other as Phase
        return pk == otherPhase.pk
    }

    override fun hashCode(): Int {
        return Objects.hash(pk)
    }

    override fun toString(): String {
        return if (title == null) "" else title!!
    }

    /**
     * Compares titles ignoring case, so "attack" sorts before "Defence"; when this phase's title
     * is null the result is 0, tying it with every other phase.
     */
    override fun compareTo(other: Phase): Int {
        return if (this.title != null) {
            this.title!!.compareTo(other.title!!, true)
        } else {
            0
        }
    }
}
