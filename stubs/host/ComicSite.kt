// Stand-in for the online comic site that SourceApi reads: a small HTTP server on 127.0.0.1 whose
// answers are computed from stubs/catalogue.json (paging, theme filter, search, rank order). The
// chapter list and the page list go out AES/CBC-encrypted in the formats Crypto reads, and every
// image is drawn as a PNG. A comic without chapters in the catalogue answers its chapter list 404.
package com.evneza.comic

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.concurrent.Executors
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

class ComicSite(catalogue: File = File("stubs/catalogue.json")) {
    private class Answer(val status: Int, val type: String, val body: ByteArray)

    private val data = JSONObject(catalogue.readText())
    private val comics = data.getJSONArray("comics").let { a -> List(a.length()) { a.getJSONObject(it) } }
    private val pool = Executors.newFixedThreadPool(4)
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val base = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { ex ->
            val a = try { answer(ex) } catch (e: Exception) { Answer(500, "text/plain", e.toString().toByteArray()) }
            ex.responseHeaders.set("Content-Type", a.type)
            ex.sendResponseHeaders(a.status, a.body.size.toLong())
            ex.responseBody.use { it.write(a.body) }
        }
        server.executor = pool
        server.start()
    }

    fun stop() {
        server.stop(0)
        pool.shutdownNow()
    }

    private fun answer(ex: HttpExchange): Answer {
        val q = (ex.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val seg = ex.requestURI.path.trim('/').split("/")
        val comic = comics.find { it.getString("path") == seg.getOrNull(1) }
        return when {
            seg == listOf("themes") -> json(JSONObject().put("list", data.getJSONArray("themes")))
            seg == listOf("comics") -> page(comics.filter { q["theme"].isNullOrEmpty() || q["theme"] in strings(it, "theme") }, q)
            seg == listOf("search") -> {
                val word = q["q"].orEmpty()
                page(comics.filter { c ->
                    if (q["q_type"] == "author") strings(c, "author").any { it.contains(word, true) }
                    else c.getString("name").contains(word, true)
                }, q)
            }
            seg == listOf("rank") -> json(JSONObject().put("list", JSONArray(comics.sortedByDescending { it.getInt("popular") }.map(::summary))))
            comic == null -> NOT_FOUND
            seg[0] == "comic" && seg.size == 2 -> json(summary(comic).put("brief", comic.getString("brief")))
            seg[0] == "img" && seg.size == 3 && seg[2] == "cover.png" -> Answer(200, "image/png", png(seg[1], 0))
            !comic.has("groups") -> NOT_FOUND
            seg[0] == "comic" && seg.size == 3 && seg[2] == "chapters" -> {
                val build = JSONObject().put("path", comic.getString("path")).put("name", comic.getString("name"))
                val plain = JSONObject().put("build", build).put("groups", comic.getJSONArray("groups")).toString()
                val (iv, ct) = encrypt(plain)
                json(JSONObject().put("results", iv + ct.joinToString("") { "%02x".format(it) }))
            }
            seg[0] == "comic" && seg.size == 4 && seg[2] == "chapter" -> {
                val ch = chapter(comic, seg[3]) ?: return NOT_FOUND
                val pages = JSONArray(List(ch.getInt("pages")) { "$base/img/${seg[1]}/${seg[3]}/${it + 1}.png" })
                val (iv, ct) = encrypt(pages.toString())
                json(JSONObject().put("name", ch.getString("name")).put("contents", iv + Base64.getEncoder().encodeToString(ct)))
            }
            seg[0] == "img" && seg.size == 4 -> {
                val n = seg[3].removeSuffix(".png").toIntOrNull() ?: 0
                val ch = chapter(comic, seg[2]) ?: return NOT_FOUND
                if (n !in 1..ch.getInt("pages")) NOT_FOUND else Answer(200, "image/png", png(seg[2], n))
            }
            else -> NOT_FOUND
        }
    }

    private fun strings(o: JSONObject, key: String) = o.getJSONArray(key).let { a -> List(a.length()) { a.getString(it) } }

    private fun chapter(comic: JSONObject, uuid: String): JSONObject? {
        val groups = comic.optJSONArray("groups") ?: return null
        for (g in 0 until groups.length()) {
            val chs = groups.getJSONObject(g).getJSONArray("chapters")
            for (i in 0 until chs.length()) if (chs.getJSONObject(i).getString("uuid") == uuid) return chs.getJSONObject(i)
        }
        return null
    }

    private fun summary(c: JSONObject) = JSONObject().put("path", c.getString("path")).put("name", c.getString("name"))
        .put("author", c.getJSONArray("author")).put("theme", c.getJSONArray("theme"))
        .put("popular", c.getInt("popular")).put("cover", "$base/img/${c.getString("path")}/cover.png")

    private fun page(list: List<JSONObject>, q: Map<String, String>): Answer {
        val offset = q["offset"]?.toIntOrNull() ?: 0
        return json(JSONObject().put("total", list.size).put("offset", offset).put("limit", PAGE)
            .put("list", JSONArray(list.drop(offset).take(PAGE).map(::summary))))
    }

    private fun json(o: JSONObject) = Answer(200, "application/json; charset=utf-8", o.toString().toByteArray())

    /** A cover (n = 0) or page n: a colour from the name, and n white bars. */
    private fun png(name: String, n: Int): ByteArray {
        val img = BufferedImage(240, 340, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = Color(name.hashCode() and 0x7F7F7F)
        g.fillRect(0, 0, 240, 340)
        g.color = Color.WHITE
        repeat(n) { g.fillRect(20, 20 + it * 30, 200, 18) }
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    companion object {
        private const val PAGE = 4
        private val KEY = "REPLACE_WITH_KEY".toByteArray()
        private const val IV_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        private val NOT_FOUND = Answer(404, "text/plain", "not found".toByteArray())

        /** A random 16-character IV string, and the text encrypted under it with the site's key. */
        fun encrypt(text: String): Pair<String, ByteArray> {
            val iv = (1..16).map { IV_CHARS.random() }.joinToString("")
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(KEY, "AES"), IvParameterSpec(iv.toByteArray()))
            return iv to cipher.doFinal(text.toByteArray())
        }
    }
}
