/*
 * Reads the comic source's JSON over HTTP from a base address kept in the app's "settings"
 * preferences, and returns it as org.json objects. init must run first, because every JSON call
 * goes through getJson, which refuses to request while the base is empty. Paged answers are
 * reshaped by page into a common form with a next offset, and the chapter list and page list are
 * passed through Crypto before parsing. All requests share get, which turns non-2xx codes and I/O
 * failures into SourceException. Images also go through get but are stored under the cache
 * directory that initImageCache must set up first.
 */
package com.evneza.comic

import android.content.Context
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * 源站接口：主题、发现、搜索、榜单、详情、章节与图片，经 HTTP 读取源站的 JSON。
 * 源站地址来自应用设置（SharedPreferences "settings" 的 "source_base"），代码里不写死任何主机。
 */
object SourceApi {
    /** 源站连不上或返回错误状态码；路由答 503。 */
    class SourceException(message: String) : Exception(message)

    private var base = ""
    private lateinit var imageDir: File

    fun init(context: Context) {
        // A trailing slash is trimmed because every path joined to base starts with "/". A missing
        // setting leaves base empty. Calling init again repoints all later requests to the new
        // address.
        base = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
            .getString("source_base", "").orEmpty().trimEnd('/')
    }

    fun initImageCache(context: Context) {
        // imageDir is lateinit, so calling fetchImage before this throws instead of fetching.
        imageDir = File(context.cacheDir, "images").apply { mkdirs() }
    }

    fun themes(): JSONArray = getJson("/themes").getJSONArray("list")

    fun discover(offset: Int, theme: String): JSONObject =
        page(getJson("/comics?theme=${enc(theme)}&offset=$offset"))

    fun search(q: String, qType: String, offset: Int): JSONObject =
        page(getJson("/search?q=${enc(q)}&q_type=${enc(qType)}&offset=$offset"))

    fun rank(): JSONArray = getJson("/rank").getJSONArray("list")

    /**
     * URLEncoder form-encodes the value, so a "/" inside path becomes %2F and stays one path
     * segment, and a space becomes "+".
     */
    fun detail(path: String): JSONObject = getJson("/comic/${enc(path)}")

    /** 章节数据是加密的：解密后含 groups 与 build。 */
    fun chapters(path: String): JSONObject =
        JSONObject(Crypto.decryptPayload(getJson("/comic/${enc(path)}/chapters").getString("results")))

    /** 章节图片：解密后的页列表是图片的绝对 URL。 */
    fun chapterPages(path: String, uuid: String): JSONObject {
        val ch = getJson("/comic/${enc(path)}/chapter/${enc(uuid)}")
        return JSONObject().put("ok", true).put("name", ch.optString("name"))
            .put("pages", JSONArray(Crypto.decryptWord(ch.getString("contents"))))
    }

    /** 图片字节与 MIME；抓过的 URL 直接读磁盘缓存。 */
    fun fetchImage(url: String): Pair<ByteArray, String> {
        // The file name is the 40-hex-digit SHA-1 of the URL, so any URL maps to a fixed-length
        // name that is valid on the file system.
        val key = MessageDigest.getInstance("SHA-1").digest(url.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        val data = File(imageDir, key)
        val type = File(imageDir, "$key.type")
        // A hit needs both files. The bytes are written before the type, so a failure between the
        // two writes leaves no type file and the image is fetched again.
        if (data.exists() && type.exists()) return data.readBytes() to type.readText()
        val img = get(url)
        data.writeBytes(img.first)
        type.writeText(img.second)
        return img
    }

    /** 源站分页 {total, offset, list} → {ok, list, total, next}；next 为 -1 表示没有下一页。 */
    private fun page(o: JSONObject): JSONObject {
        val list = o.getJSONArray("list")
        // Example: offset 0 with 4 items of total 6 gives next 4. Offset 4 with 2 items gives 6,
        // which is not below 6, so next is -1. An empty list also gives -1, so a caller cannot
        // loop on an empty page.
        val next = o.getInt("offset") + list.length()
        return JSONObject().put("ok", true).put("list", list).put("total", o.getInt("total"))
            .put("next", if (list.length() > 0 && next < o.getInt("total")) next else -1)
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    private fun getJson(pathAndQuery: String): JSONObject {
        if (base.isEmpty()) throw SourceException("未设置源站地址")
        // The body is decoded as UTF-8 whatever the Content-Type says. A body that is not JSON
        // throws JSONException, not SourceException.
        return JSONObject(String(get(base + pathAndQuery).first, Charsets.UTF_8))
    }

    private fun get(url: String): Pair<ByteArray, String> {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 10_000
        conn.readTimeout = 20_000
        try {
            // Reading responseCode makes the connection, so an unreachable host fails here with an
            // IOException. The SourceException thrown just below is not an IOException, so it
            // passes the catch unchanged, and finally disconnects on every path.
            val code = conn.responseCode
            if (code !in 200..299) throw SourceException("源站返回错误（$code）")
            return conn.inputStream.use { it.readBytes() } to (conn.contentType ?: "application/octet-stream")
        } catch (e: IOException) {
            throw SourceException("源站无法连接：${e.message}")
        } finally {
            conn.disconnect()
        }
    }
}
