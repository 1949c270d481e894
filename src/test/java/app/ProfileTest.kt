/*
 * Drives the profile screen end to end under Robolectric. A signed-in user opens the form from the
 * drawer, and the floating button switches it between read-only and editing. Fields are changed by
 * typing, by a date dialog, or by child screens (OptionsFragment, NoteFragment) that return to the
 * form. Finishing is checked three ways: in the profile file read back by UserManager.loadProfile,
 * on SquirtServer through ApiClient.teamService.getProfile, and in the form reopened after home
 * resumes. Every test needs main before openProfile, and it needs row or input to force a layout
 * before reading any field.
 */
package app

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import app.AppTestSupport.launch
import app.AppTestSupport.signIn
import app.AppTestSupport.waitUntil
import app.data.ApiClient
import app.data.DataLoader
import app.data.UserManager
import app.documents.ProfileEditFragment
import app.form.template.NoteFragment
import app.form.template.OptionsFragment
import app.ui.main.HomeFragment
import com.footballsessions.squirtsoccer.android.R
import com.google.android.material.navigation.NavigationView
import com.qualelia.footballsession.model.Profile
import com.qualelia.footballsession.view.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.server.SquirtServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ProfileTest {

    /**
     * The same address is registered on SquirtServer in setUp and signed in by main, so the
     * profile request finds this user.
     */
    private val email = "ann@example.com"

    @Before
    fun setUp() {
        // AppTestSupport.setUp runs before the user is added, and the user must exist before main
        // signs in.
        AppTestSupport.setUp()
        SquirtServer.addUser(email, "ann smith", true)
    }

    private fun main(): MainActivity {
        signIn(email)
        // main returns only once both the positions and the profile name are loaded, so the form
        // opened next has data to show.
        return launch(MainActivity::class.java).also { waitUntil { DataLoader.positions.isNotEmpty() && UserManager.profile.name != null } }
    }

    private fun MainActivity.top() = supportFragmentManager.findFragmentById(R.id.fragment_container)

    private fun MainActivity.openProfile(): ProfileEditFragment {
        // performIdentifierAction runs the drawer item's action as if it were tapped, without
        // opening the drawer.
        findViewById<NavigationView>(R.id.drawer_view)!!.menu.performIdentifierAction(R.id.navigation_profile, 0)
        // The elvis binds tighter than the comparison, so this reads (childCount ?: 0) > 0; it
        // stays false while the top fragment is not the form or has no rows yet.
        waitUntil { (top() as? ProfileEditFragment)?.vRecycler?.childCount ?: 0 > 0 }
        return top() as ProfileEditFragment
    }

    private fun ProfileEditFragment.row(i: Int): View {
        // Unspecified measure specs and a 6000 px tall layout give every row of the form a holder;
        // a position left without one makes findViewHolderForAdapterPosition return null, and the
        // !! then throws.
        vRecycler.measure(0, 0)
        vRecycler.layout(0, 0, 1080, 6000)
        return vRecycler.findViewHolderForAdapterPosition(i)!!.itemView
    }

    /**
     * The positions used below are 1 name, 4 birth date, 5 preferred position and 9 goal, as the
     * final assertions show, and 3 is an optional field.
     */
    private fun ProfileEditFragment.input(i: Int): EditText = row(i).findViewById(R.id.field)!!

    private fun serverProfile(): Profile {
        var answer: Profile? = null
        // The handler stores whatever result arrives; a null result leaves answer null, so the
        // wait below does not end on that reply.
        ApiClient.teamService.getProfile(object : ApiClient.ResultHandler<Profile>() {
            override fun resultItem(success: Boolean, message: String?, result: Profile?) { answer = result }
        })
        waitUntil { answer != null }
        return answer!!
    }

    /** Drawer → Profile read-only; edit name, date of birth, position and goal; finish → profile file, server, and the form again after home's resume. */
    @Test
    fun editedProfileIsKeptInFileOnServerAndAfterResume() {
        val act = main()
        val form = act.openProfile()
        // The name registered as lower case "ann smith" is shown capitalised per word, and the
        // field is locked in read mode.
        assertEquals("Ann Smith", form.input(1).text.toString())
        assertFalse(form.input(1).isEnabled)
        // scrolling down and back binds rows to other rows' holders: each field keeps its own value
        form.vRecycler.run {
            // A viewport only 200 px tall forces scrolling 5000 px down and back to recycle
            // holders across rows; input(1) afterwards lays the list out at full height again.
            measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY))
            layout(0, 0, 1080, 200); scrollBy(0, 5000); scrollBy(0, -5000)
        }
        assertEquals("Ann Smith", form.input(1).text.toString())
        assertTrue(form.editMenuItem.isVisible && !form.finishedMenuItem.isVisible)

        // The first fab click enters edit mode, which enables the fields and shows the finish
        // item.
        form.fab.performClick()
        assertTrue(form.input(1).isEnabled && form.finishedMenuItem.isVisible)
        form.input(1).setText("Bob Jones")
        form.input(4).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).run {
            // DatePicker months are zero-based, so month 1 picks the second month of the year.
            updateDate(2001, 1, 3)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // The field shows the date as a weekday plus day, month and year, and it is polled until
        // the dialog's result lands.
        waitUntil { form.input(4).text.toString() == "Saturday, 3 February 2001" }

        form.input(5).performClick()
        waitUntil { (act.top() as? OptionsFragment)?.view != null }
        val list = act.top()!!.requireView().findViewById<ListView>(R.id.list)!!
        // The option text is read from the adapter rather than written into the test, so later
        // checks compare against what the list really offers at index 1.
        val option = list.adapter.getView(1, null, list)
        val position = (option as TextView).text.toString()
        list.performItemClick(option, 1, 1)
        // The form becomes visible again once the options screen has been replaced by it.
        waitUntil { form.isVisible }
        assertEquals(position, form.input(5).text.toString())

        form.input(9).performClick()
        waitUntil { (act.top() as? NoteFragment)?.view != null }
        (act.top() as NoteFragment).run { etNote.setText("Score more goals"); fab.performClick() }
        waitUntil { form.isVisible }
        assertEquals("Score more goals", form.input(9).text.toString())
        // The name typed before visiting two child screens survives, so the form keeps unsaved
        // edits across fragment switches.
        assertEquals("Bob Jones", form.input(1).text.toString())

        // The second fab click finishes editing and locks the fields again.
        form.fab.performClick()
        assertFalse(form.input(1).isEnabled)
        // Clearing the in-memory profile first makes loadProfile prove that the values come from
        // the file.
        UserManager.profile = Profile()
        val saved = UserManager.loadProfile()!!
        assertEquals(listOf("Bob Jones", "Saturday, 3 February 2001", position, "Score more goals"),
            listOf(saved.name, saved.birthDate, saved.preferred_position, saved.goal))
        // The upload is asynchronous, so the server is polled until the new name arrives, and then
        // it is fetched once more for the other fields.
        waitUntil { serverProfile().name == "Bob Jones" }
        val server = serverProfile()
        assertEquals(listOf("Saturday, 3 February 2001", position, "Score more goals"),
            listOf(server.birthDate, server.preferred_position, server.goal))

        // The old object is kept so that the !== check below detects home's resume replacing
        // UserManager.profile with a freshly loaded one.
        val before = UserManager.profile
        act.onBackPressed()
        waitUntil { act.top() is HomeFragment && UserManager.profile !== before }
        val again = act.openProfile()
        assertEquals(listOf("Bob Jones", "Saturday, 3 February 2001", position, "Score more goals"),
            listOf(1, 4, 5, 9).map { again.input(it).text.toString() })
    }

    /** The name is required: emptied, finished is disabled and saves nothing; optional fields may stay empty. */
    @Test
    fun emptiedRequiredFieldKeepsFinishedDisabled() {
        val act = main()
        val form = act.openProfile()
        form.fab.performClick()
        // Emptying optional field 3 leaves finish enabled, while emptying the required name then
        // disables both the finish item and the fab.
        form.input(3).setText("")
        assertTrue(form.finishedMenuItem.isEnabled)
        form.input(1).setText("")
        assertFalse(form.finishedMenuItem.isEnabled)
        assertFalse(form.fab.isEnabled)

        // Calling onOptionsItemSelected directly skips the disabled menu item; the form must stay
        // editable and must not write the profile file.
        form.onOptionsItemSelected(form.finishedMenuItem)
        assertTrue(form.input(1).isEnabled)
        assertFalse(File(act.filesDir, UserManager.profileFileName).exists())
        form.input(1).setText("Ann Jones")
        assertTrue(form.finishedMenuItem.isEnabled && form.fab.isEnabled)
    }

    /** The photo: asks for permissions first, then the picked image (the chooser's result) shows and goes to the server. */
    @Test
    fun pickedPhotoShowsAndIsSaved() {
        val act = main()
        val form = act.openProfile()
        form.fab.performClick()
        // Row 0 holds the avatar image that starts the photo flow.
        val avatar = form.row(0).findViewById<ImageView>(R.id.civ_user_photo)!!
        avatar.performClick()
        // generateSequence drains every intent started for a result until none is left, so one
        // check covers all of them: permission requests, and no chooser yet.
        val asked = generateSequence { shadowOf(act).nextStartedActivityForResult?.intent?.action }.toList()
        assertTrue(PackageManager.ACTION_REQUEST_PERMISSIONS in asked && Intent.ACTION_CHOOSER !in asked)

        // Once all three permissions are granted, the same click goes straight to the image
        // chooser.
        shadowOf(act.application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        avatar.performClick()
        val chooser = shadowOf(act).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.action)
        val image = File(act.cacheDir, "picked.png")
        // A 24 by 16 PNG is written to the cache and returned as the chooser's result; the avatar
        // must then hold a bitmap with those same dimensions.
        image.outputStream().use { Bitmap.createBitmap(24, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(act).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        val shown = (avatar.drawable as BitmapDrawable).bitmap
        assertEquals(24 to 16, shown.width to shown.height)

        form.fab.performClick()
        // Finishing uploads the photo; the server's photo_url is polled until it carries the
        // media/photos/ prefix.
        waitUntil { serverProfile().photo_url!!.startsWith("media/photos/") }
    }
}
