/*
 * Contract for receiving the filtered, sorted resource list once loading finishes.
 */
package app.data

import com.qualelia.footballsession.model.Resource

interface ResourceListener {
    fun onResourcesLoaded(resources: List<Resource>)
}
