/*
 * Identifies a practice by drill_pk, with a date and delete and new flags; equality, hashing and
 * ordering all use drill_pk only.
 */
package com.qualelia.footballsession.model

import java.util.Date

data class PracticeId(
        var drill_pk: Int = -1,
        var date: Date = Date(1),
        var delete: Boolean = false,
        var new: Boolean = true
): Comparable<PracticeId> {
    override fun equals(other: Any?): Boolean {
        return this.drill_pk == (other as PracticeId).drill_pk
    }

    override fun hashCode(): Int {
        return drill_pk
    }

    override fun toString(): String {
        return "PracticeId(pk=$drill_pk, date=$date, delete=$delete)"
    }

    /**
     * Reversed order: drill_pk 9 sorts before 4, so sorting yields descending keys.
     */
    override fun compareTo(other: PracticeId): Int {
        return other.drill_pk.compareTo(this.drill_pk)
    }
}
