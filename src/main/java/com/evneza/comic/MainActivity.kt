package com.evneza.comic

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewClientCompat

import java.io.ByteArrayInputStream
import java.util.concurrent.ConcurrentHashMap

import org.json.JSONArray
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate; onBackPressed and onDestroy both assume onCreate has already run.
     */
    private lateinit var webView: WebView

    // 轻量响应封装
    class ApiResp(
        val mime: String,
        val bytes: ByteArray,
        val status: Int = 200,
        val headers: Map<String, String>? = null
    )

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        /**
         * These must run before loadUrl below, since route calls into these objects as soon as the
         * page requests data.
         */
        SourceApi.init(this)
        SourceApi.initImageCache(this)
        Downloader.init(this)
        /**
         * Remote WebView debugging is switched on only when the FLAG_DEBUGGABLE bit is set in the
         * application flags.
         */
        if (applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE != 0)
            WebView.setWebContentsDebuggingEnabled(true)

        webView = WebView(this)
        setContentView(webView)
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            // Local files are not exposed; bundled files are served through assetLoader under the
            // appassets host instead.
            allowFileAccess = false
            mediaPlaybackRequiresUserGesture = false
        }
        webView.setBackgroundColor(getColor(R.color.bg))
        val assetLoader = WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this))
            .build()
        webView.webViewClient = object : WebViewClientCompat() {
            // WebView calls this off the UI thread, so the blocking source calls in
            // handleApiRequest do not freeze the UI; memCache is a ConcurrentHashMap because
            // several requests can arrive at once.
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                // appassets → 静态资产
                assetLoader.shouldInterceptRequest(request.url)?.let { return it }
                // /api/* 与 /img → API 引擎（同源）
                val resp = handleApiRequest(request.url) ?: return null
                // A null header map becomes an empty mutable copy, so the constructor always
                // receives a map.
                val headers: HashMap<String, String> = if (resp.headers == null) HashMap() else HashMap(resp.headers)
                // Charset is set only for JSON. The reason phrase is never empty, because this
                // constructor rejects an empty one.
                return WebResourceResponse(
                    resp.mime, if (resp.mime == "application/json") "utf-8" else null,
                    resp.status, if (resp.status == 200) "OK" else "Error", headers,
                    ByteArrayInputStream(resp.bytes))
            }
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val u = request.url
                // Returning false keeps in-app pages inside the WebView; any other host is handed
                // to an external app, and the navigation is cancelled even when no app can handle
                // it.
                if (u.host == "appassets.androidplatform.net") return false      // 应用内站点
                try { startActivity(Intent(Intent.ACTION_VIEW, u)) } catch (_: Exception) {}
                return true
            }
        }
        // WebView 需显式提供 JS 原生弹框处理
        webView.webChromeClient = object : WebChromeClient() {
            // Returning true takes over the dialog; the cancel listener ensures back or
            // outside-tap dismissal still resolves the JsResult, so the script is not left
            // blocked.
            override fun onJsConfirm(view: WebView, url: String, message: String, result: JsResult): Boolean {
                AlertDialog.Builder(this@MainActivity).setMessage(message)
                    .setPositiveButton("确定") { _, _ -> result.confirm() }
                    .setNegativeButton("取消") { _, _ -> result.cancel() }
                    .setOnCancelListener { result.cancel() }
                    .show()
                return true
            }
            // Same contract as onJsConfirm, with a single button.
            override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
                AlertDialog.Builder(this@MainActivity).setMessage(message)
                    .setPositiveButton("好的") { _, _ -> result.confirm() }
                    .setOnCancelListener { result.cancel() }
                    .show()
                return true
            }
        }
        // 同源加载：页面与相对 API 同 appassets.androidplatform.net，彻底无 CORS
        webView.loadUrl("https://appassets.androidplatform.net/assets/www/index.html")
    }

    // ---------- API 路由 ----------
    private val memCache = ConcurrentHashMap<String, Pair<Long, ApiResp>>()
    /**
     * 120 seconds: a response cached at t=0 is reused at t=90s, and fetched again at t=130s.
     */
    private val MEM_TTL = 120_000L

    /**
     * Returns null for paths route does not know, so WebView falls back to its own loading. Stale
     * entries stay in the map until the same URI is fetched again and overwrites them.
     */
    internal fun handleApiRequest(uri: Uri): ApiResp? {
        val path = uri.path ?: return null
        // 发现/搜索/详情/章节/榜单/主题缓存；下载与本地内容不缓存
        val cacheable = path.startsWith("/api/") &&
            !path.startsWith("/api/download") && !path.startsWith("/api/local")
        // /img does not start with /api/, so image proxying bypasses this cache.
        if (cacheable) {
            val hit = memCache[uri.toString()]
            if (hit != null && (System.currentTimeMillis() - hit.first) < MEM_TTL) return hit.second
        }
        // SourceException maps to 503 and any other exception to 502; a null from route passes
        // straight through as null.
        val resp = try {
            route(uri, path)
        } catch (e: SourceApi.SourceException) {
            errorJson(e.message ?: "源站暂不可用", 503)
        } catch (e: Exception) {
            errorJson(e.message ?: "请求失败", 502)
        } ?: return null
        // Only successful cacheable responses are stored, so a failed upstream call is tried again
        // on the next request. The key is the full URI string, so the same path with different
        // query parameters is cached separately.
        if (cacheable && resp.status == 200) memCache[uri.toString()] = Pair(System.currentTimeMillis(), resp)
        return resp
    }

    /**
     * Exact paths and prefixes are tested in order. The first match returns, and a null result
     * means no route matched.
     */
    private fun route(uri: Uri, path: String): ApiResp? {
        when {
            path == "/api/discover" ->
                return json(SourceApi.discover(uri.getQueryParameter("offset")?.toIntOrNull() ?: 0,
                    uri.getQueryParameter("theme") ?: ""))
            path == "/api/search" ->
                return json(SourceApi.search(uri.getQueryParameter("q") ?: "",
                    uri.getQueryParameter("q_type") ?: "name",
                    uri.getQueryParameter("offset")?.toIntOrNull() ?: 0))
            path == "/api/rank" ->
                return json(JSONObject().put("ok", true).put("list", SourceApi.rank()))
            path == "/api/themes" ->
                return json(JSONObject().put("ok", true).put("list", SourceApi.themes()))
            path.startsWith("/api/comic/") ->
                return comicDetail(path.removePrefix("/api/comic/"))
            path.startsWith("/api/chapter/") -> {
                // "/api/chapter/abc/12" splits to ["abc","12"] and any further segments are
                // ignored; "/api/chapter/abc" gives one element and a 400.
                val rest = path.removePrefix("/api/chapter/").split("/")
                if (rest.size < 2) return errorJson("bad request", 400)
                return json(SourceApi.chapterPages(rest[0], rest[1]))
            }
            // Missing query parameters reach Downloader.enqueue as empty strings.
            path == "/api/download" ->
                return json(JSONObject().put("ok", true).put("job",
                    Downloader.enqueue(
                        uri.getQueryParameter("path") ?: "",
                        uri.getQueryParameter("uuid") ?: "",
                        uri.getQueryParameter("name") ?: "",
                        uri.getQueryParameter("chname") ?: "",
                        uri.getQueryParameter("cover") ?: "")))
            path == "/api/downloads/delete" -> {
                val ok = Downloader.deleteOne(uri.getQueryParameter("comic") ?: "",
                    uri.getQueryParameter("file") ?: "")
                return if (ok) json(JSONObject().put("ok", true)) else errorJson("删除失败（文件不存在或无权限）", 404)
            }
            // Everything after the prefix is passed as the job id.
            path.startsWith("/api/download/status/") -> {
                val st = Downloader.status(path.removePrefix("/api/download/status/"))
                return if (st != null) json(st) else errorJson("任务不存在", 404)
            }
            path == "/api/download/summary" ->
                return json(Downloader.summary(uri.getQueryParameter("jobs") ?: ""))
            path == "/api/downloads" ->
                return json(Downloader.listMerged())
            path == "/api/local/list" ->
                return json(JSONObject().put("ok", true).put("pages",
                    Downloader.localPages(uri.getQueryParameter("comic") ?: "",
                        uri.getQueryParameter("file") ?: "")))
            // A missing or non-numeric page becomes -1. The pair's second element is used as the
            // MIME type and the first as the body.
            path == "/api/local/img" -> {
                val data = Downloader.localImage(uri.getQueryParameter("comic") ?: "",
                    uri.getQueryParameter("file") ?: "",
                    uri.getQueryParameter("page")?.toIntOrNull() ?: -1)
                return ApiResp(data.second, data.first,
                    headers = mapOf("Cache-Control" to "public, max-age=31536000, immutable"))
            }
            path == "/img" -> {
                val url = uri.getQueryParameter("url") ?: return null
                if (!Regex("^https?://").containsMatchIn(url)) return errorJson("bad url", 400)
                val img = SourceApi.fetchImage(url)
                return ApiResp(img.second, img.first,
                    headers = mapOf("Cache-Control" to "public, max-age=31536000, immutable"))
            }
            else -> return null
        }
    }

    /**
     * A failure in detail propagates to handleApiRequest's error mapping. A chapter failure only
     * yields an empty chapter list plus chapters_error, so the page can still show the details
     * with ok true.
     */
    private fun comicDetail(path: String): ApiResp {
        val info = SourceApi.detail(path)
        try {
            val ch = SourceApi.chapters(path)
            info.put("chapters", ch.get("groups"))
            info.put("chapters_build", ch.optJSONObject("build") ?: JSONObject())
        } catch (_: Exception) {
            info.put("chapters", JSONArray())
            info.put("chapters_error", "章节接口暂不可用（源站迁移维护中）")
        }
        info.put("ok", true)
        return json(info)
    }

    /**
     * Serializes with toString, so obj is expected to be a JSONObject or JSONArray; the bytes are
     * UTF-8 to match the charset declared in the interceptor.
     */
    private fun json(obj: Any): ApiResp =
        ApiResp("application/json", obj.toString().toByteArray(Charsets.UTF_8))

    /**
     * Body is always {"ok":false,"error":msg}, and status carries the HTTP code.
     */
    private fun errorJson(msg: String, status: Int): ApiResp =
        ApiResp("application/json",
            JSONObject().put("ok", false).put("error", msg).toString().toByteArray(Charsets.UTF_8),
            status)

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back steps through the WebView's history first and leaves the activity only when there
        // is none.
        if (webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }

    /**
     * The WebView is destroyed before the activity tears down.
     */
    override fun onDestroy() { webView.destroy(); super.onDestroy() }
}
