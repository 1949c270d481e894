package app.form.template

import app.data.adapter.RequestManager
import com.qualelia.footballsession.model.Note

/**
 * Describes one item of a form: its type, texts, options and attached objects.
 */
data class FormItem(
        var type: Int = 0,
        var title: String = "",
        var label: String = "LABEL",
        var required: Boolean = true,
        var field: String? = "",
        var hint: String = "",
        var options: List<*>? = null,
        var helpText: String = "",
        var destination: PositionCallback? = null,
        var disabled: Boolean = false,
        var dependency: String = "",
        var requestManager: RequestManager? = null,
        var photoUrl: String? = null,
        var note: Note? = null
) {
    // The filter form's argument names
    constructor(type: Int, title: String, label: String, isRequired: Boolean, value: String?, options: List<*>?,
                parentKey: String = "", isDependent: Boolean = false) : this(type, title, label, isRequired, value, options = options, dependency = parentKey)
}
