package app.form.template

/**
 * Hold a given list options adapter item value and position.
 */
class AdapterItemInfo {
    /**
     * Stays -1 until set; OptionsFragment fills it from its selectedPosition.
     */
    var value: Any? = null
    var position = -1
}
