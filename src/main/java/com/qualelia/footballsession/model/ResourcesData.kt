/*
 * Groups arrays of packages, mobile applications and resources into one object.
 */
package com.qualelia.footballsession.model

class ResourcesData {
    var packages: Array<Package>? = null
    var mobile_applications: Array<MobileApplication>? = null
    var resources: Array<Resource>? = null
}
