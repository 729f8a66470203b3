/*
 * Drives the app's JSON and image routes through handleApiRequest against the local ComicSite, and
 * checks Crypto directly. Each test gets a fresh site and activity from AppTestBase. The expected
 * names and counts come from that site's catalogue, which serves 4 items per page.
 */
package com.evneza.comic

import android.content.Context
import java.net.URLEncoder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 2 to 6 and 11: the site's routes through MainActivity.handleApiRequest, and Crypto. */
@RunWith(RobolectricTestRunner::class)
class ApiTest : AppTestBase() {
    @Test
    fun browseByTheme() {
        assertEquals(listOf("热血", "冒险", "搞笑"), strings(json("/api/themes").getJSONArray("list"), "name"))
        // The first page holds the first 4 of 6 comics, so next is 4. The page from offset 4 holds
        // the last 2, and 4 + 2 reaches the total, so next is -1.
        val first = json("/api/discover?offset=0")
        assertEquals(listOf("星之剑", "海岛日记", "饭盒社", "铁拳少女"), strings(first.getJSONArray("list"), "name"))
        assertEquals(4, first.getInt("next"))
        val second = json("/api/discover?offset=4")
        assertEquals(listOf("猫咪侦探", "旧梦"), strings(second.getJSONArray("list"), "name"))
        assertEquals(-1, second.getInt("next"))
        // With a theme, only comics tagged with it are listed, in catalogue order.
        assertEquals(listOf("星之剑", "铁拳少女", "旧梦"), strings(json("/api/discover?theme=rexue").getJSONArray("list"), "name"))
    }

    @Test
    fun searchByNameOrAuthor() {
        // A name search matches a substring of the title. An author search, below, matches a
        // substring of any author.
        assertEquals(listOf("猫咪侦探"), strings(json("/api/search?q=猫&q_type=name").getJSONArray("list"), "name"))
        assertEquals(listOf("海岛日记", "饭盒社"), strings(json("/api/search?q=周小满&q_type=author").getJSONArray("list"), "name"))
    }

    @Test
    fun rankByPopularity() {
        // Rank order is descending popularity, not catalogue order.
        assertEquals(listOf("星之剑", "铁拳少女", "饭盒社", "猫咪侦探", "海岛日记", "旧梦"),
            strings(json("/api/rank").getJSONArray("list"), "name"))
    }

    @Test
    fun comicDetailWithChapters() {
        // The detail route merges the chapter groups and their build object into the comic's
        // detail.
        val comic = json("/api/comic/xingzhijian")
        assertTrue(comic.getBoolean("ok"))
        assertEquals("星之剑", comic.getString("name"))
        assertEquals(listOf("xzj-1", "xzj-2"), strings(comic.getJSONArray("chapters").getJSONObject(0).getJSONArray("chapters"), "uuid"))
        assertEquals("xingzhijian", comic.getJSONObject("chapters_build").getString("path"))
        assertFalse(comic.has("chapters_error"))
        // The site has no chapter list for this comic: the detail still comes, with chapters_error.
        val noChapters = json("/api/comic/jiumeng")
        assertTrue(noChapters.getBoolean("ok"))
        assertEquals(0, noChapters.getJSONArray("chapters").length())
        assertTrue(noChapters.has("chapters_error"))
    }

    @Test
    fun readChapterOnline() {
        // The page list is decrypted into absolute image URLs, 3 for this chapter.
        val pages = strings(json("/api/chapter/xingzhijian/xzj-1").getJSONArray("pages"))
        assertEquals(3, pages.size)
        val img = call("/img?url=" + URLEncoder.encode(pages[0], "UTF-8"))!!
        assertEquals("image/png", img.mime)
        // The first four bytes are the start of the PNG signature.
        assertArrayEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte()), img.bytes.copyOf(4))
        site.stop()
        // With the site stopped, the same bytes must come from the disk cache that fetchImage
        // writes.
        assertArrayEquals(img.bytes, call("/img?url=" + URLEncoder.encode(pages[0], "UTF-8"))!!.bytes)
    }

    @Test
    fun errorAnswersAndTheCache() {
        // A chapter path without a uuid is rejected with 400, and so is an image URL whose scheme
        // is not http(s).
        assertEquals(400, call("/api/chapter/xingzhijian")!!.status)
        assertEquals(400, call("/img?url=ftp%3A%2F%2Fhost%2Fa.png")!!.status)
        // Unknown paths give null, so the request falls through to the WebView.
        assertNull(call("/api/unknown"))
        assertNull(call("/favicon.ico"))
        assertEquals(502, call("/img?url=http%3A%2F%2F%5B")!!.status)

        // The first rank answer is kept, so rank still answers ok after the site stops.
        json("/api/rank")
        site.stop()
        assertTrue(json("/api/rank").getBoolean("ok"))
        // Themes were never fetched before the stop, so they fail with 503 and an ok of false in
        // the body.
        val down = call("/api/themes")!!
        assertEquals(503, down.status)
        assertFalse(json("/api/themes").getBoolean("ok"))
        // The site is back at another address: the failed answer was not kept.
        val back = ComicSite()
        try {
            // commit writes the setting synchronously, so init reads the new base on the next
            // line.
            activity.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("source_base", back.base).commit()
            SourceApi.init(activity)
            assertTrue(json("/api/themes").getBoolean("ok"))
        } finally {
            back.stop()
        }
    }

    @Test
    fun cryptoReadsHexAndBase64AndRejectsBadData() {
        // The result is a 16-character IV string followed by the ciphertext. It is hex-encoded
        // here, and decryptWord also accepts Base64.
        val (iv, ct) = ComicSite.encrypt("[\"a\"]")
        val hex = ct.joinToString("") { "%02x".format(it) }
        assertEquals("[\"a\"]", Crypto.decryptPayload(iv + hex))
        assertEquals("[\"a\"]", Crypto.decryptWord(iv + hex))
        assertEquals("[\"a\"]", Crypto.decryptWord(iv + java.util.Base64.getEncoder().encodeToString(ct)))
        // Another last IV byte changes the last plaintext byte, the padding length, to 0x2e.
        val badIv = iv.dropLast(1) + (iv.last().code xor 0x20).toChar()
        assertEquals("bad padding", runCatching { Crypto.decryptPayload(badIv + hex) }.exceptionOrNull()?.message)
        // Sixteen characters are just an IV with no ciphertext.
        assertEquals("payload too short", runCatching { Crypto.decryptPayload("0123456789abcdef") }.exceptionOrNull()?.message)
    }
}
