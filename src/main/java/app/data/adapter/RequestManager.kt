package app.data.adapter

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

/**
 * Picks a photo for a form: permission checks, the chooser and its result.
 */
class RequestManager(val activity: Activity, val fragment: Fragment) {

    open class LoadCallback {
        open fun onLoaded(success: Boolean, image: Bitmap?) {}
    }

    // Starts from the fragment, so that its onActivityResult gets the result
    inner class Launcher {
        fun launch(intent: Intent, requestCode: Int) = fragment.startActivityForResult(intent, requestCode)
    }

    val launcher = Launcher()
    var photoCallback: LoadCallback? = null
    var photoUri: Uri? = null

    fun checkPermission(permissions: Array<String>, grantedLog: String, deniedLog: String): Boolean {
        // An empty permission array counts as granted.
        val granted = permissions.all { ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED }
        Log.d(TAG, if (granted) grantedLog else deniedLog)
        return granted
    }

    // The picked image comes in the result's data, a camera photo in photoUri
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only request code 3 is handled; other results never reach photoCallback.
        if (requestCode != 3) return
        // The picked image's uri wins over photoUri. A cancelled result gives a null image.
        val image = if (resultCode == Activity.RESULT_OK) ImageViewer.decodeSampledBitmap(activity, data?.data ?: photoUri) else null
        // Success is whether decoding gave an image, so a failed decode reports false.
        photoCallback?.onLoaded(image != null, image)
    }

    companion object {
        private const val TAG = "--RequestManager"
    }
}
