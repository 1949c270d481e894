package app.form.template

/**
 * Interface definition for a callback which indicates an option has been selected.
 */
interface OptionCallbacks {
    /**
     * Called when the user selects an option the OptionsFragment
     */
    fun onSelected(item: AdapterItemInfo)

    /**
     * Allow fragment using options fragment to customize item label
     *
     * @param item Item to render the label for
     * @return Label resolved for the item
     */
    fun getLabel(item: AdapterItemInfo): String?
}
