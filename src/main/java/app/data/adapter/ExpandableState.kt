package app.data.adapter

import android.util.SparseBooleanArray
import android.util.SparseIntArray

/**
 * Collection of states used to perform the expand/collapse animations.
 */
class ExpandableState {

    // position of selected item
    var selectedPosition = 0
    // items animation values
    var animatedHeights = SparseIntArray()
    // measured heights for items
    var measuredHeights = SparseIntArray()
    // state of items
    var expandedItems = SparseBooleanArray()
    // animation state for items
    var animatingItems = SparseBooleanArray()
}
