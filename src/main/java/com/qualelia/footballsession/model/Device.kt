package com.qualelia.footballsession.model

import java.util.Date

/**
 * Describes a device by app id, title and update time, and sorts devices by title in String order.
 */
data class Device(var app_id: String?, var title: String?, var updated_at: Date?) :
    Comparable<Device> {
    override fun compareTo(other: Device): Int {
        return title!!.compareTo(other.title!!)
    }
}
