/*
 * Shows a list of FormItem entries as form rows in a RecyclerView, where each item's type chooses
 * both its layout and its holder: type 5 is a photo row and every other type is a text row.
 * Binding copies item state into the views and attaches behaviour by type. Types 0 and 6 get text
 * watchers that write back into item.field. Types 1 to 4 open options, a destination, a note or a
 * date picker when the adapter is editable. Items are changed in place, so later binds and
 * isFormValid see the edits. After each edit or option selection, the host gets the change through
 * onFieldChanged and the current validity through setLoading.
 */
package app.form.template

import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Typeface
import android.provider.MediaStore
import android.text.Editable
import android.text.InputType
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.TextAppearanceSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.EditText
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import app.data.ApiClient
import app.data.adapter.RequestManager
import app.ui.progress.EmptyTextWatcher
import app.util.TextUtil
import com.footballsessions.squirtsoccer.android.R
import com.squareup.picasso.Picasso
import de.hdodenhof.circleimageview.CircleImageView
import java.text.DateFormat
import java.text.ParseException
import java.util.Calendar
import java.util.Date
import java.util.Locale

class FormFieldAdapter(context: Context, items: MutableList<FormItem>, var listener: FormActionListener,
                       var editable: Boolean): FilterableListAdapter<FormItem>(context, items), OptionCallbacks {

    /**
     * Opens a date picker for one item and writes the picked day back to both the EditText and
     * item.field as a UK full-style date string.
     */
    inner class DatePickerClickListener(private val item: FormItem, private val input: EditText): View.OnClickListener {

        private val calendar = Calendar.getInstance()
        private var date: Date? = null

        init {
            // The stored field is parsed in the same format that onDateSet writes. If the field is
            // null or does not parse, date stays null and the calendar keeps the current time.
            if (item.field != null) try {
                date = DateFormat.getDateInstance(DateFormat.FULL, Locale.UK).parse(item.field)
                calendar.time = date
            } catch (e: ParseException) {
                e.printStackTrace()
            }
        }

        override fun onClick(v: View) {
            // Without a stored date, start the picker 20 years back
            val year = calendar.get(Calendar.YEAR) - if (date == null) 20 else 0
            val month = calendar.get(Calendar.MONTH)
            val day = calendar.get(Calendar.DAY_OF_MONTH)
            // The dialog is shown only when the adapter still has a context.
            context?.let {
                val dialog = DatePickerDialog(it, DateSetListener(calendar), year, month, day)
                val datePicker = dialog.datePicker
                // Capping the picker at the current moment keeps future dates from being chosen.
                datePicker.maxDate = Date().time
                dialog.show()
            }
        }

        /**
         * The Calendar received here is the click listener's own instance, so onDateSet changes
         * the same calendar that later clicks read.
         */
        inner class DateSetListener(private val calendar: Calendar): DatePickerDialog.OnDateSetListener {

            override fun onDateSet(v: DatePicker, y: Int, m: Int, d: Int) {
                calendar.set(y, m, d)
                input.text = TextUtil.toEditable(DateFormat.getDateInstance(DateFormat.FULL, Locale.UK).format(calendar.time))
                // The stored value is formatted exactly like the displayed text, so the init parse
                // accepts it when the row is bound again.
                item.field = DateFormat.getDateInstance(DateFormat.FULL, Locale.UK).format(calendar.time)
            }
        }
    }

    /**
     * Opens an OptionsFragment for a choice field, passing this adapter's position and the adapter
     * itself as OptionCallbacks, so the choice returns through onSelected.
     */
    inner class OptionsClickListener(activity: FragmentActivity, private val position: Int,
                                               private val title: String?, private val subtitle: String?,
                                               private val options: Collection<*>?, private val listener: OptionCallbacks
    ) : View.OnClickListener {

        override fun onClick(view: View) {
            val optionsFragment = OptionsFragment().apply{
                this.title = this@OptionsClickListener.title
                // A null subtitle becomes an empty message rather than null.
                hangingMessage = this@OptionsClickListener.subtitle ?: ""
                selectedPosition = this@OptionsClickListener.position
                items = this@OptionsClickListener.options
                listener = this@OptionsClickListener.listener
            }
            this@FormFieldAdapter.listener.navigateTo(optionsFragment)
        }
    }

    /**
     * When the field loses focus, the input text is reset from item.field, which the text watcher
     * filled through TextUtil.toStorage. Nothing happens when focus is gained.
     */
    class FieldFocusListener(private val holder: FieldViewHolder,
                             private val item: FormItem) : View.OnFocusChangeListener {

        override fun onFocusChange(view: View, hasFocus: Boolean) {
            if (hasFocus) {
                // Do nothing
            } else {
                // Restore values here
                holder.input.text = item.field?.let { TextUtil.toEditable(it) }
            }

        }

    }

    /**
     * The viewType is item.type (see getItemViewType). Types 0 and 6 use the editable text layout,
     * type 5 the photo layout with a PhotoViewHolder, and all other types the plain text layout
     * with a FieldViewHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Set format of field here
        var layout = R.layout.t_textfield_editable
        when (viewType) {
            0, 6 -> layout = R.layout.t_textfield_editable
            5 -> layout = R.layout.t_photo
            else -> layout = R.layout.t_textfield
        }
        val view = LayoutInflater.from(context).inflate(layout, parent, false)
        return when (viewType) {
            5 -> PhotoViewHolder(view)
            else -> FieldViewHolder(view)
        }
    }

    /**
     * The item type doubles as the view type, so the type-to-layout mapping in onCreateViewHolder
     * and the type checks in onBindViewHolder must agree.
     */
    override fun getItemViewType(position: Int): Int {
        return items[position].type
    }

    /**
     * Called back from the options screen: it forwards the choice, reports the new validity and
     * then pops the options screen with onBackPressed. This requires the context to be a
     * FragmentActivity.
     */
    override fun onSelected(info: AdapterItemInfo) {
        this@FormFieldAdapter.listener.onFieldChanged(info)
        this@FormFieldAdapter.listener.setLoading(isFormValid())
        (context as FragmentActivity).onBackPressed()
    }

    /**
     * The host decides how each option is labelled in the options list.
     */
    override fun getLabel(info: AdapterItemInfo): String? {
        return this@FormFieldAdapter.listener.formatValue(info)
    }

    /**
     * Linear search by label. With duplicate labels the first match is returned, and null is
     * returned when nothing matches.
     */
    fun findItemByKey(key: String): FormItem? {
        for (count in items.indices) {
            if (items[count].label == key) {
                return items[count]
            }
        }
        return null
    }

    /**
     * Items with a non-blank dependency, collected once at construction. Items added to the list
     * later are not included.
     */
    val dependentItems: MutableList<FormItem> = mutableListOf()
    init {
        for (item in items) {
            if (item.dependency.isNotBlank()) {
                dependentItems.add(item)
            }
        }
    }

    /**
     * False as soon as any required item has a null or blank field. An empty list counts as valid.
     */
    fun isFormValid(): Boolean {
        for (item: FormItem in items) {
            if (item.required) {
                if (item.field.isNullOrBlank()) {
                    return false
                }
            }
        }
        return true
    }

    /**
     * Bitmap most recently loaded by PhotoPickClickListener. Once set, every photo row shows it
     * instead of loading photoUrl.
     */
    var photo: Bitmap? = null

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        // Binding a row updates the disabled flag of every dependent item whose dependency names
        // this row's label. A blank but non-null field disables them, while a null field enables
        // them. For example, field "" disables them and field null leaves them enabled. A
        // dependent row only shows the change when it is bound again itself.
        for (dependentItem in dependentItems) {
            if (dependentItem.dependency == item.label) {
                dependentItem.disabled = item.field != null && item.field!!.isBlank()
            }
        }


        if (holder is PhotoViewHolder) {
            // The remote photo is loaded with Picasso through ApiClient.buildUrl, with a
            // placeholder shown until it arrives.
            if (photo == null) {
                if (item.photoUrl != null) {
                    Picasso
                            .get()
                            .load(ApiClient.buildUrl(item.photoUrl!!))
                            .placeholder(R.drawable.ic_profile_photo)
                            .into(holder.avatar)
                }
            } else {
                holder.avatar.setImageBitmap(photo)
            }

            // Outside editable mode, the avatar loses its click listener, so a recycled view
            // cannot still open the picker.
            if (editable) {
                holder.instruction.visibility = View.VISIBLE
                holder.avatar.setOnClickListener(PhotoPickClickListener(item, holder))
            } else {
                holder.instruction.visibility = View.INVISIBLE
                holder.avatar.setOnClickListener(null)
            }
        }

        if (holder is FieldViewHolder) {
            // The previous watcher is removed before the text is set at the next steps. Otherwise
            // setting the text on a recycled holder would fire the old watcher and write into the
            // previous item's field.
            holder.watcher?.let { holder.input.removeTextChangedListener(it) }
            // Asterisk if required and optional special text format
            var label: CharSequence?
            label = if (item.required) {
                val ctx = context!!
                val labelText = item.label
                if (labelText != null) {
                    // Required labels get " *" with only the final character styled bold in the
                    // accent colour. For example, "Email" becomes "Email *" (length 7), and the
                    // span covers index 6 to 7.
                    val spannable: Spannable = SpannableString(labelText + " *")
                    spannable.setSpan(TextAppearanceSpan(null, Typeface.BOLD, -1, ColorStateList.valueOf(ContextCompat.getColor(ctx,
                            R.color.colorAccent)), null), spannable.length - 1, spannable.length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    spannable
                } else {
                    SpannableString(labelText)
                }
            } else {
                item.label
            }
            holder.label.text = label
            holder.input.text = item.field?.let { TextUtil.toEditable(it) }
            // Hints appear only in editable mode.
            holder.input.hint = if (editable) item.hint else ""
            if (editable && !item.disabled) {
                context?.let { holder.label.setTextColor(ContextCompat.getColor(it, R.color.colorTitleText)) }
                holder.input.isEnabled = true
                holder.input.setTextColor(context?.getColor(R.color.colorTitleText)!!)
            } else {
                context?.let { holder.label.setTextColor(ContextCompat.getColor(it, R.color.light_blue_grey)) }
                holder.input.isEnabled = false
                holder.input.inputType = InputType.TYPE_NULL
                holder.input.setTextColor(context?.getColor(R.color.light_blue_grey)!!)
            }
            // Type 6 gets a phone keypad. Every other type gets capitalised-word person-name
            // input.
            if (item.type == 6) {
                holder.input.inputType = InputType.TYPE_CLASS_PHONE
            } else {
                holder.input.inputType = InputType.TYPE_TEXT_FLAG_CAP_WORDS or InputType.TYPE_TEXT_VARIATION_PERSON_NAME
            }
            // Long-text rows show the note's text instead of item.field, wrapping over up to five
            // lines.
            if (item.type == 3) {
                // Long text
                var text: Editable? = null
                if (item.note != null && item.note!!.text != null) {
                    text = TextUtil.toEditable(item.note!!.text)
                }
                holder.input.text = text
                holder.input.canScrollHorizontally(0)
                holder.input.isSingleLine = false
                holder.input.maxLines = 5
            }
            // For types 0 and 6, each keystroke stores the converted text in item.field and sends
            // an AdapterItemInfo carrying only that value. It also rechecks isFormValid. The
            // watcher is kept on the holder so the next bind can detach it.
            if (item.type == 0 || item.type == 6) {
                holder.input.addTextChangedListener(object: EmptyTextWatcher() {
                    override fun onTextChanged(beforeCursor: CharSequence?, start: Int, before: Int, count: Int) {
                        item.field = TextUtil.toStorage(holder.input.text.toString())
                        val info = AdapterItemInfo()
                        info.value = item.field
                        this@FormFieldAdapter.listener.onFieldChanged(info)
                        this@FormFieldAdapter.listener.setLoading(isFormValid())
                    }
                }.also { holder.watcher = it })
                holder.input.onFocusChangeListener = FieldFocusListener(holder, item)
            }
            // Type 7 is shown as a bold heading: the input is hidden and the field value replaces
            // the label set above. Other types restore the visible input and the normal typeface,
            // since holders are reused.
            if (item.type == 7) {
                holder.input.visibility = View.GONE
                holder.label.setTextColor(context!!.getColor(R.color.colorTitleText))
                holder.label.text = item.field
                holder.label.typeface = Typeface.DEFAULT_BOLD
            } else {
                holder.input.visibility = View.VISIBLE
                holder.label.typeface = Typeface.DEFAULT
            }
            // Click behaviour exists only for types 1 to 4 in editable mode. Every other case
            // clears the listener so a recycled view does not keep an earlier row's handler.
            if (editable && (item.type == 4 || item.type == 1 || item.type == 2 || item.type == 3)) {
                if (item.type == 1) {
                    // A copy of the options is passed, along with the item's title and helpText as
                    // the subtitle.
                    holder.input.setOnClickListener(OptionsClickListener(context as FragmentActivity,
                            position, item.title, item.helpText, item.options?.toMutableList(), this))
                }
                if (item.type == 2) {
                    holder.input.setOnClickListener(object: View.OnClickListener {
                        override fun onClick(view: View) {
                            // The destination is told this row's position, and then it is opened
                            // only if it is a Fragment. Otherwise the click does nothing more.
                            item.destination?.onPosition(position)
                            this@FormFieldAdapter.listener.navigateTo(item.destination as? Fragment ?: return)
                        }
                    })
                }
                if (item.type == 3) {
                    holder.input.setOnClickListener(object: View.OnClickListener {
                        override fun onClick(view: View) {
                            // With no note on the item, the lambda returns before anything is
                            // opened.
                            this@FormFieldAdapter.listener.navigateTo(
                                NoteFragment().apply { note = item.note ?: return })
                        }
                    })
                }
                // Set picker dialog
                if (item.type == 4) {
                    holder.input.setOnClickListener(DatePickerClickListener(item, holder.input))
                }
            } else {
                holder.input.setOnClickListener(null)
            }
        }
    }

    /**
     * Starts picking or taking a profile photo through the item's requestManager. Nothing happens
     * if that manager is null.
     */
    inner class PhotoPickClickListener(private val item: FormItem, private val holder: PhotoViewHolder): View.OnClickListener {

        /**
         * On success, the bitmap is kept in the adapter's photo so rebinding shows it, and the
         * avatar's background is cleared. A failure leaves the view unchanged.
         */
        inner class PhotoLoadCallback: RequestManager.LoadCallback() {

            override fun onLoaded(success: Boolean, image: Bitmap?) {
                if (success) {
                    photo = image
                    holder.avatar.background = null
                    holder.avatar.setImageBitmap(image)
                }
            }

        }

        override fun onClick(view: View) {
            item.requestManager?.photoCallback = PhotoLoadCallback()
            item.requestManager?.let {
                // All three permissions are checked before any request is made. The chooser opens
                // only if all were already granted at the time of the tap, so after granting, the
                // user has to tap again.
                val readPermission = arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                var readPermissionReturn = it.checkPermission(readPermission, "Read granted", "Read revoked")
                if (!readPermissionReturn) {
                    ActivityCompat.requestPermissions(it.activity, readPermission, 1)
                }

                val writePermission = arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                var writePermissionReturn = it.checkPermission(writePermission, "Write granted", "Write revoked")
                if (!writePermissionReturn) {
                    ActivityCompat.requestPermissions(it.activity, writePermission, 2)
                }

                val cameraPermission = arrayOf(android.Manifest.permission.CAMERA)
                var cameraPermissionReturn = it.checkPermission(cameraPermission, "CAMERA granted", "CAMERA revoked")
                if (!cameraPermissionReturn) {
                    ActivityCompat.requestPermissions(it.activity, cameraPermission, 2)
                }

                // Combines a gallery pick with a camera capture in one chooser.
                if (readPermissionReturn && writePermissionReturn && cameraPermissionReturn) {
                    val pickIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                    val chooserIntent = Intent.createChooser(pickIntent, "Select Image")
                    val pendingIntents: Array<Intent?> = arrayOfNulls(1)
                    val values = ContentValues()
                    values.put(MediaStore.Images.Media.TITLE, "new-photo-name.jpg")
                    values.put(
                            MediaStore.Images.Media.DESCRIPTION,
                            "Image capture by camera"
                    )
                    // An empty MediaStore entry is created first, so the camera has a Uri to write
                    // into through EXTRA_OUTPUT. That Uri is kept on the request manager as
                    // photoUri.
                    it.photoUri = it.activity.contentResolver
                            .insert(
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    values
                            )
                    val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, it.photoUri)
                    intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1)
                    intent.putExtra("source", 2)
                    pendingIntents[0] = intent
                    // EXTRA_INITIAL_INTENTS adds the camera capture as an extra choice next to the
                    // pick targets.
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, pendingIntents)
                    it.launcher.launch(chooserIntent, 3)
                } else {
                    // Any missing permission is reported at once as a failed load.
                    it.photoCallback!!.onLoaded(false, null)
                }
            }
        }
    }

    /**
     * Holds the label and input of a text row. watcher records the TextWatcher currently attached
     * so onBindViewHolder can remove it.
     */
    class FieldViewHolder internal constructor(view: View) : ViewHolder(view) {
        val label: TextView = itemView.findViewById(R.id.label)
        val input: EditText = itemView.findViewById(R.id.field)
        var watcher: TextWatcher? = null

    }

    class PhotoViewHolder internal constructor(view: View): ViewHolder(view) {
        val avatar: CircleImageView = itemView.findViewById(R.id.civ_user_photo)
        val instruction: TextView = itemView.findViewById(R.id.tv_instruction)
    }

}
