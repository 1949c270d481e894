/*
 * A learning outcome whose primary theme id is a non-null Int defaulting to 0, alongside the
 * optional resolved theme object.
 */
package com.qualelia.footballsession.model

class LearningOutcome {
    var pk: Int = 0
    var title: String? = null
    var primary_theme: Int = 0
    var primary_theme_: PrimaryTheme? = null // foreign key relationship

    /**
     * Identity rests on pk only, the same value hashCode uses, so equal objects always hash alike.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other == null || javaClass != other.javaClass) {
            return false
        }
        val otherOutcome = other as LearningOutcome
        return pk == otherOutcome.pk
    }

    override fun hashCode(): Int {
        return java.util.Objects.hash(pk)
    }

    override fun toString(): String {
        return if (title == null) "" else title!!
    }
}
