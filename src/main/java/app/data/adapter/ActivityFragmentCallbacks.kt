package app.data.adapter

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager

class ActivityFragmentCallbacks(var activity: AppCompatActivity) : FragmentManager.FragmentLifecycleCallbacks()
