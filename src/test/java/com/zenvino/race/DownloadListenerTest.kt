/*
 * Calls MainActivity's WebView download listener directly with server URLs and reads each result
 * from the latest toast. Every kind of link is first tried before any data exists. Then a session
 * and dumps are created through the HTTP API and FakeTags, and each file saved into the downloads
 * directory must equal what the same URL serves.
 */
package com.zenvino.race

import android.os.Environment
import android.webkit.WebView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** J11, J13, J14: the WebView's download listener saves each kind of file the page links to, or says there is none. */
@RunWith(RobolectricTestRunner::class)
class DownloadListenerTest {
    @Test
    fun savesEachLinkedFileOrSaysThereIsNone() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The shadow exposes the listener the activity set on its WebView.
        val listener = shadowOf(activity.findViewById<WebView>(R.id.web_view)!!).downloadListener
        val base = "http://127.0.0.1:${HksiApp.instance.server.port}"
        fun save(path: String): String {
            // Resetting first ensures waitFor cannot pick up a toast from an earlier call.
            ShadowToast.reset()
            listener.onDownloadStart(base + path, "", "attachment", "text/csv", 0)
            assertTrue(path, waitFor { ShadowToast.getTextOfLatestToast() != null })
            return ShadowToast.getTextOfLatestToast()
        }
        // The page links session files by encodeURIComponent(id).
        val id = "heat+1"
        // %2B is the encoded '+', so the listener must decode the id to name the session and the
        // saved file.
        val csv = "/api/recordings/heat%2B1/csv"
        val sessionDump = "/api/recordings/heat%2B1/dump/file"
        assertEquals("会话未找到: $id", save(csv))
        assertEquals("无汇总 dump 数据", save("/api/dump/file"))
        assertEquals("无 dump 数据: tag 3", save("/api/dump/3/file"))
        // A non-numeric tag segment gets its own message rather than a missing-data one.
        assertEquals("无效的 dump 链接", save("/api/dump/x/file"))
        assertEquals("无此会话 dump 数据: $id", save(sessionDump))

        val tags = FakeTags()
        record(id, listOf(0.0 to tagLine(0, 1, 1.0, 2.0)))
        http("POST", "/api/dump", "{}").ok()
        tags.answerDumps()
        // Falls back to filesDir when no external downloads directory is available.
        val downloads = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: activity.filesDir
        fun saved(path: String, says: String, name: String) {
            assertEquals("$says：${File(downloads, name).absolutePath}", save(path))
            assertEquals(http("GET", path).ok().body, File(downloads, name).readText())
        }
        saved(csv, "CSV 已保存", "$id.csv")
        saved("/api/dump/file", "汇总 Dump 已保存", HksiApp.instance.engine.dumpCollector.mergedFile()!!.name)
        saved("/api/dump/3/file", "Dump 已保存", "tag3_dump.csv")
        // FakeTags must answer again so the session dump has data before its download.
        http("POST", "/api/recordings/$id/dump", "{}").ok()
        tags.answerDumps()
        saved(sessionDump, "会话 Dump 已保存", "${id}_dump.csv")
    }
}
