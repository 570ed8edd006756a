/*
 * Wraps openEmbeddedBrowserNavigate, with a fixed address field, WebView and activity, as a
 * no-argument function.
 */
package com.zalnelin.MA

import android.webkit.WebView
import android.widget.EditText

internal class OpenEmbeddedBrowserReloadNavigation(
    private val address: EditText,
    private val web: WebView,
    private val owner: MainActivity,
) : () -> Unit { override fun invoke() = openEmbeddedBrowserNavigate(address, web, owner) }
