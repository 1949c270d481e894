/*
 * Plain holder for a numeric key and an optional title.
 */
package com.qualelia.footballsession.model

class Package {
    var pk: Int = 0
    var title: String? = null
}
