/*
 * Holds one payload parsed by Gson: fields with SerializedName read the named JSON key, and the
 * others read a key matching the Kotlin field name.
 */
package com.qualelia.footballsession.model

import com.google.gson.annotations.SerializedName

class Datas {
    @SerializedName("four_corners")
    var fourCorners = emptyArray<FourCorner>()

    @SerializedName("subscription_texts")
    var subscriptionTexts = emptyArray<SubscriptionText>()
    /**
     * Unlike most arrays here, packages stays null when the key is absent.
     */
    var packages: Array<Package>? = null

    @SerializedName("age_groups")
    var ageGroups = emptyArray<AgeGroup>()
    var positions = emptyArray<Position>()
    var upsells = emptyArray<Upsell>()

    @SerializedName("drills")
    var drills = emptyArray<Drill>()
    var mobile_applications: Array<MobileApplication>? = null
    var focus_areas = emptyArray<FocusArea>()
    var key_factors = emptyArray<KeyFactor>()
    var learning_outcomes = emptyArray<LearningOutcome>()
    var age_levels = emptyArray<AgeLevel>()
    var phases = emptyArray<Phase>()
    var programmes = emptyArray<Programme>()
    var purposes = emptyArray<Purpose>()
    var primary_themes = emptyArray<PrimaryTheme>()
    var secondary_themes = emptyArray<SecondaryTheme>()

    @SerializedName("drill_contents")
    var drill_contents: DrillContent? = null
}
