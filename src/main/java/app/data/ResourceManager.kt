/*
 * Parses a resources JSON response into three maps keyed by primary key, then links each resource
 * to its package and application objects by looking up their keys. After parsing, every registered
 * listener receives the resources tied to the "Squirt Soccer" application, each marked locked or
 * unlocked. The maps are kept across responses: entries are overwritten by key but never removed.
 */
package app.data

import app.auth.AuthManager
import android.util.Log
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.qualelia.footballsession.model.MobileApplication
import com.qualelia.footballsession.model.Package
import com.qualelia.footballsession.model.Resource
import com.qualelia.footballsession.model.ResourcesData
import java.util.TreeMap

object ResourceManager : ResponseCallback {
    private const val TAG = "--ResourceManager"

    /**
     * TreeMap keeps entries ordered by primary key.
     */
    var resources: MutableMap<Int, Resource> = TreeMap()
    var applications: MutableMap<Int, MobileApplication> = TreeMap()
    var packages: MutableMap<Int, Package> = TreeMap()

    override fun onResult(response: String) {
        try {
            val gson: Gson = GsonBuilder().create()
            val data: ResourcesData = gson.fromJson(response, ResourcesData::class.java)

            // Applications and packages are stored first because the resource loop below resolves
            // keys against these maps.
            data.mobile_applications?.forEach { application ->
                applications[application.pk] = application
            }

            data.packages?.forEach { pkg ->
                packages[pkg.pk] = pkg
            }

            // Link each resource to its packages and applications by primary key.
            data.resources?.forEach { resource ->
                resources[resource.pk] = resource
                // A key missing from packages or applications makes !! throw; the catch below logs
                // it, and no listener is notified.
                resource.packages?.forEach { pkg ->
                    resource.packages_.add(packages[pkg]!!)
                }
                resource.applications?.forEach { application ->
                    resource.applications_.add(applications[application]!!)
                }
            }
            Log.d(TAG, "[[ Res Data Resource : ${data.resources?.size}")
            Log.d(TAG, "[[ Res Data MobileApplication : ${data.mobile_applications?.size}")
            Log.d(TAG, "[[ Res Data Package : ${data.packages?.size}")

            // Each listener gets its own mutable copy of the list.
            listeners.forEach { listener ->
                listener.onResourcesLoaded(getSquirtSoccerResources().toMutableList())
            }
        } catch (e: Exception) {
            Log.d(TAG, "[[ Res Data Loading ERROR : ${e.localizedMessage}")
            e.printStackTrace()
        }
    }

    var listeners: MutableList<ResourceListener> = mutableListOf()

    fun getSquirtSoccerResources(): List<Resource> {
        val squirtSoccerResources = mutableListOf<Resource>()
        resources.values.forEach { resource ->
            resource.applications_.forEach { mobileApplication ->
                if (mobileApplication.title == "Squirt Soccer") {
                    // Unlock state is recomputed on every call, not only at load time.
                    resource.unlocked = AuthManager.isUnlocked(resource)
                    squirtSoccerResources.add(resource)
                }
            }
        }
        // sorted() uses Resource's own Comparable order.
        return squirtSoccerResources.sorted()
    }
}
