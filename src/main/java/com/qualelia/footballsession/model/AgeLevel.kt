/*
 * Models an age level that belongs to an age group, equal by pk and sorted by order; the nested
 * Item pairs a title with an order so it can be sorted and displayed.
 */
package com.qualelia.footballsession.model

import java.util.Objects

class AgeLevel : Comparable<AgeLevel> {
    var ageGroup_: AgeGroup? = null
    var pk = 0
    /**
     * Starts at -1 until a group id is assigned.
     */
    var age_group = -1
    var title: String? = null
    var order = 0

    class Item(var title: String, var order: Int) : Comparable<Item> {
        override fun toString(): String {
            return title
        }

        override fun compareTo(other: Item): Int {
            return order.compareTo(other.order)
        }
    }

    override fun equals(other: Any?): Boolean {
        return if (this === other) true
        else if (other == null || other.javaClass != AgeLevel::class.java) false
        else pk == (other as AgeLevel).pk
    }

    override fun hashCode(): Int {
        return Objects.hash(pk)
    }

    override fun toString(): String {
        // Renders as the level title, two spaces, a slash, two spaces and the group title;
        // ageGroup_ must be set before this is called.
        return "$title  /  ${ageGroup_!!.title}"
    }

    override fun compareTo(other: AgeLevel): Int {
        return order.compareTo(other.order)
    }
}
