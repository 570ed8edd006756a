package com.zalnelin.MA

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

class MainActivityLambda278(
    private val container: LinearLayout,
    private val panel: LinearLayout,
    private val activity: MainActivity,
    private val label: String,
    private val textView: TextView
) : View.OnClickListener {
    /**
     * The clicked view goes last, after both layouts, the label and the text view captured at
     * construction.
     */
    override fun onClick(view: View): Unit = MainActivity.lambda278(container, panel, activity, label, textView, view)
}
