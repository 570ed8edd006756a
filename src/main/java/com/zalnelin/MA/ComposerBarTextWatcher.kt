/*
 * Recomputes the composer bar's fullscreen affordance after every text change, using
 * composerBarUpdateFullscreenAffordance. The last shown flag, line count and height live in Ref
 * holders that persist between calls, so each run can compare against the previous one. The same
 * update runs three times for each change: at once, after pending messages on the view's handler,
 * and on the next animation frame.
 */
package com.zalnelin.MA

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

class ComposerBarTextWatcher(
    private val edit: EditText,
    private val owner: MainActivity,
    private val lastShow: Ref.BooleanRef,
    private val lastLines: Ref.IntRef,
    private val lastHeight: Ref.IntRef,
    private val full: ImageButton,
    private val editParams: FrameLayout.LayoutParams,
    private val stage: FrameLayout,
    private val actionsParams: LinearLayout.LayoutParams,
    private val actions: FrameLayout,
    private val bar: LinearLayout,
) : TextWatcher {
    /**
     * Only onTextChanged reacts; the other two callbacks do nothing.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun afterTextChanged(s: Editable?) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        composerBarUpdateFullscreenAffordance(owner, edit, lastShow, lastLines, lastHeight, full, editParams, stage, actionsParams, actions, bar)
        // The posted runs happen after the current pass, so they can see the line count and height
        // that layout produces for the new text.
        edit.post { composerBarUpdateFullscreenAffordance(owner, edit, lastShow, lastLines, lastHeight, full, editParams, stage, actionsParams, actions, bar) }
        edit.postOnAnimation { composerBarUpdateFullscreenAffordance(owner, edit, lastShow, lastLines, lastHeight, full, editParams, stage, actionsParams, actions, bar) }
    }
}
