/*
 * Models a resource with its package and application links, ordered for display with unlocked
 * items first.
 */
package com.qualelia.footballsession.model

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

class Resource : Comparable<Resource> {
    var pk: Int = 0
    var title: String? = null
    var description: String? = null
    var file: String? = null
    var unlocked: Boolean = false
    var packages: Array<Int?>? = null
    /**
     * Gson fills this field from the JSON key mobile_applications.
     */
    @SerializedName("mobile_applications")
    var applications: Array<Int?>? = null
    var packages_: MutableList<Package> = ArrayList()
    var applications_: MutableList<MobileApplication> = ArrayList()

    override fun compareTo(other: Resource): Int {
        if (unlocked && !other.unlocked)
            return -1
        if (!unlocked && other.unlocked)
            return 1
        // String.valueOf turns a null title into the text null, so it sorts among titles starting
        // with n.
        return java.lang.String.valueOf(title).compareTo(java.lang.String.valueOf(other.title))
    }
}
