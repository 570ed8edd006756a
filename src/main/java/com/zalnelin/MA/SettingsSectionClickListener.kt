package com.zalnelin.MA

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

class SettingsSectionClickListener(
    private val container: LinearLayout,
    private val panel: LinearLayout,
    private val activity: MainActivity,
    private val title: String,
    private val header: TextView
) : View.OnClickListener {
    /**
     * The clicked view goes last, after both layouts, the title and the text view captured at
     * construction.
     */
    override fun onClick(view: View): Unit = MainActivity.settingsSectionClicked(container, panel, activity, title, header, view)
}
