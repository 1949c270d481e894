/*
 * A four-corner entry carrying colour, score and definition; equality and hashing go by pk while
 * sorting goes by order.
 */
package com.qualelia.footballsession.model

class FourCorner: Comparable<FourCorner> {
    var pk: Int = 0
    var title: String? = null
    var color: String? = null
    var score: Float = 0f
    var order: Int = 0
    var definition: String? = null

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other == null || javaClass != other.javaClass) {
            return false
        }
        val f = other as FourCorner
        return pk == f.pk
    }

    /**
     * Ascending by order, so order 1 sorts before 3; two entries with equal order compare as 0
     * even when their pk differs and equals is false.
     */
    override fun compareTo(other: FourCorner): Int {
        return Integer.compare(order, other.order)
    }

    override fun hashCode(): Int {
        return java.util.Objects.hash(pk)
    }
}
