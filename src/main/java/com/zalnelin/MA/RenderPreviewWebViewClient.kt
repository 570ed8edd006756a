package com.zalnelin.MA

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import java.io.ByteArrayInputStream

/**
 * Keeps the preview self-contained: images, styles and scripts it references all resolve to empty
 * text.
 */
class RenderPreviewWebViewClient : WebViewClient() {
    // Every resource request of the preview gets an empty response.
    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse =
        WebResourceResponse("text/plain", "utf-8", ByteArrayInputStream(byteArrayOf()))

    // Navigation away from the rendered preview is always blocked.
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean = true
}
