/*
 * Defers colour-dialog setup until the dialog is on screen. It then passes the activity, the
 * dialog, the shared colour holder, the hsv array, the key, the title and the shown dialog
 * interface to MainActivity.colorDialogShown.
 */
package com.zalnelin.MA

import android.app.AlertDialog
import android.content.DialogInterface
import kotlin.jvm.internal.Ref

class ColorDialogShowListener(
    private val activity: MainActivity,
    private val alertDialog: AlertDialog,
    private val colorRef: Ref.ObjectRef<String>,
    private val hsv: FloatArray,
    private val key: String,
    private val title: String
) : DialogInterface.OnShowListener {
    /**
     * Runs once the dialog is displayed. colorRef is a shared holder, so any value colorDialogShown stores
     * survives past this call.
     */
    override fun onShow(dialogInterface: DialogInterface): Unit = MainActivity.colorDialogShown(activity, alertDialog, colorRef, hsv, key, title, dialogInterface)
}
