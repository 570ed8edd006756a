/*
 * Robolectric tests that drive MainActivity's content pages: presets, world books, regex scripts
 * and plugins. Each test imports JSON files written to a temporary folder, taps labelled views and
 * fills dialogs, then checks toasts, the files stored under storage, and the request body the chat
 * sends. The server field answers chat requests. The chat helper saves that server's URL before
 * sending, so the server must stay up until the After hook shuts it down. The drop helper reaches
 * a row's private drag listener by reflection to reorder entries. PickedProvider serves a file
 * behind an opaque document id for the plugin import.
 */
package com.zalnelin.MA

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.view.DragEvent
import android.view.View
import android.widget.EditText
import android.widget.Switch
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RhinoWebView::class])
class ContentTest {
    /**
     * Gives each test a fresh directory for the files handed to import and export pickers, and
     * JUnit deletes it afterwards.
     */
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Used by chat and by the plugin download test. Responses are served in the order they were
     * enqueued, so each chat call enqueues exactly one response before it sends.
     */
    private val server = MockWebServer()
    @After fun stop() = server.shutdown()

    /**
     * Writes the text to a named file in the temporary folder and returns its file URI, which
     * answer passes back as the picker result.
     */
    private fun uri(name: String, text: String) = Uri.fromFile(File(tmp.root, name).apply { writeText(text) })
    /**
     * The click has to come first so that a picker request is pending when answer supplies the
     * freshly written file.
     */
    private fun MainActivity.import(button: String, name: String, text: String) { screen().click(button); answer(uri(name, text)) }
    private fun View.edits() = all().filterIsInstance<EditText>()
    /**
     * Relies on the dialog's field order: the first EditText takes the name or keys and the second
     * takes the content.
     */
    private fun MainActivity.add(name: String, text: String) {
        screen().click("＋ Add entry")
        dialog().screen().edits().let { it[0].setText(name); it[1].setText(text) }
        dialog().ok()
    }
    /**
     * Reads back a persisted JSON file from a named storage folder so a test can assert on what
     * the app actually saved.
     */
    private fun MainActivity.json(folder: String, name: String) = storage.json(File(storage.folder(folder), name))

    /** Sends [text] in the Alyse chat; returns the request body. */
    private fun MainActivity.chat(text: String): JSONObject {
        // One server-sent event carries content "ok" with finish_reason stop, followed by the
        // [DONE] marker, so every raw chat reply in these tests is "ok".
        server.enqueue(MockResponse().setHeader("Content-Type", "text/event-stream")
            .setBody("data: {\"choices\":[{\"delta\":{\"content\":\"ok\"},\"finish_reason\":\"stop\"}]}\n\ndata: [DONE]\n\n"))
        // Saves the mock server's URL and model before navigating, so the chat screen that opens
        // next uses them.
        prefs.put("url", "http://localhost:${server.port}/v1").put("model", "m"); persistPrefs()
        navigate("Character shelf"); screen().click("Alyse")
        screen().edits().first { it.hint == "Type a message…" }.setText(text)
        screen().click("Send")
        // Waits up to ten seconds for the request. If none arrives, the !! fails the test with a
        // NullPointerException.
        val request = JSONObject(server.takeRequest(10, TimeUnit.SECONDS)!!.body.readUtf8())
        // Lets the streamed reply finish and be stored, so callers can read chatItems or send
        // again without racing the previous generation.
        waitUntil { !generating }
        return request
    }
    /**
     * Yields one string per request message, using an empty string where a message has no content.
     */
    private fun JSONObject.contents() = getJSONArray("messages").objects().map { it.optString("content") }

    /**
     * DragEvent.obtain is not public API, so the 12-argument overload is found by reflection and
     * called with ACTION_DROP and the dragged identifier. Because no real drag session exists, the
     * row's listener is read from View's private mListenerInfo and invoked directly. idle then
     * runs the UI work the drop queued.
     */
    private fun drop(row: View, dragged: String) {
        val obtain = DragEvent::class.java.methods.first { it.name == "obtain" && it.parameterCount == 12 }
        val event = obtain.invoke(null, DragEvent.ACTION_DROP, 0f, 0f, 0f, 0f, 0, dragged, null, null, null, null, false) as DragEvent
        val info = View::class.java.getDeclaredField("mListenerInfo").apply { isAccessible = true }.get(row)
        val listener = info.javaClass.getDeclaredField("mOnDragListener").apply { isAccessible = true }.get(info) as View.OnDragListener
        listener.onDrag(row, event)
        idle()
    }

    /**
     * Imports a preset with four enabled prompts, makes it global and exports it. It then edits
     * the preset: disables Beta, drops Charlie onto Alpha, renames Alpha's content, adds Gamma and
     * deletes Delta. Finally it checks both the editor's order and what a chat request carries.
     */
    @Test fun presets() {
        val a = start()
        a.navigate("Presets")
        assertTrue(a.screen().texts().containsAll(listOf("MikuruAria General", "✓ Current global preset")))
        a.import("Import", "p.json", """{"name":"Mine","temperature":0.3,"prompts":[{"identifier":"a","name":"Alpha","content":"ALPHA"},
            {"identifier":"b","name":"Beta","content":"BETA"},{"identifier":"c","name":"Charlie","content":"CHARLIE"},{"identifier":"d","name":"Delta","content":"DELTA"}],
            "prompt_order":[{"character_id":100001,"order":[{"identifier":"a","enabled":true},{"identifier":"b","enabled":true},{"identifier":"c","enabled":true},{"identifier":"d","enabled":true}]}]}""")
        assertEquals("Imported", toast())
        a.screen().click("Use globally")
        // The preset is stored under a generated file name. That name must match settings.json and
        // must not be the builtin file.
        val name = a.prefs.getString("preset")
        assertTrue(a.storage.settings().getString("preset") == name && name != "builtin-general.json")
        val out = File(tmp.root, "out.json")
        a.screen().click("Export"); a.answer(Uri.fromFile(out))
        assertTrue(toast() == "Exported" && out.readText().contains("\"Mine\""))
        a.screen().click("Mine")
        // A label's parent is the row that holds both the enable Switch and the drag listener.
        val row = { label: String -> a.screen().find(label).parent as View }
        (row("Beta").all().first { it is Switch } as Switch).performClick()
        // Toggling writes to the file at once. The check assumes the stored JSON puts a space
        // after the colon.
        assertTrue(File(a.storage.folder("presets"), name).readText().contains("\"enabled\": false"))
        drop(row("Alpha"), "c")
        a.screen().click("Alpha")
        dialog().screen().edits()[1].setText("ALPHA2")
        dialog().screen().click("Save")
        a.add("Gamma", "GAMMA")
        a.screen().click("Delta")
        dialog().screen().click("Delete entry")
        dialog().ok()
        // Dropping "c" on Alpha's row moves Charlie before Alpha. Gamma is appended, Delta is
        // gone, and the disabled Beta stays listed, giving Charlie, Alpha, Beta, Gamma.
        assertEquals(listOf("Charlie", "Alpha", "Beta", "Gamma"), a.screen().texts().filter { it in setOf("Alpha", "Beta", "Charlie", "Delta", "Gamma") })
        val request = a.chat("hi")
        // The all-uppercase, longer-than-two filter drops the user's "hi" and keeps only prompt
        // texts. BETA is absent because it is disabled, and DELTA because it was deleted.
        assertEquals(listOf("CHARLIE", "ALPHA2", "GAMMA"), request.contents().filter { it.uppercase() == it && it.length > 2 })
        // The imported temperature of 0.3 must reach the request unchanged.
        assertEquals(0.3, request.getDouble("temperature"), 0.0)
        assertFalse(a.json("presets", name).toString().contains("DELTA"))
    }

    @Test fun worldBooks() {
        val a = start()
        a.navigate("World books")
        // Three entries with differing order fields. "Mid" has a comment, so it is labelled by the
        // comment; the other two are labelled by their keys.
        a.import("Import", "b.json", """{"name":"Lore","entries":{"0":{"keys":["low"],"content":"LOW","insertion_order":5},
            "1":{"keys":["high"],"content":"HIGH","order":50,"insertion_order":1},"2":{"keys":["mid"],"comment":"Mid","content":"MID"}}}""")
        a.screen().click("Lore")
        assertEquals(listOf("Mid", "high", "low"), a.screen().texts().filter { it in setOf("Mid", "high", "low") })
        a.screen().click("high")
        dialog().screen().edits()[1].setText("HIGH2")
        dialog().screen().click("Save entry")
        (a.screen().find("low").parent as View).performLongClick(); idle()
        assertTrue(dialog().screen().texts().containsAll(listOf("insertion_order", "LOW")))
        a.navigate("World books")
        val chars = a.screen().edits().first { it.hint.startsWith("Characters") }
        chars.setText("9999"); a.screen().click("Save scan settings")
        // 9999 falls below the accepted range quoted in the toast, so nothing is saved.
        assertEquals("Enter 10000–10000000", toast())
        // The first EditText on this page is the scan depth, as the later worldScanDepth == 3
        // check confirms.
        chars.setText("20000"); a.screen().edits()[0].setText("3"); a.screen().click("Save scan settings")
        a.screen().click("Recursive scan (up to 5 passes)")
        a.storage.settings().let { assertTrue(it.getLong("promptRefreshChars") == 20000L && it.getInt("worldScanDepth") == 3 && it.getBoolean("worldRecursive")) }
        a.screen().click("Alyse")
        // Adds a character-book entry on Alyse whose keys are the comma-separated "dragon, wyrm".
        a.add("dragon, wyrm", "DRAGON-LORE")
        assertTrue(a.screen().texts().contains("dragon, wyrm"))
        // "wyrm" triggers the character entry and "high" triggers the edited book entry. "low"
        // never appears in the message, so LOW must be left out.
        val contents = a.chat("a wyrm flies high").contents()
        assertTrue(contents.containsAll(listOf("DRAGON-LORE", "HIGH2")) && "LOW" !in contents)
    }

    @Test fun regexScripts() {
        val a = start()
        a.navigate("Regex scripts")
        // Shout replaces "hi" in user input and replies, and Other is disabled. Mark wraps "ok" as
        // "(ok|k)" in replies, because {{match}} is "ok" and $1 is "k". Hide masks "secret" only
        // in the prompt, at depth 0.
        a.import("Import", "r.json", """[{"scriptName":"Shout","findRegex":"/hi/g","replaceString":"HI","placement":[1,2]},{"scriptName":"Other","findRegex":"x","disabled":true},
            {"scriptName":"Mark","findRegex":"/o(k)/","replaceString":"({{match}}|$1)","placement":[2]},{"scriptName":"Hide","findRegex":"secret","replaceString":"***","promptOnly":true,"maxDepth":0}]""")
        val shout = a.storage.files("regex").first { a.storage.json(it).optString("scriptName") == "Shout" }
        a.screen().click("Shout")
        // Tapping a script toggles it, so reading disabled as true after one tap shows it was
        // imported enabled.
        assertTrue(a.storage.json(shout).getBoolean("disabled"))
        // Sent while Shout is off, so this message is stored unchanged as "a secret hi".
        a.chat("a secret hi")
        a.navigate("Regex scripts")
        a.screen().click("Shout")
        assertFalse(a.storage.json(shout).getBoolean("disabled"))
        val request = a.chat("hi, my secret")
        // The older message keeps "secret" because Hide's maxDepth is 0. The newest message is
        // masked in the prompt only, and the reply appears after Mark.
        assertEquals(listOf("a secret hi", "(ok|k)", "HI, my ***"), request.contents().takeLast(3))
        val (sent, reply) = a.chatItems.takeLast(2)
        // The stored user message has Shout applied but not the prompt-only Hide.
        assertEquals("HI, my secret", sent.getString("mes"))
        assertEquals("(ok|k)", reply.getString("mes"))
        // The reply is stored after the regex, with the raw model output kept under
        // extra.ma_original_output.
        assertEquals("ok", reply.getJSONObject("extra").getString("ma_original_output"))
    }

    @Test fun plugins() {
        // Registers PickedProvider, so the content URI below resolves to the plugin source.
        Robolectric.setupContentProvider(PickedProvider::class.java, PickedProvider.AUTHORITY)
        val a = start()
        a.navigate("Plugins")
        a.screen().click("Import JS plugin")
        a.answer(Uri.parse("content://${PickedProvider.AUTHORITY}/document/msf%3A1000000034"))
        // An imported plugin is saved disabled, and enabled.json records it as false.
        assertEquals("Saved and kept off. Read the source before you enable it.", toast())
        assertFalse(a.json("plugins", "enabled.json").getBoolean("weather.js"))
        a.screen().click("View source")
        assertTrue(dialog().screen().texts().contains(PickedProvider.SOURCE))
        dialog().cancel()
        a.screen().click("Download")
        dialog().screen().edits()[0].setText("http://example.com/p.js")
        dialog().ok()
        assertEquals("Plugins download from HTTPS links only", toast())
        MockWebServer().use { site ->
            val cert = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
            site.useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false)
            // The HTTPS site answers the first download with a 302 pointing at the plain-HTTP
            // server.
            site.enqueue(MockResponse().setResponseCode(302).setHeader("Location", server.url("/p/plain.js")))
            server.enqueue(MockResponse().setBody("MA.on('afterReceive', c => c)"))
            // Second site response, consumed by the dl.js download further down.
            site.enqueue(MockResponse().setBody("MA.on('afterReceive', c => c)"))
            val trust = HandshakeCertificates.Builder().addTrustedCertificate(cert.certificate).build()
            // Replaces the app's client with one that trusts the held certificate, so the TLS
            // handshake with the local site succeeds.
            a.http = OkHttpClient.Builder().sslSocketFactory(trust.sslSocketFactory(), trust.trustManager).build()
            a.screen().click("Download")
            dialog().screen().edits()[0].setText("https://localhost:${site.port}/p/plain.js")
            dialog().ok()
            waitUntil { toast().startsWith("Download failed") }
            // The download fails after the redirect, and no plugin file is written.
            assertEquals("Download failed · Plugins download from HTTPS links only", toast())
            assertFalse(File(a.storage.folder("plugins"), "plain.js").exists())
            assertEquals("/p/plain.js", server.takeRequest().path)
            a.screen().click("Download")
            dialog().screen().edits()[0].setText("https://localhost:${site.port}/p/dl.js")
            dialog().ok()
            waitUntil { "dl.js" in a.screen().texts() }
        }
        // Downloaded plugins also start disabled.
        assertFalse(a.json("plugins", "enabled.json").getBoolean("dl.js"))
        val log = a.storage.files("logs").map { a.storage.json(it) }.single { it.optString("event") == "plugin_download" }
        // The download writes exactly one plugin_download log recording the host. LocalCleanup
        // must offer something in the logs folder.
        assertTrue(LocalCleanup(listOf(), a.storage.folder("logs")).files().isNotEmpty() && log.getString("host") == "localhost")
        a.screen().click("weather.js")
        assertTrue(a.json("plugins", "enabled.json").getBoolean("weather.js"))
        // Once enabled, weather.js's beforeSend hook appends "!" to the last message before it is
        // sent.
        assertEquals("hello!", a.chat("hello").contents().last())
        // The hook's writeFile call lands in a folder named after the plugin, holding the text as
        // it was before the "!" was appended.
        assertEquals("hello", File(a.storage.folder("plugins"), "weather/last.txt").readText())
        assertEquals("ok", a.chatItems.last().getString("mes"))
    }

    /** A file behind an opaque document id, as the system picker hands one out. */
    class PickedProvider : ContentProvider() {
        /**
         * Fixed values shared by the test and the provider: the authority to register and the
         * script the picked file contains.
         */
        companion object {
            const val AUTHORITY = "com.zalnelin.MA.test.picked"
            /**
             * beforeSend hook: writes the newest message's content to last.txt, appends "!" to it
             * and returns the context.
             */
            const val SOURCE = "MA.on('beforeSend', c => { const m = c.messages[c.messages.length - 1]; MA.writeFile('last.txt', m.content); m.content += '!'; return c })"
        }
        override fun onCreate() = true
        /**
         * Reports the same display name for every URI and ignores projection, selection and sort.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf("weather.js")) }
        /**
         * Rewrites the cache file with SOURCE on each open and hands it out read-only.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(context!!.cacheDir, "picked").apply { writeText(SOURCE) }, ParcelFileDescriptor.MODE_READ_ONLY)
        /**
         * The remaining operations do nothing, since the import only queries and opens the file.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
    }

    /** The editor works on the order the chat uses: a flat prompt_order, none at all, prompts keyed by identifier. */
    @Test fun presetEditorKeepsEachFormat() {
        val a = start()
        val card = a.json("characters", "builtin-alyse.json")
        // Three prompts a, b and c whose contents P-a, P-b and P-c make them easy to pick out of
        // the built messages.
        val prompts = listOf("a", "b", "c").joinToString(",") { "{\"identifier\":\"$it\",\"content\":\"P-$it\"}" }
        // Flat gives an explicit order list, Bare has no prompt_order, and Keyed stores prompts as
        // an object keyed by identifier.
        for ((name, body) in listOf("Flat" to "\"prompts\":[$prompts],\"prompt_order\":[{\"identifier\":\"a\"},{\"identifier\":\"b\"},{\"identifier\":\"c\"}]",
            "Bare" to "\"prompts\":[$prompts]", "Keyed" to "\"prompts\":{\"a\":{\"content\":\"P-a\"},\"b\":{\"content\":\"P-b\"},\"c\":{\"content\":\"P-c\"}}")) {
            val before = a.storage.files("presets")
            a.navigate("Presets")
            a.import("Import", "p.json", "{\"name\":\"$name\",$body}")
            // The newly imported file is the only name not present before the import. It becomes
            // the current preset in prefs.
            a.prefs.put("preset", (a.storage.files("presets") - before.toSet()).single().name)
            a.screen().click(name)
            (a.screen().find("b").parent as View).all().filterIsInstance<Switch>().single().performClick()
            drop(a.screen().find("a").parent as View, "c")
            a.add("n", "P-n")
            // Builds the prompt directly from the current preset, so the check covers exactly the
            // order the chat would use.
            val built = PromptBuilder().build(card, listOf(), a.currentPreset(), listOf(), a.prefs).messages.objects().map { it.optString("content") }
            // B is disabled, c is dropped before a, and n is appended, giving P-c, P-a, P-n in all
            // three formats.
            assertEquals(name, listOf("P-c", "P-a", "P-n"), built.filter { it.startsWith("P-") })
        }
    }

    /** An entry added after a deletion gets an id of its own, so both fire. */
    @Test fun newWorldEntryKeepsItsOwnId() {
        val a = start()
        a.navigate("World books"); a.screen().click("Alyse")
        for (key in listOf("alpha", "beta", "gamma")) {
            a.add(key, key.uppercase())
            // Deleting alpha after beta was added means gamma is created while one earlier entry
            // is gone.
            if (key == "beta") { a.screen().click("alpha"); dialog().screen().click("Delete entry") }
        }
        val card = a.json("characters", "builtin-alyse.json")
        // One user message mentions both remaining keys, so both BETA and GAMMA must be inserted.
        val built = PromptBuilder().build(card, listOf(Formats.message("u", true, "beta gamma")), null, listOf(card), a.prefs)
        assertTrue(built.messages.objects().map { it.optString("content") }.containsAll(listOf("BETA", "GAMMA")))
    }

    @Test fun badImportsAreRefused() {
        val a = start()
        // Each page rejects JSON that lacks the field it needs, and the toast names the missing
        // part.
        for ((page, text, error) in listOf(Triple("Presets", "{\"name\":\"x\"}", "The preset has no prompts"),
            Triple("World books", "{\"name\":\"x\"}", "The world book has no entries"),
            Triple("Regex scripts", "[{\"scriptName\":\"x\"}]", "The regex script has no findRegex"))) {
            a.navigate(page)
            a.import("Import", "bad.json", text)
            assertEquals(error, toast())
        }
        // A refused import writes nothing: only the builtin preset remains, and the world book and
        // regex folders stay empty.
        assertEquals(listOf("builtin-general.json"), a.storage.files("presets").map { it.name })
        assertTrue(a.storage.files("worldbooks").isEmpty() && a.storage.files("regex").isEmpty())
    }
}
