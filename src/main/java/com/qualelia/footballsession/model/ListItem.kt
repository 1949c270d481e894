/*
 * Generic holder pairing an int type tag with two optional payloads.
 */
package com.qualelia.footballsession.model

data class ListItem<T, U>(
        var type: Int = 0,
        var obj: T? = null,
        var obj2: U? = null
) {
}
