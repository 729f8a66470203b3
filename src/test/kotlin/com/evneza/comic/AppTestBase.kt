/*
 * Gives each test a new ComicSite and a MainActivity launched against it, since JUnit builds a
 * fresh instance per test, and stops the site after each test.
 */
package com.evneza.comic

import android.net.Uri
import com.evneza.comic.WebViewHost.Companion.launch
import com.evneza.comic.WebViewHost.Companion.webViewOf
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After

/** MainActivity started as the start starts it, with the site stand-in behind its setting. */
abstract class AppTestBase {
    /**
     * Declared first because launch writes this site's base into the settings before the activity
     * starts.
     */
    protected val site = ComicSite()
    protected val activity = launch(site)
    protected val webView = webViewOf(activity)

    @After
    fun stopSite() = site.stop()

    protected fun call(path: String) = activity.handleApiRequest(Uri.parse("https://appassets.androidplatform.net$path"))

    protected fun json(path: String) = JSONObject(String(call(path)!!.bytes))

    protected fun strings(a: JSONArray, key: String? = null) = List(a.length()) { if (key == null) a.getString(it) else a.getJSONObject(it).getString(key) }
}
