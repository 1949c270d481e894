/*
 * Shows the About screen. It inflates the drawer's about layout, and once the view exists it sets
 * the host activity's title and fills four text fields from string resources: the version, the
 * build number, the developer name and the license text.
 */
package app.documents

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.footballsessions.squirtsoccer.android.R
import com.qualelia.footballsession.view.MainActivity

class AboutFragment : Fragment() {
    override fun onCreateView(
        layoutInflater: LayoutInflater,
        viewGroup: ViewGroup?,
        bundle: Bundle?
    ): View? {
        return layoutInflater.inflate(R.layout.f_drawer_about, viewGroup,
            false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        // The cast throws ClassCastException if any activity other than MainActivity hosts this
        // fragment.
        val mainActivity = activity as MainActivity
        mainActivity.setTitle(getString(R.string.about))
        val versionView: TextView = view.findViewById(R.id.tv_version)
        val buildView: TextView = view.findViewById(R.id.tv_build)
        val developerView: TextView = view.findViewById(R.id.tv_developer)
        val copyrightView: TextView = view.findViewById(R.id.tv_company)
        val versionFormat = getString(R.string.version)
        // The version and build values are literals in this code, placed into the version and
        // build format strings.
        versionView.text = String.format(versionFormat, "1.0(#6)")
        val buildFormat = getString(R.string.build)
        buildView.text = String.format(buildFormat, 6)
        developerView.text = getString(R.string.corporate_name)
        copyrightView.text = getString(R.string.license)
    }
}
