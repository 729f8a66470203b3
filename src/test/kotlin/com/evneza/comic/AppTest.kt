/*
 * Checks the activity's WebView wiring: the start page served from the app's assets, the
 * JavaScript confirm and alert dialogs, links that leave the asset host, and the back key.
 * dialogResult opens a dialog through the chrome client, acts on the latest AlertDialog, then runs
 * the main looper so the button callbacks reach the JsResult before it is read.
 */
package com.evneza.comic

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.JsResult
import com.evneza.comic.WebViewHost.Companion.request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Jobs 1, 12 and 13: the start, the page's dialogs, links to other hosts and the back key. */
@RunWith(RobolectricTestRunner::class)
class AppTest : AppTestBase() {
    @Test
    fun startLoadsThePageFromTheAssets() {
        val url = "https://appassets.androidplatform.net/assets/www/index.html"
        // The start URL is on the asset host, so the page is served by the client's interceptor
        // rather than the network.
        assertEquals(url, shadowOf(webView).lastLoadedUrl)
        val resp = webView.webViewClient.shouldInterceptRequest(webView, request(url))!!
        assertEquals("text/html", resp.mimeType)
        val expected = activity.assets.open("www/index.html").use { it.readBytes() }
        assertTrue(expected.contentEquals(resp.data.readBytes()))
        // An asset that does not exist gives null, leaving the request to the WebView.
        assertEquals(null, webView.webViewClient.shouldInterceptRequest(webView, request("https://appassets.androidplatform.net/assets/www/none.html")))
    }

    /** True once the dialog confirms the JsResult, false once it cancels it (Robolectric records cancel). */
    private fun dialogResult(open: (JsResult) -> Boolean, act: (AlertDialog) -> Unit): Boolean? {
        var confirmed: Boolean? = null
        val result = JsResult { confirmed = it.result }
        // The chrome client must return true, which tells the WebView that the app shows the
        // dialog itself.
        assertTrue(open(result))
        act(ShadowDialog.getLatestDialog() as AlertDialog)
        shadowOf(Looper.getMainLooper()).idle()
        // null means the result was neither confirmed nor recorded as cancelled.
        return if (shadowOf(result).wasCancelled()) false else confirmed
    }

    @Test
    fun confirmAndAlertDialogsAnswerThePage() {
        val chrome = webView.webChromeClient!!
        val confirm = { r: JsResult -> chrome.onJsConfirm(webView, "u", "删除？", r) }
        // OK confirms the JsResult. Cancel and dismissing the dialog both cancel it.
        assertEquals(true, dialogResult(confirm) { it.getButton(DialogInterface.BUTTON_POSITIVE).performClick() })
        assertEquals(false, dialogResult(confirm) { it.getButton(DialogInterface.BUTTON_NEGATIVE).performClick() })
        assertEquals(false, dialogResult(confirm) { it.cancel() })
        val alert = { r: JsResult -> chrome.onJsAlert(webView, "u", "出错了", r) }
        // An alert has only OK, which confirms it. Dismissing it counts as cancelled.
        assertEquals(true, dialogResult(alert) { it.getButton(DialogInterface.BUTTON_POSITIVE).performClick() })
        assertEquals(false, dialogResult(alert) { it.cancel() })
    }

    @Test
    fun otherHostsOpenOutsideAndBackGoesBackInTheWebView() {
        val client = webView.webViewClient
        // A link on the asset host returns false, so the WebView loads it itself and no activity
        // starts.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://appassets.androidplatform.net/assets/www/index.html#rank")))
        assertEquals(null, shadowOf(activity).nextStartedActivity)
        // A link to any other host is taken away from the WebView and opened with an ACTION_VIEW
        // intent for the same URI.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://example.org/a")))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(Uri.parse("https://example.org/a"), started.data)

        // The back key goes back in the WebView while it can, and only otherwise finishes the
        // activity.
        shadowOf(webView).setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(webView).setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
