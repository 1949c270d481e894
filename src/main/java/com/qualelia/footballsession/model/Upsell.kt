/*
 * Models an upsell entry for a mobile application; natural order sorts ascending by the order
 * field, so lower values come first.
 */
package com.qualelia.footballsession.model

class Upsell: Comparable<Upsell> {
    var pk: Int = 0
    var title: String = ""
    var content: String = ""
    var application: Int = 0
    var color: String = ""
    var application_: MobileApplication? = null
    var active: Boolean = false
    var logo: String = ""
    var order: Int = 0
    var android_id: String? = ""

    override fun compareTo(other: Upsell): Int =
        order.compareTo(other.order)
}
