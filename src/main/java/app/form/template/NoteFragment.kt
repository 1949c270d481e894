/*
 * Edits the text of a Note that the caller assigns to note before the view is created.
 * onViewCreated binds the field and attaches a watcher that writes each edit back into note.text.
 * onActivityCreated runs after that and fills the field with the formatted text, so the watcher
 * also stores the formatted form in note.text. The button hides the keyboard and goes back.
 */
package app.form.template

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.Fragment
import com.footballsessions.squirtsoccer.android.R
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.analytics.FirebaseAnalytics
import com.qualelia.footballsession.model.Note
import app.data.adapter.KeyboardUtils
import app.ui.progress.EmptyTextWatcher
import app.util.TextUtil

class NoteFragment : Fragment() {

    lateinit var note: Note
    lateinit var etNote: EditText
    lateinit var fab: FloatingActionButton

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.ft_note, container, false)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        if (!hidden) {
            // A blank title leaves the activity's current title as it is.
            if (note.title.isNotBlank()) {
                activity?.setTitle(note.title)
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // A null note text leaves the field empty.
        etNote.setText(note.text?.let { text -> TextUtil.formatText(text) })

        if (note.title.isNotBlank()) {
            activity?.setTitle(note.title)
        }

    }

    override fun onPause() {
        super.onPause()
        // Hides the keyboard whenever the fragment leaves the foreground, including on back
        // navigation.
        KeyboardUtils.hideKeyboard(requireActivity())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        activity?.let { activity ->
            val title = note.title
            Log.d("ANALYTIC-byScreen", "$title")
            if (title != null) {
                FirebaseAnalytics.getInstance(activity).setCurrentScreen(activity, title, null)
            }
        }

        etNote = view.findViewById(R.id.et_note)
        etNote.addTextChangedListener(object : EmptyTextWatcher() {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                note.text = etNote.text.toString()
            }
        })

        // A null hint keeps the hint from the layout.
        note.hint?.let { hint -> etNote.hint = hint }
        fab = view.findViewById(R.id.fab)
        fab.setOnClickListener {
            activity?.let { ctx -> KeyboardUtils.hideKeyboard(ctx) }
            activity?.onBackPressed()
        }
    }

}
