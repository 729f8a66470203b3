// Stand-in for androidx.webkit.WebViewClientCompat, whose registry is not reachable here: the
// callbacks MainActivity overrides are the framework WebViewClient's own.
package androidx.webkit

import android.webkit.WebViewClient

open class WebViewClientCompat : WebViewClient()
