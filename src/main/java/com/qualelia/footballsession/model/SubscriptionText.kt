/*
 * Holds display text for a subscription package, defaulting to hyphens; toString shows the title.
 */
package com.qualelia.footballsession.model

import com.google.gson.annotations.SerializedName

import java.util.Objects

class SubscriptionText {
    var pk: Int = 0
    var packageObject: Package? = null
    var title: String = "-"
    var description: String = "-"
    var content: String = "-"
    /**
     * Gson reads this from the JSON key package; default -1.
     */
    @SerializedName("package")
    var packageId: Int = -1

    override fun hashCode(): Int {
        return Objects.hash(pk)
    }

    override fun toString(): String {
        return title
    }

}
