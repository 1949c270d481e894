/*
 * Holds five optional, mutable selections, can copy them into a fresh Filter, and writes four of
 * their titles into a Bundle of strings.
 */
package com.qualelia.footballsession.model

import android.os.Bundle

data class Filter (
        var ageGroup: AgeGroup? = null,
        var programme: Programme? = null,
        var ageLevel: AgeLevel? = null,
        var theme: PrimaryTheme? = null,
        var phase: Phase? = null
) {
    /**
     * Copies each field reference into a new Filter, so reassigning a field on the copy leaves
     * this one untouched while the referenced objects stay shared.
     */
    fun newFilter(): Filter {
        val filter = Filter()
        filter.ageGroup = this.ageGroup
        filter.programme = this.programme
        filter.ageLevel = this.ageLevel
        filter.theme = this.theme
        filter.phase = this.phase
        return filter
    }

    /**
     * ageGroup is left out; a null selection or null title is stored as an empty string, so all
     * four keys are always present.
     */
    fun onCreateAnalyticsBundle(): Bundle {
        val bundle = Bundle()
        bundle.putString("programme", programme?.title ?: "")
        bundle.putString("age_level", ageLevel?.title ?: "")
        bundle.putString("primary_theme", theme?.title ?: "")
        bundle.putString("method_of_practice", phase?.title ?: "")
        return bundle
    }
}
