/*
 * Models an age group whose equality and hash use only pk, while sorting follows order, so groups
 * with different pks stay distinct even with equal order.
 */
package com.qualelia.footballsession.model

import java.util.Objects

class AgeGroup : Comparable<AgeGroup> {
    var pk = 0
    var title: String? = null
    var order = 0

    override fun equals(other: Any?): Boolean {
        return if (this === other) true
        else if (other == null || other.javaClass != AgeGroup::class.java) false
        else pk == (other as AgeGroup).pk
    }

    override fun hashCode(): Int {
        return Objects.hash(pk)
    }

    override fun toString(): String {
        // A null title shows as an empty string.
        return title ?: ""
    }

    override fun compareTo(other: AgeGroup): Int {
        return order.compareTo(other.order)
    }
}
