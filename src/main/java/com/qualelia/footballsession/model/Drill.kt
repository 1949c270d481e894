/*
 * Models a drill whose related entities are stored as integer ids, while programmes_ holds
 * resolved Programme objects. Equality and hashing use only pk. Sorting puts unlocked drills
 * first, then higher coach rating, then higher primary theme id, and finally lower pk.
 */
package com.qualelia.footballsession.model

import com.google.gson.annotations.SerializedName

import java.util.Objects

class Drill : Comparable<Drill> {
    var pk = 0
    var title: String? = null
    var summary: String? = null
    var coach_rating: String? = null
    var diagram: String? = null
    var organization: String? = null
    var equipment: String? = null
    var variation_up: String? = null
    var variation_down: String? = null

    /**
     * The JSON key age_group fills this array of ids.
     */
    @SerializedName("age_group")
    var age_level: Array<Int>? = null

    @SerializedName("four_corners")
    var fourCorners: Array<Int>? = null
    var focus_areas: Array<Int>? = null
    var key_factors: Array<Int>? = null
    var purpose: Int? = null
    var learning_outcomes: Array<Int>? = null
    var phase: Int? = null
    var primary_theme: Int? = null
    var secondary_theme: Int? = null
    var unlocked = false
    var programmes_ = mutableListOf<Programme>()

    val coachRating: Int
        get() = coach_rating!!.toInt()

    @SerializedName(value = "programmes_field")
    var programmes: Array<Int>? = null
    override fun equals(other: Any?): Boolean {
        return if (this === other) true
        else if (other == null || other.javaClass != Drill::class.java) false
        else pk == (other as Drill).pk
    }

    override fun hashCode(): Int {
        return Objects.hashCode(pk)
    }

    override fun toString(): String {
        return title ?: ""
    }

    override fun compareTo(other: Drill): Int {
        if (unlocked && !other.unlocked) return -1
        else if (!unlocked && other.unlocked) return 1
        else {
            // The operands are reversed so higher ratings sort first; for example, a rating of 5
            // comes before 3.
            var dif = other.coachRating.compareTo(coachRating)
            if (dif == 0) {
                // This step is also reversed, so a larger primary theme id sorts earlier.
                dif = other.primary_theme!!.compareTo(primary_theme!!)
                // pk breaks any remaining tie in ascending order.
                if (dif == 0) dif = pk.compareTo(other.pk)
            }
            return dif
        }
    }
}
