/*
 * Robolectric tests for the settings pages and the code beneath them. UI tests cover API configs,
 * appearance, language, profile and avatar, sync and export, cleanup and the browser. Direct tests
 * cover ApiClient's URL rules, LocalCleanup's choice of disposable files and Localization's
 * fallbacks. The UI tests read results back from settingsFile through saved, so they check what
 * was persisted rather than what a view shows. Slider, hue strip and pinch gestures are driven
 * with synthetic MotionEvents.
 */
package com.zalnelin.MA

import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import java.io.File
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * Matches the first EditText whose hint starts with the given text. A null hint never matches.
     */
    private fun View.edit(hint: String) = all().filterIsInstance<EditText>().first { it.hint?.startsWith(hint) == true }
    private fun MainActivity.settingsCard(card: String) { navigate("Settings"); screen().click(card) }
    /**
     * Re-reads the file on every access, so each assertion sees the latest write.
     */
    private val MainActivity.saved get() = JSONObject(settingsFile.readText())
    /**
     * The shadow exposes the dialog's title, list items and item clicks.
     */
    private fun alert() = shadowOf(dialog() as AlertDialog)
    /**
     * A down followed by an up at x, with y fixed at 5. Tapping at a SeekBar's full width drives
     * it to its maximum.
     */
    private fun tap(view: View, x: Float) = listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { view.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, x, 5f, 0)) }

    @Test fun apiConfigModelsAndTest() {
        val server = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                // The models list comes back unsorted as m-b, m-a. Every other request echoes the
                // last message's content as a non-streamed completion.
                override fun dispatch(request: RecordedRequest) = if (request.path == "/v1/models") MockResponse().setBody("""{"data":[{"id":"m-b"},{"id":"m-a"}]}""")
                else {
                    val messages = JSONObject(request.body.readUtf8()).getJSONArray("messages")
                    val reply = JSONObject().put("content", "echo " + messages.getJSONObject(messages.length() - 1).getString("content"))
                    MockResponse().setHeader("Content-Type", "application/json")
                        .setBody(JSONObject().put("choices", JSONArray().put(JSONObject().put("message", reply).put("finish_reason", "stop"))).toString())
                }
            }
        }
        val a = start()
        a.settingsCard("API and models")
        a.screen().click("Test")
        assertEquals("Fill in the URL and model first", toast())
        a.screen().edit("Configuration").setText("local")
        a.screen().edit("URL").setText("http://localhost:${server.port}/v1")
        a.screen().edit("API key").setText("k1")
        a.screen().click("Fetch models")
        waitUntil { alert().title == "Choose a model" }
        // The picker shows the model ids sorted, even though the server listed m-b first.
        assertEquals(listOf("m-a", "m-b"), alert().items.map { it.toString() })
        // The API key is sent as a Bearer token.
        assertEquals("Bearer k1", server.takeRequest().getHeader("Authorization"))
        alert().clickOnItem(1); idle()
        assertEquals("m-b", a.screen().edit("Model").text.toString())
        a.screen().click("Save")
        assertEquals("Saved", toast())
        // After saving, the configuration name appears as a plain label, not inside an EditText.
        assertTrue(a.screen().all().any { it !is EditText && it is TextView && it.text == "local" })
        val saved = a.saved
        // The active config is copied to top-level fields and also stored under its name in
        // apiConfigs.
        assertEquals(listOf("local", "http://localhost:${server.port}/v1", "k1", "m-b"), listOf("apiName", "url", "key", "model").map(saved::getString))
        assertEquals("m-b", saved.getJSONObject("apiConfigs").getJSONObject("local").getString("model"))
        a.screen().click("Test")
        waitUntil { alert().title == "API test result" }
        // The test call sends "Hi", so the result starts with the echo followed by the
        // finish_reason line.
        assertTrue(alert().message.toString().startsWith("echo Hi\nfinish_reason: stop"))
        server.shutdown()
    }

    @Test fun appearanceSlidersColourSwitchAndSections() {
        val a = start()
        a.settingsCard("Appearance")
        val font = a.screen().all().filterIsInstance<SeekBar>().first()
        // A tap at the right edge sets the font slider to its maximum, which is saved as 28.
        tap(font, font.width.toFloat())
        assertEquals(28, a.saved.getInt("fontSize"))
        // The preview converts sp to pixels: 28 times scaledDensity.
        assertEquals(28f * a.resources.displayMetrics.scaledDensity, a.screen().find("Reading · live preview").textSize)
        a.screen().find("Font size · 28")
        a.screen().click("Accent colour #39C5BB")
        // A swatch is picked first. The hue tap and the value slider then override it.
        dialog().screen().all().first { it.contentDescription == "#FF7EB6" }.performClick()
        val hue = dialog().screen().all().filterIsInstance<MainActivity.HueStripView>().single()
        // Tapping the middle of the strip gives hue 180, which matches the expected colour below.
        tap(hue, hue.width / 2f)
        val (saturation, value) = dialog().screen().all().filterIsInstance<SeekBar>()
        value.progress = 50
        // The expected colour combines hue 180, whatever saturation the slider holds, and value
        // 0.5. Masking with 0xFFFFFF drops alpha before formatting as six uppercase hex digits.
        val expected = String.format("#%06X", Color.HSVToColor(floatArrayOf(180f, saturation.progress / 100f, 0.5f)) and 0xFFFFFF)
        dialog().ok()
        assertEquals(expected, a.saved.getString("accent"))
        // parseColor of a six-digit code yields an opaque colour, matching the stored accent.
        assertEquals(Color.parseColor(expected), a.accent)
        a.screen().find("Accent colour $expected")
        a.screen().click("Glass")
        // The Glass switch ends up off after one tap, and the file records false.
        assertFalse(a.saved.getBoolean("glass"))
        a.screen().click("Text and layout")
        // The section header collapses its sliders, and a second tap shows them again.
        assertTrue(a.screen().all().filterIsInstance<SeekBar>().none { it.isShown })
        a.screen().click("Text and layout")
        assertTrue(a.screen().all().filterIsInstance<SeekBar>().all { it.isShown })
    }

    @Test fun languageSwitchesAtOnce() {
        val a = start()
        a.settingsCard("Language")
        a.screen().click("日本語")
        // text takes a language code, a key and an English fallback. The assertNotEquals guards
        // against the lookup falling back, which would make the check meaningless.
        val ja = Localization.text("ja", "语言", "Language")
        assertNotEquals("Language", ja)
        assertTrue(ja in a.screen().texts() && "✓ 日本語" in a.screen().texts())
        assertEquals("ja", a.saved.getString("language_code"))
        // Choosing "follow the system" removes language_code and returns the UI to English.
        a.screen().click(Localization.text("ja", "跟随系统", "Follow the system"))
        assertTrue("Language" in a.screen().texts())
        assertFalse(a.saved.has("language_code"))
    }

    @Test fun profileAndAvatar() {
        val a = start()
        a.settingsCard("Profile")
        a.screen().edit("Nickname").setText("Ann")
        a.screen().edit("What are you like").setText("A tester")
        a.screen().click("Save")
        assertEquals("Profile saved", toast())
        assertEquals("Ann" to "A tester", a.saved.getString("userName") to a.saved.getString("persona"))
        // A whitespace-only nickname counts as empty, and the key is removed.
        a.screen().edit("Nickname").setText(" ")
        a.screen().click("Save")
        assertFalse(a.saved.has("userName"))
        // A 64×32 PNG to crop.
        val picture = File(a.filesDir, "pic.png").apply { outputStream().use { Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }
        a.screen().click("Pick and crop an avatar")
        a.answer(Uri.fromFile(picture))
        val crop = dialog().screen().all().filterIsInstance<MainActivity.AvatarCropView>().single()
        val props = Array(2) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        fun touch(action: Int, span: Float, count: Int = 2) = crop.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, count, props,
            Array(2) { MotionEvent.PointerCoords().apply { x = 300f + if (it == 0) -span else span; y = 300f } }, 0, 0, 1f, 1f, 0, 0, 0, 0))
        touch(MotionEvent.ACTION_DOWN, 50f, 1)
        // The second finger goes down as pointer index 1.
        touch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50f)
        // The distance grows from 100 to 1600, sixteen times the start, yet the assertion expects
        // zoom to stop at 4.
        listOf(100f, 200f, 400f, 800f).forEach { touch(MotionEvent.ACTION_MOVE, it) }
        assertEquals(4f, crop.zoom)
        dialog().ok()
        val avatar = BitmapFactory.decodeFile(File(a.storage.root, "preferences/avatar.png").path)
        // The crop is saved as 256×256 whatever the source size.
        assertEquals(256 to 256, avatar.width to avatar.height)
        val shown = a.screen().all().filterIsInstance<ImageView>().first { it.contentDescription == "My avatar" }
        assertEquals(256, (shown.drawable as BitmapDrawable).bitmap.width)
    }

    @Test fun syncFolderMirrorErrorAndExport() {
        val a = start()
        a.settingsCard("Storage and backup")
        a.screen().click("Choose a sync folder")
        // No provider serves this authority, so mirroring fails and sets mirrorError.
        a.answer(Uri.parse("content://com.zalnelin.MA.none/tree/root"))
        waitUntil { a.storage.mirrorError != null }
        // Reopening the page shows the stored error with a warning sign.
        a.screen().click("Back"); a.screen().click("Storage and backup")
        a.screen().find("⚠ ${a.storage.mirrorError}")
        val sync = File(a.filesDir, "sync")
        a.screen().click("Choose a sync folder")
        a.answer(FolderProvider.tree(sync))
        waitUntil { toast() == "Synced; later changes follow automatically" }
        assertTrue(File(sync, "characters/builtin-future.json").exists())
        // settings.json arrives after the first toast. The clear mirrorError confirms the mirror
        // recovered.
        waitUntil { File(sync, "preferences/settings.json").exists() && a.storage.mirrorError == null }
        // The saved settings carry the chosen folder's URI, whose authority is the test folder
        // provider.
        assertTrue(File(sync, "preferences/settings.json").readText().contains("com.zalnelin.MA.test.folder"))
        val out = File(a.filesDir, "out")
        a.screen().click("Export everything to a folder")
        a.answer(FolderProvider.tree(out))
        waitUntil { toast() == "Export finished" }
        // The export includes characters, their original images and presets.
        assertTrue(listOf("characters/builtin-future.json", "originals/builtin-future.png", "presets/builtin-general.json").all { File(out, it).exists() })
    }

    @Test fun cleanupListsViewsAndDeletes() {
        val a = start()
        // A 1024-byte cache file, which the page must offer for clearing.
        val cache = File(a.cacheDir, "img/a.bin").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(1024)) }
        val logs = a.storage.folder("logs")
        // A minute-ahead timestamp. This is the log the View and Clear this file buttons act on,
        // as the assertions show.
        val event = File(logs, "1-abc.json").apply { writeText("""{"event":"completion","model":"m"}"""); setLastModified(System.currentTimeMillis() + 60_000) }
        // A log with a messages array and a .jsonl file are both kept.
        val kept = listOf(File(logs, "2-def.json").apply { writeText("""{"event":"completion","messages":[]}""") }, File(logs, "generation-x.jsonl").apply { writeText("{}") })
        a.settingsCard("Caches and disposable logs")
        // The count is the cache file plus the event log. Their size rounds to 1.0 KB.
        a.screen().find("Clear 2 files · 1.0 KB")
        a.screen().click("View")
        assertTrue(dialog().screen().texts().any { "completion" in it })
        dialog().dismiss()
        a.screen().click("Clear this file")
        assertFalse(event.exists())
        // After the log is cleared, only the 1024-byte cache file is left.
        a.screen().click("Clear 1 files · 1.0 KB")
        a.screen().find("Clear 0 files · 0.0 KB")
        assertFalse(cache.exists())
        // Kept logs, characters and settings survive both clears.
        assertTrue(kept.all { it.exists() } && File(a.storage.root, "characters/builtin-future.json").exists() && a.settingsFile.exists())
    }

    @Test fun browserNavigatesAndFollowsThePage() {
        val a = start()
        a.navigate("Browser")
        val address = a.screen().edit("Open address")
        val web = a.screen().all().filterIsInstance<WebView>().single()
        address.setText("example.com")
        a.screen().click("Go")
        assertEquals("https://example.com/", shadowOf(web).lastLoadedUrl)
        assertEquals("https://example.com/", address.text.toString())
        a.screen().click("Reload")
        assertEquals(1, shadowOf(web).reloadInvocations)
        address.setText("http://example.org/a")
        // The keyboard's Go action loads an http URL as typed.
        address.onEditorAction(EditorInfo.IME_ACTION_GO); idle()
        assertEquals("http://example.org/a", shadowOf(web).lastLoadedUrl)
        address.setText("ftp://example.org")
        a.screen().click("Go")
        assertEquals("Enter a valid HTTP/HTTPS address", toast())
        // A non-HTTP scheme is refused, and the last loaded URL stays unchanged.
        assertEquals("http://example.org/a", shadowOf(web).lastLoadedUrl)
        // The address bar follows the page as it navigates.
        shadowOf(web).webViewClient.onPageStarted(web, "https://example.org/next", null)
        assertEquals("https://example.org/next", address.text.toString())
    }

    @Test fun endpointRules() {
        val api = ApiClient()
        // Plain HTTP to a remote host, credentials in the URL, and a query string are each
        // rejected with IllegalArgumentException.
        listOf("http://example.com/v1", "https://u:p@example.com/v1", "https://example.com/v1?x=1").forEach { url ->
            assertTrue(url, runCatching { api.models(url, "") }.exceptionOrNull() is IllegalArgumentException)
        }
        val server = MockWebServer().apply { enqueue(MockResponse().setResponseCode(401)) }
        // HTTP to localhost is accepted, even with a trailing slash. A 401 response surfaces as an
        // exception whose message is the status code.
        assertEquals("401", runCatching { api.models("http://localhost:${server.port}/v1/", "") }.exceptionOrNull()?.message)
        server.shutdown()
    }

    @Test fun cleanupRules() {
        val dir = File(System.getProperty("java.io.tmpdir"), "cleanup-" + System.nanoTime())
        val cache = File(dir, "cache").apply { mkdirs() }
        val logs = File(dir, "logs").apply { mkdirs() }
        val rules = LocalCleanup(listOf(cache), logs)
        fun log(name: String, text: String) = File(logs, name).apply { writeText(text) }
        val ok = """{"event":"plugin_download","url":"https://x"}"""
        // Offered: a numbered .json log, a .json.bak error log, and a file nested inside the
        // listed cache folder.
        val offered = listOf(log("1-a.json", ok), log("2-b.json.bak", """{"event":"generation_error"}"""), File(cache, "x/y.bin").apply { parentFile!!.mkdirs(); writeText("c") })
        // Kept: a .jsonl log, names without a leading number or with a crash prefix, a chat event,
        // a completion with content, invalid JSON, a log over 1,048,576 bytes, and a folder not
        // given as a cache.
        val keptFiles = listOf(log("3-c.jsonl", ok), log("abc.json", ok), log("crash-1.json", ok), log("4-d.json", """{"event":"chat"}"""),
            log("5-e.json", """{"event":"completion","content":"x"}"""), log("6-f.json", "not json"), log("7-g.json", ok + " ".repeat(1_048_577)),
            File(dir, "cache2/z.bin").apply { parentFile!!.mkdirs(); writeText("c") })
        assertEquals(offered.map { it.name }.sorted(), rules.files().map { it.name }.sorted())
        assertTrue(keptFiles.none(rules::disposable))
        offered[0].writeText("""{"event":"completion","choices":[]}""")
        // The file is checked again at delete time. Once rewritten as a completion with choices,
        // it is refused and delete returns false.
        assertFalse(rules.delete(offered[0]))
        assertTrue(rules.delete(offered[1]) && !offered[1].exists())
        dir.deleteRecursively()
    }

    @Test fun languageFallback() {
        RuntimeEnvironment.setQualifiers("ja")
        // The stored choice "xx" is unsupported, so the system language ja is used.
        Localization.init { _, _ -> "xx" }
        assertEquals("ja", Localization.current)
        RuntimeEnvironment.setQualifiers("de")
        // The system language de is unsupported, so the fallback is zh.
        Localization.init { _, system -> system }
        assertEquals("zh", Localization.current)
        var saved = ""
        // An unsupported code leaves the language unchanged and never reaches the save callback.
        Localization.setLanguage("xx") { saved = it }
        assertEquals("zh" to "", Localization.current to saved)
        // An unknown language or an unknown key both return the given fallback text.
        assertEquals("Fallback", Localization.text("xx", "语言", "Fallback"))
        assertEquals("Fallback", Localization.text("ja", "没有这条文案", "Fallback"))
        // Resets the shared language to English, so later tests do not run against a Chinese UI.
        Localization.setLanguage("en")
    }
}
