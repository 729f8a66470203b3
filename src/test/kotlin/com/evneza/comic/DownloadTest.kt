package com.evneza.comic

import java.net.URLEncoder
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 7 to 10: download, list, read offline and delete, with the MediaStore stand-in. */
@RunWith(RobolectricTestRunner::class)
class DownloadTest : AppTestBase() {
    /**
     * The route answers with a job id that the status, summary and list routes take.
     */
    private fun enqueue(uuid: String, chapter: String) =
        json("/api/download?path=xingzhijian&uuid=$uuid&name=星之剑&chname=$chapter&cover=c.png").getString("job")

    private fun finished(job: String): JSONObject {
        // Polls every 50 ms for up to about 15 seconds before failing the test.
        repeat(300) {
            val st = json("/api/download/status/$job")
            if (st.getString("status") == "done" || st.getString("status") == "error") return st
            Thread.sleep(50)
        }
        throw AssertionError("download $job did not finish")
    }

    private fun downloaded() = json("/api/downloads").getJSONArray("list").let { a -> List(a.length()) { a.getJSONObject(it) } }

    @Test
    fun downloadListReadOfflineAndDelete() {
        val first = enqueue("xzj-1", "第1话")
        val second = enqueue("xzj-2", "第2话")
        // One job at a time: the second waits while the first runs.
        assertTrue(downloaded().any { it.optString("job") == second && it.getString("status") == "queued" })
        assertEquals(3, finished(first).getInt("done"))
        assertEquals("done", finished(second).getString("status"))
        val summary = json("/api/download/summary?jobs=$first,$second")
        // Five pages in total: 3 from the first chapter, leaving 2 for the second.
        assertEquals(listOf(2, 2, 5), listOf(summary.getInt("total_jobs"), summary.getInt("done"), summary.getInt("pages_total")))

        // The saved file is named after the chapter, with ".zip" appended.
        val item = downloaded().single { it.getString("file") == "第1话.zip" }
        assertEquals(listOf("星之剑", "done", "c.png"), listOf(item.getString("comic"), item.getString("status"), item.getString("cover")))

        val local = "comic=" + URLEncoder.encode("星之剑", "UTF-8") + "&file=" + URLEncoder.encode("第1话.zip", "UTF-8")
        val pages = strings(json("/api/local/list?$local").getJSONArray("pages"))
        // Local pages are numbered from 0, so a 3-page chapter has pages 0 to 2, and page 3 is out
        // of range.
        assertEquals((0..2).map { "/api/local/img?$local&page=$it" }, pages)
        val page = call(pages[0])!!
        val online = strings(json("/api/chapter/xingzhijian/xzj-1").getJSONArray("pages"))[0]
        assertEquals("image/png", page.mime)
        // The offline page must hold the same bytes as the online image.
        assertArrayEquals(call("/img?url=" + URLEncoder.encode(online, "UTF-8"))!!.bytes, page.bytes)
        assertEquals("页码超出范围", json("/api/local/img?$local&page=3").getString("error"))

        assertTrue(json("/api/downloads/delete?$local").getBoolean("ok"))
        assertFalse(downloaded().any { it.getString("file") == "第1话.zip" })
        // After the delete, listing the same file answers 503.
        assertEquals(503, call("/api/local/list?$local")!!.status)
    }

    @Test
    fun downloadErrors() {
        // An unknown job and an unknown file both give 404. A chapter uuid with no page list still
        // makes a job, which ends in the error status.
        assertEquals(404, call("/api/download/status/nojob")!!.status)
        assertEquals(404, call("/api/downloads/delete?comic=none&file=none.zip")!!.status)
        val empty = finished(enqueue("xzj-x", "番外"))
        assertEquals(listOf("error", "没有获取到图片列表"), listOf(empty.getString("status"), empty.getString("error")))
    }
}
