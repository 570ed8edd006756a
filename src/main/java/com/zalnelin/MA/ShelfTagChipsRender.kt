package com.zalnelin.MA

import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import kotlin.jvm.internal.Ref

class ShelfTagChipsRender(
    private val names: List<String>,
    private val input: EditText,
    private val activity: MainActivity,
    private val container: LinearLayout,
    private val selected: MutableList<String>,
    private val changed: Ref.BooleanRef,
    private val scroll: ScrollView,
    private val result: Ref.ObjectRef<() -> Unit>
) : Function0<Unit> {
    /**
     * changed and result are shared Ref holders, so values renderShelfTagChips writes into them are seen by
     * everyone holding those Refs.
     */
    override fun invoke(): Unit = MainActivity.renderShelfTagChips(names, input, activity, container, selected, changed, scroll, result)
}
