// Stand-in for PhotoView (com.github.chrisbanes:PhotoView, JitPack only), not served here: a plain
// AppCompatImageView; pinch and double-tap zoom are not rebuilt.
package com.github.chrisbanes.photoview

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

open class PhotoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : AppCompatImageView(context, attrs, defStyle)
