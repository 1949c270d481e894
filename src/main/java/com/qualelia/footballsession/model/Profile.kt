/*
 * Holds a user's profile as plain fields, with the birth date shown as text and the photo kept as
 * Base64 JPEG text.
 */
package com.qualelia.footballsession.model

import app.util.TextUtil

import android.graphics.Bitmap
import android.util.Base64

import java.io.ByteArrayOutputStream
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class Profile {
    var name: String? = null
        get() {
            return if (field != null)
                TextUtil.capitalizeWords(field!!)
            else
                field
        }
    var photo_url: String? = ""
    var fav_team: String? = ""
    var cur_club: String? = ""
    var main_club: String? = null
    var free_user_package: String? = ""
    var qualification: String? = null
    var preferred_position: String? = ""
    var photo: String? = ""
    var goal: String? = null
    var dob: Date? = null
    /**
     * Formats dob in the full-length UK date style, which includes the weekday; without a dob it
     * yields an empty string.
     */
    val birthDate: String? get() {
        return if (dob != null) {
            val dateFormat = SimpleDateFormat.getDateInstance(DateFormat.FULL, Locale.UK)
            dateFormat.format(dob)
        } else {
            ""
        }
    }

    var marketingOptIn: Boolean = false
    var termsPolicyAgree: Boolean = false
    var telephone: String? = null
    var email: String? = null

    /**
     * Compresses at JPEG quality 100 and stores the bytes as Base64 text with DEFAULT flags, which
     * wrap lines; null clears photo to an empty string.
     */
    fun setPhoto(photo: Bitmap?) {
        if (photo != null) {
            val stream = ByteArrayOutputStream()
            photo.compress(Bitmap.CompressFormat.JPEG, 100, stream)
            this.photo = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT)
        } else
            this.photo = ""
    }
}
