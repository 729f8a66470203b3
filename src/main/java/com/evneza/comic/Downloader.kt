/*
 * Downloads comic chapters on one background thread and serves them back for offline reading. For
 * each job it fetches the page list and images through SourceApi and writes them as numbered zip
 * entries. On Android 10+ the zip goes into a pending MediaStore Downloads row; on older versions
 * it goes into a ".part" file in the app directory that is renamed when done. Progress lives in
 * the in-memory jobs map and is polled through status, summary and listMerged. Finished downloads
 * are recorded in a JSON index file guarded by indexLock. Reading extracts the zip under
 * filesDir/local on first access. init must run first, because ctx and indexFile are lateinit.
 */
package com.evneza.comic

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.URLEncoder
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * 下载管理：后台单线程逐页抓取并打包成 zip。
 *   • Android 10+：写入 MediaStore Downloads（IS_PENDING 写完才可见）
 *   • Android 9-：写入应用外部目录（没有时回落内部目录）
 */
object Downloader {

    /**
     * Keyed by job id. Nothing in this object removes entries, so a finished or failed job stays
     * queryable by status and summary.
     */
    private val jobs = ConcurrentHashMap<String, Job>()
    /**
     * A single thread means jobs run strictly one after another, in the order enqueue submitted
     * them.
     */
    private val pool = Executors.newSingleThreadExecutor()

    /**
     * Set by init; any use before init throws UninitializedPropertyAccessException.
     */
    private lateinit var ctx: Context
    private lateinit var indexFile: File
    /**
     * Serializes the read-modify-write of the index file across list, addIndex and deleteOne.
     */
    private val indexLock = Any()

    class Job(
        val id: String, val path: String, val uuid: String,
        val comicName: String, val chName: String, val cover: String = "",
    ) {
        @Volatile var done = 0
        @Volatile var total = 0
        @Volatile var status = "queued" // queued | running | done | error
        @Volatile var error = ""
    }

    /**
     * On the MediaStore path, media is the inserted row that cancel deletes or finish publishes.
     * out is the stream the zip is written to.
     */
    private class Sink(val media: Uri?, val out: OutputStream)   // media 为 null = legacy 文件路径

    fun init(context: Context) {
        ctx = context.applicationContext
        indexFile = File(ctx.filesDir, "downloads_index.json")
    }

    /**
     * The id is the UUID's 32 hex digits cut to the first 16. The job is stored before it is
     * submitted, so status finds it at once as queued.
     */
    fun enqueue(path: String, uuid: String, comicName: String, chName: String, cover: String): String {
        val id = UUID.randomUUID().toString().replace("-", "").take(16)
        val job = Job(id, path, uuid, comicName, chName, cover)
        jobs[id] = job
        pool.execute { run(job) }
        return id
    }

    /**
     * Returns null for an unknown id, so the caller can tell a missing job from one that failed.
     */
    fun status(id: String): JSONObject? {
        val j = jobs[id] ?: return null
        return JSONObject()
            .put("ok", true).put("status", j.status)
            .put("done", j.done).put("total", j.total).put("error", j.error)
    }

    /** 按逗号分隔的 ids 聚合进度。 */
    fun summary(idsParam: String): JSONObject {
        // Ids are trimmed, and unknown ids are skipped without being counted. Example "a, b,zz": a
        // is done at 10/10 and b is running at 3/8, which gives total_jobs 2, done 1, running 1
        // and pages 13/18. An empty parameter splits to one blank id and yields all zeros.
        var total = 0; var done = 0; var running = 0; var queued = 0; var err = 0
        var pagesDone = 0; var pagesTotal = 0
        val errors = JSONArray()
        idsParam.split(",").forEach { raw ->
            val j = jobs[raw.trim()] ?: return@forEach
            total++
            when (j.status) {
                "done" -> done++
                "error" -> { err++; errors.put(j.error) }
                "running" -> running++
                else -> queued++
            }
            pagesDone += j.done; pagesTotal += j.total
        }
        return JSONObject().put("ok", true).put("total_jobs", total).put("done", done)
            .put("running", running).put("queued", queued).put("error", err)
            .put("pages_done", pagesDone).put("pages_total", pagesTotal).put("errors", errors)
    }

    /** 已索引的下载列表（comic/file/size/url/cover）。 */
    fun list(): JSONArray = synchronized(indexLock) {
        try {
            // A missing index reads as an empty list, and corrupt JSON is also turned into an
            // empty array by the catch.
            val text = if (indexFile.exists()) indexFile.readText() else "[]"
            JSONArray(text)
        } catch (e: Exception) {
            JSONArray()
        }
    }

    /**
     * 合并进行中 + 已完成（媒体库 / 公共目录 / 索引，按 comic|file 去重）。
     * list 项形如 {comic,file,size,url,cover,status?,done?,total?,job?}。
     */
    fun listMerged(): JSONObject {
        // In-progress and queued jobs come first and are not deduplicated against finished files.
        // Their names are the raw job names, not safeName output.
        val list = JSONArray()
        // 进行中 / 排队
        for ((_, j) in jobs) {
            if (j.status != "queued" && j.status != "running") continue
            list.put(
                JSONObject()
                    .put("comic", j.comicName)
                    .put("file", "${j.chName.ifEmpty { j.uuid }}.zip")
                    .put("status", j.status).put("done", j.done).put("total", j.total)
                    .put("job", j.id).put("cover", j.cover)
            )
        }
        // 已完成：媒体库 + 公共目录 + 索引，按 comic|file 首次出现为准
        val covers = indexCovers()
        val seen = LinkedHashMap<String, JSONObject>()
        // Source order sets precedence, because putIfAbsent keeps the first object per comic|file.
        // A MediaStore row wins over a public-directory file, which wins over an index entry. So
        // index entries show only when neither scan finds them.
        listOf(mediaZips(), fsZips(), list()).forEach { src ->
            for (i in 0 until src.length()) {
                val o = src.optJSONObject(i) ?: continue
                o.put("status", "done")
                // 无封面的项用索引里同一漫画的封面补上
                if (o.optString("cover").isEmpty()) covers[o.optString("comic")]?.let { o.put("cover", it) }
                seen.putIfAbsent("${o.optString("comic")}|${o.optString("file")}", o)
            }
        }
        seen.values.forEach { list.put(it) }
        return JSONObject().put("ok", true).put("list", list)
    }

    /** 公共下载目录下的根目录（作为媒体库之外的补充来源）。 */
    private fun publicRoot(): File = File(
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
        REL_ROOT.removePrefix("Download/")
    )

    private fun fsZips(): JSONArray {
        val arr = JSONArray()
        runCatching {
            val root = publicRoot()
            if (!root.isDirectory) return arr
            root.listFiles()?.forEach { comicDir ->
                if (!comicDir.isDirectory) return@forEach
                comicDir.listFiles()?.forEach { f ->
                    if (f.isFile && f.name.endsWith(".zip")) arr.put(
                        JSONObject().put("comic", comicDir.name).put("file", f.name)
                            .put("size", f.length()).put("url", "")
                    )
                }
            }
        }
        return arr
    }

    /** 扫媒体库中 REL_ROOT 下的全部下载文件。 */
    private fun mediaZips(): JSONArray {
        val arr = JSONArray()
        if (!useMedia()) return arr
        runCatching {
            // Matches every row whose RELATIVE_PATH starts with REL_ROOT, whatever the file type,
            // not only zips.
            val proj = arrayOf(MediaStore.Downloads.DISPLAY_NAME, MediaStore.Downloads.RELATIVE_PATH, MediaStore.Downloads.SIZE)
            ctx.contentResolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, proj,
                "${MediaStore.Downloads.RELATIVE_PATH} LIKE ?", arrayOf("$REL_ROOT%"), null)?.use { c ->
                while (c.moveToNext()) {
                    val rel = c.getString(1) ?: continue
                    val name = c.getString(0) ?: continue
                    if (name.isEmpty()) continue
                    // The comic is the path below REL_ROOT without slashes: "Download/Comic/Foo/"
                    // gives "Foo". Rows stored directly in REL_ROOT give an empty comic and are
                    // skipped.
                    val comic = rel.removePrefix(REL_ROOT).trim('/')
                    if (comic.isEmpty()) continue
                    arr.put(JSONObject().put("comic", comic).put("file", name).put("size", c.getLong(2)).put("url", ""))
                }
            }
        }
        return arr
    }

    // ---------- 离线阅读：解压 zip 到本地目录 ----------
    private val extractLocks = ConcurrentHashMap<String, Any>()

    /**
     * Each chapter gets its own folder, named from the sanitized comic and file joined by "__".
     */
    private fun localDir(comic: String, fileName: String) = File(ctx.filesDir, "local/${safeName(comic)}__${safeName(fileName)}")

    /** 打开该章节 zip 的输入流：Android 10+ 先查媒体库，找不到回落公共目录；更早版本读应用目录。 */
    private fun sourceStream(comic: String, fileName: String): InputStream? {
        // Before Android 10 this reads the same Downloads folder under the app directory that
        // legacyDir writes. isInside rejects names that resolve outside it, such as ones with
        // "..".
        if (!useMedia()) {
            val base = File(ctx.getExternalFilesDir(null) ?: ctx.filesDir, "Downloads")
            return File(base, "$comic/$fileName").takeIf { isInside(base, it) && it.exists() }?.inputStream()
        }
        // An exact RELATIVE_PATH plus DISPLAY_NAME match. The return inside use hands back the
        // stream; use closes only the cursor.
        val (sel, args) = selection(comic, fileName)
        runCatching {
            ctx.contentResolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Downloads._ID), sel, args, null)
                ?.use { c -> if (c.moveToFirst()) {
                    val uri = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, c.getLong(0))
                    ctx.contentResolver.openInputStream(uri)?.let { return it }
                }}
        }
        // 媒体库没找到：回落公共目录文件
        runCatching {
            val root = publicRoot()
            val f = File(root, "$comic/$fileName")
            if (isInside(root, f) && f.exists()) return f.inputStream()
        }
        return null
    }

    /** 目标文件解析后是否仍位于 base 目录之内。 */
    private fun isInside(base: File, f: File): Boolean = runCatching {
        // Appending the separator stops sibling prefixes from matching: with base /x/Comic,
        // /x/Comic2/a is rejected. The base itself is also rejected, and resolution errors count
        // as outside.
        f.canonicalPath.startsWith(base.canonicalPath + File.separator)
    }.getOrDefault(false)

    /** 首次读取时解压：先解到缓存临时目录，再移动到 filesDir/local/。 */
    private fun ensureExtracted(comic: String, fileName: String): File? {
        val dst = localDir(comic, fileName)
        // A fast check without the lock. A non-empty folder is taken as already extracted.
        if (dst.isDirectory && dst.listFiles()?.isNotEmpty() == true) return dst
        // One lock object per comic/file key, so different chapters extract in parallel. The check
        // is repeated inside the lock because another thread may have finished meanwhile.
        val lock = extractLocks.getOrPut("$comic/$fileName") { Any() }
        synchronized(lock) {
            if (dst.isDirectory && dst.listFiles()?.isNotEmpty() == true) return dst
            val zipStream = sourceStream(comic, fileName) ?: return null
            // Extraction goes to a separate cache folder first, so dst only becomes non-empty once
            // all entries are written, as long as the rename succeeds.
            val tmp = File(ctx.cacheDir, "extract_" + System.currentTimeMillis())
            tmp.mkdirs()
            try {
                ZipInputStream(zipStream.buffered()).use { zis ->
                    var e = zis.nextEntry
                    while (e != null) {
                        if (!e.isDirectory) {
                            // Entries with folder paths are recreated as subfolders, but
                            // localFiles lists only top-level files, so pages inside subfolders
                            // are never served.
                            val outFile = File(tmp, e.name)
                            // 跳过指向解压目录之外的条目
                            if (outFile.canonicalPath.startsWith(tmp.canonicalPath + File.separator)) {
                                outFile.parentFile?.mkdirs()
                                FileOutputStream(outFile).use { o -> zis.copyTo(o) }
                            }
                        }
                        zis.closeEntry()
                        e = zis.nextEntry
                    }
                }
                dst.parentFile?.mkdirs()
                // Clears a leftover empty or stale dst, since renameTo onto an existing folder
                // fails.
                if (dst.exists()) dst.deleteRecursively()
                // The rename can fail, for example across file systems. The fallback copies the
                // tree and then removes the temp folder.
                if (!tmp.renameTo(dst)) { tmp.copyRecursively(dst, true); tmp.deleteRecursively() }
                return dst
            } catch (e: Exception) {
                // On failure only the temp folder is removed and dst is left as it was; use has
                // already closed the zip stream.
                tmp.deleteRecursively()
                return null
            }
        }
    }

    private fun localFiles(comic: String, fileName: String): List<File>? {
        val dir = ensureExtracted(comic, fileName) ?: return null
        // Lexical order by name. It matches the zero-padded names run writes, so "0002.jpg" comes
        // before "0010.jpg", but unpadded "10.jpg" would sort before "2.jpg".
        val files = dir.listFiles()?.filter { it.isFile }?.sortedBy { it.name }
        return files?.takeIf { it.isNotEmpty() }
    }

    /** 本地页列表：每页一个 /api/local/img URL。 */
    fun localPages(comic: String, fileName: String): JSONArray {
        val files = localFiles(comic, fileName)
            ?: throw SourceApi.SourceException("本地章节读取失败（文件缺失或损坏）")
        val arr = JSONArray()
        // Page i in each URL maps back to files[i] in localImage, so both rely on this same sorted
        // listing.
        files.indices.forEach { i ->
            arr.put("/api/local/img?comic=${URLEncoder.encode(comic, "UTF-8")}&file=${URLEncoder.encode(fileName, "UTF-8")}&page=$i")
        }
        return arr
    }

    /** 本地图片：按页读取图片字节与 MIME 类型。 */
    fun localImage(comic: String, fileName: String, page: Int): Pair<ByteArray, String> {
        val files = localFiles(comic, fileName)
            ?: throw SourceApi.SourceException("本地章节读取失败（文件缺失或损坏）")
        if (page < 0 || page >= files.size) throw SourceApi.SourceException("页码超出范围")
        val f = files[page]
        // Mirrors extOf in reverse; the ".img" fallback and any unknown extension map to
        // application/octet-stream.
        val mime = when (f.extension.lowercase()) {
            "gif" -> "image/gif"; "png" -> "image/png"; "webp" -> "image/webp"; "jpg", "jpeg" -> "image/jpeg"
            else -> "application/octet-stream"
        }
        return f.readBytes() to mime
    }

    private fun run(job: Job) {
        job.status = "running"
        try {
            // A response without a "pages" array is treated as empty and fails just below.
            val pages = SourceApi.chapterPages(job.path, job.uuid).optJSONArray("pages") ?: JSONArray()
            // total is set before the empty check, so a failed job reports total 0.
            job.total = pages.length()
            if (pages.length() == 0) throw SourceApi.SourceException("没有获取到图片列表")

            // Both names pass through safeName. An empty comic name becomes "comic" and an empty
            // chapter name falls back to the uuid.
            val comic = safeName(job.comicName.ifEmpty { "comic" })
            val fname = "${safeName(job.chName.ifEmpty { job.uuid })}.zip"

            // An existing file is not downloaded again, but it is still re-indexed with its
            // current size and this job's cover.
            if (exists(comic, fname)) {            // 已有同名，跳过
                job.done = job.total; job.status = "done"; addIndex(comic, fname, sizeOf(comic, fname), job.cover); return
            }

            val sink = open(comic, fname)
            try {
                ZipOutputStream(sink.out.buffered()).use { zos ->
                    for (i in 0 until pages.length()) {
                        val (data, mime) = SourceApi.fetchImage(pages.getString(i))
                        // Entries are numbered from 1, padded to four digits: page index 0 as
                        // image/png becomes "0001.png". This keeps lexical order correct up to
                        // 9999 pages.
                        zos.putNextEntry(ZipEntry("%04d".format(i + 1) + extOf(mime)))
                        zos.write(data); zos.closeEntry()
                        // Progress is updated only after each entry is fully written.
                        job.done = i + 1
                    }
                }
            } catch (e: Exception) {
                // use has already closed the zip and sink stream by the time the catch runs, so
                // cancel deletes a closed file or row.
                cancel(sink, comic, fname)          // 失败 → 清理半成品
                job.status = "error"; job.error = e.message ?: ""
                return
            }
            // Runs only after the zip stream is closed, so the file is complete before it is
            // renamed or made visible.
            finish(sink, comic, fname)
            addIndex(comic, fname, sizeOf(comic, fname), job.cover)
            job.status = "done"
        } catch (e: Exception) {
            job.status = "error"; job.error = e.message ?: ""
        }
    }

    // ---------- helpers ----------
    private fun extOf(mime: String) = when (mime) {
        "image/jpeg" -> ".jpg"; "image/png" -> ".png"; "image/webp" -> ".webp"; "image/gif" -> ".gif"; else -> ".img"
    }

    /**
     * A path relative to shared storage. publicRoot drops the "Download/" prefix to resolve the
     * same folder under the public Downloads directory.
     */
    private const val REL_ROOT = "Download/Comic/"

    /**
     * Replaces path and reserved characters with "_", cuts to 80 characters, then trims spaces and
     * dots, so the result may be shorter. "a/b:c." becomes "a_b_c", and an empty result becomes
     * "chapter".
     */
    private fun safeName(s: String) = s.replace(Regex("[\\\\/:*?\"<>|]"), "_").take(80).trim(' ', '.').ifEmpty { "chapter" }
    private fun relPath(comic: String) = "$REL_ROOT$comic"

    // legacy（Android 9-）文件路径：优先 app 专属外部目录，回落内部
    private fun legacyDir(comic: String): File {
        // Creates the folder on every call, including lookups from exists, sizeOf and deleteOne.
        val base = ctx.getExternalFilesDir(null) ?: ctx.filesDir
        return File(base, "Downloads/$comic").apply { mkdirs() }
    }
    private fun legacyFile(comic: String, name: String) = File(legacyDir(comic), name)

    /**
     * Build.VERSION_CODES.Q is API 29, the first level with MediaStore.Downloads and
     * RELATIVE_PATH.
     */
    private fun useMedia() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    /**
     * MediaStore stores RELATIVE_PATH with a trailing slash, so the query adds "/" even though
     * open inserts relPath without one.
     */
    private fun selection(comic: String, fileName: String) =
        "${MediaStore.Downloads.RELATIVE_PATH}=? AND ${MediaStore.Downloads.DISPLAY_NAME}=?" to
            arrayOf("${relPath(comic)}/", fileName)

    private fun exists(comic: String, fileName: String): Boolean {
        // Checks the legacy file first on old versions, then the public folder on any version,
        // then MediaStore on 10+. Query errors count as not found.
        if (!useMedia() && legacyFile(comic, fileName).exists()) return true
        // 直接扫描到的公共目录文件也算已有
        if (runCatching { File(publicRoot(), "$comic/$fileName").exists() }.getOrDefault(false)) return true
        if (!useMedia()) return false
        return runCatching {
            val (sel, args) = selection(comic, fileName)
            ctx.contentResolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Downloads._ID), sel, args, null)?.use { it.count > 0 } ?: false
        }.getOrDefault(false)
    }

    private fun open(comic: String, fileName: String): Sink {
        if (!useMedia()) {
            // Any leftover partial file from an earlier attempt is removed before writing starts
            // again.
            val f = File(legacyDir(comic), "$fileName.part"); f.delete()
            return Sink(null, FileOutputStream(f))
        }
        val cv = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, fileName)
            put(MediaStore.Downloads.MIME_TYPE, "application/zip")
            put(MediaStore.Downloads.RELATIVE_PATH, relPath(comic))
            put(MediaStore.Downloads.IS_PENDING, 1)      // 写完才对系统可见
        }
        // insert returns null when the row cannot be created, and the exception carries a message
        // the job records as its error.
        val uri = ctx.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv)
            ?: throw SourceApi.SourceException("无法创建下载文件（存储空间不足？）")
        val out = ctx.contentResolver.openOutputStream(uri)
            ?: throw SourceApi.SourceException("无法写入下载文件")
        return Sink(uri, out)
    }

    /**
     * Errors while removing the partial row or file are ignored; the caller marks the job as
     * failed either way.
     */
    private fun cancel(sink: Sink, comic: String, fileName: String) {
        runCatching {
            val uri = sink.media
            if (uri == null) File(legacyDir(comic), "$fileName.part").delete()
            else ctx.contentResolver.delete(uri, null, null)
        }
    }

    private fun finish(sink: Sink, comic: String, fileName: String) {
        val uri = sink.media
        if (uri == null) {
            val part = File(legacyDir(comic), "$fileName.part")
            val target = legacyFile(comic, fileName)
            // If the first rename fails, for instance because the target already exists, the old
            // target is deleted and the rename is tried again.
            if (!part.renameTo(target)) { target.delete(); part.renameTo(target) }
            return
        }
        // Clearing IS_PENDING publishes the row so other apps can see the finished zip.
        val cv = ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) }
        ctx.contentResolver.update(uri, cv, null, null)
    }

    /**
     * Returns 0 when no matching row or file exists.
     */
    private fun sizeOf(comic: String, fileName: String): Long {
        if (!useMedia()) return legacyFile(comic, fileName).length()
        return runCatching {
            val (sel, args) = selection(comic, fileName)
            ctx.contentResolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Downloads.SIZE), sel, args, null)
                ?.use { if (it.moveToFirst()) it.getLong(0) else 0L } ?: 0L
        }.getOrDefault(0L)
    }

    /**
     * Drops any entry with the same comic and file before appending, so a re-download moves to the
     * end without a duplicate. An unreadable index is replaced by one holding just this entry.
     */
    private fun addIndex(comic: String, file: String, size: Long, cover: String) {
        synchronized(indexLock) {
            var arr = try { JSONArray(if (indexFile.exists()) indexFile.readText() else "[]") } catch (e: Exception) { JSONArray() }
            try {
                val clean = JSONArray(); for (i in 0 until arr.length()) { val o = arr.optJSONObject(i) ?: continue; if (o.optString("comic") != comic || o.optString("file") != file) clean.put(o) }; arr = clean
                arr.put(JSONObject().put("comic", comic).put("file", file).put("size", size).put("url", "").apply { if (cover.isNotEmpty()) put("cover", cover) })
                indexFile.writeText(arr.toString())
            } catch (e: Exception) { /* 索引写失败不影响已下载文件 */ }
        }
    }

    /** comic -> 索引里该漫画的封面（给无 cover 的下载项补封面用）。 */
    private fun indexCovers(): Map<String, String> {
        val m = HashMap<String, String>()
        val arr = list()
        // Later entries overwrite earlier ones for the same comic, so the most recently indexed
        // cover wins.
        for (i in 0 until arr.length()) { val o = arr.optJSONObject(i) ?: continue; val c = o.optString("cover", ""); if (c.isNotEmpty()) m[o.optString("comic")] = c }
        return m
    }

    fun deleteOne(comic: String, file: String): Boolean {
        // Names are sanitized here, so callers may pass either raw or already safe names.
        val c = safeName(comic); val f = safeName(file)
        var done = false
        runCatching {
            if (useMedia()) {
                // done becomes true when any copy is removed. A file counts if it existed and
                // either its delete succeeded or something was already deleted.
                val (sel, args) = selection(c, f); if (ctx.contentResolver.delete(MediaStore.Downloads.EXTERNAL_CONTENT_URI, sel, args) > 0) done = true
            }
            File(publicRoot(), "$c/$f").let { if (it.exists() && (it.delete() || done)) done = true }   // 公共目录文件
            legacyFile(c, f).let { if (it.exists() && (it.delete() || done)) done = true }             // 应用专属目录（旧版）
            // Prunes the comic's legacy folder and the shared Comic root when they are left empty.
            legacyDir(c).let { if (it.isDirectory && it.listFiles()?.isEmpty() == true) it.delete() }
            publicRoot().let { if (it.isDirectory && it.listFiles()?.isEmpty() == true) it.delete() }
        }
        synchronized(indexLock) {
            runCatching {
                val arr = JSONArray(if (indexFile.exists()) indexFile.readText() else "[]"); val kept = JSONArray()
                // An index entry matches the file name with or without a ".zip" suffix, and a
                // match alone also makes the result true.
                for (i in 0 until arr.length()) { val o = arr.optJSONObject(i) ?: continue; if (o.optString("comic") == c && (o.optString("file") == f || o.optString("file") == "$f.zip")) { done = true } else kept.put(o) }
                indexFile.writeText(kept.toString())
            }
        }
        // Also drops the offline extraction, so a later read has to extract again from a source
        // that may now be gone.
        runCatching { localDir(c, f).let { if (it.isDirectory) it.deleteRecursively() } }      // 清本地解压缓存
        return done
    }
}
