package app.data.adapter

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.exifinterface.media.ExifInterface
import com.footballsessions.squirtsoccer.android.R
import com.github.chrisbanes.photoview.PhotoView
import com.squareup.picasso.Picasso
import java.io.FileNotFoundException

object ImageViewer {

    /**
     * Returns null for a null Uri; otherwise decodes a downsampled bitmap of about 2 megapixels or
     * less, rotated by EXIF.
     */
    fun decodeSampledBitmap(context: Context, imageUri: Uri?): Bitmap? {

        if (imageUri == null) {
            return null
        }

        // First decode with inJustDecodeBounds=true to check dimensions only
        val options = BitmapFactory.Options().apply {
            // The bounds-only pass fills outWidth and outHeight without allocating pixels.
            inJustDecodeBounds = true
        }

        // The stream is opened again for each pass because each decode consumes it.
        context.contentResolver.openInputStream(imageUri).use { imageStream ->
            BitmapFactory.decodeStream(imageStream, null, options)
        }

        // Images with a side longer than 1024 px get scaled down
        val height: Int = options.outHeight
        val width: Int = options.outWidth

        var inSampleSize = 1

        if (height > 1024 || width > 1024) {

            // Ratios are rounded, so a 1500 px side gives 1, not 2.
            val heightRatio: Int = Math.round(height.toFloat() / 1024.toFloat())
            val widthRatio: Int = Math.round(width.toFloat() / 1024.toFloat())

            // The smaller ratio keeps the shorter side near 1024 px. For 4000x3000, the ratios are
            // 4 and 3, so the result is 3.
            inSampleSize = if (heightRatio < widthRatio) heightRatio else widthRatio

            // This offers some additional logic in case the provided image has
            // an extreme width to height ratio. While unlikely, it is possible
            // that the width and height could still be to large in this case,
            // and this makes sure that the final decoded bitmap could fit into
            // memory
            val totalPixels = (width * height).toFloat()
            val totalReqPixelsCap = (1024 * 1024 * 2).toFloat() // 2mpx is considered to be
            // large hence we scale the bitmap a bit
            while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
                // For 10000x1100, the start is 1, and 11M pixels exceeds the 2,097,152 cap. At 2
                // there are 2.75M, still too many. It stops at 3 with 1.22M.
                inSampleSize++
            }

        }

        // The decoder may round this down to a power of two, so 3 can decode as 2.
        options.inSampleSize = inSampleSize
        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false

        return context.contentResolver.openInputStream(imageUri).use { imageStream ->
            val scaledBmp = BitmapFactory.decodeStream(imageStream, null, options)
            // EXIF is read from a fresh stream, since the decode has consumed this one.
            rotateByExif(context, scaledBmp, imageUri)
        }

    }

    @Throws(FileNotFoundException::class)
    fun rotateByExif(context: Context, bitmap: Bitmap?, imageUri: Uri): Bitmap? {
        // Without a readable stream, the bitmap is returned unrotated.
        val imageStream = context.contentResolver.openInputStream(imageUri) ?: return bitmap
        return imageStream.use {
            val exif = ExifInterface(it)
            val orientation: Int = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            val rotationAmount: Float
            // Only pure rotations are handled; mirrored orientations return the bitmap unchanged.
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> rotationAmount = 90f
                ExifInterface.ORIENTATION_ROTATE_270 -> rotationAmount = 270f
                ExifInterface.ORIENTATION_ROTATE_180 -> rotationAmount = 180f
                else -> {
                    // default is no rotation so return
                    // the bitmap immediately
                    return bitmap
                }
            }
            val rotationMatrix = Matrix()
            rotationMatrix.postRotate(rotationAmount)
            val rotatedBitmap: Bitmap = Bitmap.createBitmap(bitmap!!, 0, 0, bitmap.width, bitmap.height,
                                           rotationMatrix, true)
            // The input bitmap is recycled, so callers must use only the returned one.
            bitmap.recycle()
            rotatedBitmap
        }
    }

    /**
     * With neither argument, the dialog opens with an empty photo view.
     */
    fun showImageDialog(context: Context, imageUrl: String? = null, bitmap: Bitmap? = null) {

        val pictureView = View.inflate(context, R.layout.d_photo, null)
        val photoView = pictureView.findViewById<PhotoView>(R.id.pv_photoview)
        imageUrl?.apply {
            val requestCreator = Picasso.get().load(imageUrl)
            requestCreator.placeholder(R.mipmap.ic_launcher)
            requestCreator.into(photoView, null)
        }
        bitmap?.apply {
            photoView.setImageBitmap(bitmap)
        }
        val pictureDialog = AlertDialog.Builder(context, R.style.style_image_dialog)
            .setView(pictureView)
            .create()
        pictureDialog.setCancelable(true)

        // Transparent background
        pictureDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        pictureDialog.show()

        // sets a listener to close the dialog if the image is clicked
        photoView.setOnClickListener(DismissOnClickListener(pictureDialog))

    }
}
