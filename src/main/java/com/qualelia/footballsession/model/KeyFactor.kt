/*
 * A key factor tied to a primary theme by raw id and by resolved object; equality and hashing use
 * pk alone.
 */
package com.qualelia.footballsession.model

class KeyFactor {
    var pk: Int = 0
    var title: String? = null
    var primary_theme: Int? = null
    var primary_theme_: PrimaryTheme? = null

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other == null || javaClass != other.javaClass) {
            return false
        }
        val otherFactor = other as KeyFactor
        return pk == otherFactor.pk
    }

    override fun hashCode(): Int {
        return java.util.Objects.hash(this.pk)
    }

    /**
     * A null title prints as an empty string rather than "null", which keeps text built from it
     * clean.
     */
    override fun toString(): String {
        return if (this.title == null) "" else this.title!!
    }
}
