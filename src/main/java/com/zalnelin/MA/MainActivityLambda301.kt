package com.zalnelin.MA

import android.widget.EditText
import java.io.File
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class MainActivityLambda301(
    private val activity: MainActivity,
    private val settings: JSONObject,
    private val nameInput: EditText,
    private val valueInput: EditText,
    private val counter: Ref.IntRef,
    private val file: File,
    private val defaults: JSONObject
) : Function0<Unit> {
    /**
     * counter is a shared IntRef, so changes lambda301 makes persist between invocations and are
     * visible to its creator.
     */
    override fun invoke(): Unit = MainActivity.lambda301(activity, settings, nameInput, valueInput, counter, file, defaults)
}
