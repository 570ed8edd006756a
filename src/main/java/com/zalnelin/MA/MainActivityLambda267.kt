package com.zalnelin.MA

import android.app.AlertDialog
import android.content.DialogInterface
import kotlin.jvm.internal.Ref

class MainActivityLambda267(
    private val activity: MainActivity,
    private val alertDialog: AlertDialog,
    private val ref: Ref.ObjectRef<String>,
    private val hsv: FloatArray,
    private val first: String,
    private val second: String
) : DialogInterface.OnShowListener {
    /**
     * Runs once the dialog is displayed. ref is a shared holder, so any value lambda267 stores
     * survives past this call.
     */
    override fun onShow(dialogInterface: DialogInterface): Unit = MainActivity.lambda267(activity, alertDialog, ref, hsv, first, second, dialogInterface)
}
