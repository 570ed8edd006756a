/*
 * Keeps the embedded browser's address field in step with each page that starts loading.
 */
package com.zalnelin.MA

import android.graphics.Bitmap
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText

class OpenEmbeddedBrowserWebClient(private val address: EditText) : WebViewClient() {
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        // The field is left alone while it has focus, so text the user is typing is not
        // overwritten; null or blank URLs are ignored.
        if (!url.isNullOrBlank() && !address.hasFocus()) address.setText(url)
    }
}
