// Stand-in for Android's WebView host. Robolectric runs MainActivity but renders nothing, so the
// start also opens a local HTTP port (PORT, default 8080) and hands each browser request, as the
// same path and query on https://appassets.androidplatform.net, to the activity's WebViewClient as
// Android's WebView does: its response's status, headers and body, or 404 where it returns null.
// It also starts the comic site stand-in, registers the MediaStore stand-in and points the app's
// site setting at the former. It runs until stopped.
package com.evneza.comic

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.webkit.WebViewAssetLoader
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WebViewHost {
    @Test
    fun serve() {
        val webView = webViewOf(launch(ComicSite()))
        val client = webView.webViewClient
        val port = System.getenv("PORT")?.toInt() ?: 8080
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/") { ex ->
            val uri = ex.requestURI
            val url = "https://${WebViewAssetLoader.DEFAULT_DOMAIN}${uri.rawPath}" + (uri.rawQuery?.let { "?$it" } ?: "")
            val resp = client.shouldInterceptRequest(webView, request(url))
            if (resp == null) {
                ex.sendResponseHeaders(404, -1)
            } else {
                resp.responseHeaders?.forEach { (k, v) -> ex.responseHeaders.set(k, v) }
                ex.responseHeaders.set("Content-Type", resp.mimeType + (resp.encoding?.let { "; charset=$it" } ?: ""))
                val body = resp.data.use { it.readBytes() }
                ex.sendResponseHeaders(resp.statusCode.takeIf { it > 0 } ?: 200, if (body.isEmpty()) -1 else body.size.toLong())
                if (body.isNotEmpty()) ex.responseBody.write(body)
            }
            ex.close()
        }
        server.executor = Executors.newFixedThreadPool(4)
        server.start()
        println("Comic: http://127.0.0.1:$port/assets/www/index.html")
        while (true) Thread.sleep(60_000)
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(WebViewHost::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }

        /** Registers the MediaStore stand-in, points the app at the site, and starts MainActivity. */
        fun launch(site: ComicSite): MainActivity {
            Robolectric.setupContentProvider(MediaProvider::class.java, "media")
            RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE)
                .edit().putString("source_base", site.base).commit()
            return Robolectric.buildActivity(MainActivity::class.java).setup().get()
        }

        fun webViewOf(activity: Activity) =
            activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

        fun request(url: String): WebResourceRequest = object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(url)
            // Every request reports GET, main frame and no headers, whatever the browser sent.
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders(): Map<String, String> = emptyMap()
        }
    }
}
