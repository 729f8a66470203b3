// Stand-in for androidx.webkit.WebViewAssetLoader, whose registry is not reachable here: it
// serves the app's assets under https://appassets.androidplatform.net/<path prefix>, and nothing
// for other hosts or paths.
package androidx.webkit

import android.content.Context
import android.net.Uri
import android.webkit.WebResourceResponse
import java.io.IOException
import java.net.URLConnection

class WebViewAssetLoader private constructor(private val handlers: List<Pair<String, PathHandler>>) {
    fun interface PathHandler {
        fun handle(path: String): WebResourceResponse?
    }

    class AssetsPathHandler(private val context: Context) : PathHandler {
        override fun handle(path: String): WebResourceResponse? = try {
            val mime = URLConnection.guessContentTypeFromName(path) ?: "application/octet-stream"
            WebResourceResponse(mime, null, context.assets.open(path))
        } catch (_: IOException) {
            // A missing asset gives null here, unlike androidx's handler, which returns a response
            // with null data.
            null
        }
    }

    class Builder {
        private val handlers = ArrayList<Pair<String, PathHandler>>()

        fun addPathHandler(path: String, handler: PathHandler): Builder = apply { handlers.add(path to handler) }

        fun build() = WebViewAssetLoader(handlers)
    }

    fun shouldInterceptRequest(url: Uri): WebResourceResponse? {
        if (url.scheme != "https" || url.authority != DEFAULT_DOMAIN) return null
        val path = url.path ?: return null
        for ((prefix, handler) in handlers) {
            if (path.startsWith(prefix)) return handler.handle(path.removePrefix(prefix))
        }
        return null
    }

    companion object {
        const val DEFAULT_DOMAIN = "appassets.androidplatform.net"
    }
}
