/*
 * Callbacks a form host implements to receive field changes, navigation, validity and value
 * formatting.
 */
package app.form.template

import androidx.fragment.app.Fragment

interface FormActionListener {

    fun onFieldChanged(info: AdapterItemInfo)

    fun navigateTo(fragment: Fragment)

    fun setLoading(enable: Boolean)

    fun formatValue(info: AdapterItemInfo): String?

}
