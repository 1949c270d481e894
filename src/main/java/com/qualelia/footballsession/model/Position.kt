/*
 * A data class whose generated equals, hashCode and toString are replaced: identity is pk alone,
 * and printing shows only the title, or empty when null.
 */
package com.qualelia.footballsession.model

import java.util.Objects

data class Position(
        var pk: Int = 0,
        var title: String? = null
){
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other == null || javaClass != other.javaClass) {
            return false
        }
        val otherPosition = other as Position
        return pk == otherPosition.pk
    }

    override fun hashCode(): Int {
        return Objects.hash(pk)
    }

    override fun toString(): String {
        return if (title == null) "" else title!!
    }
}
