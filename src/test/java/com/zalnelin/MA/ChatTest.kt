/*
 * Robolectric tests that drive MainActivity's chat screen end to end against a MockWebServer
 * serving OpenAI-style completion streams, plus direct tests of Sse, ApiClient, GenerationJournal,
 * Formats and PromptBuilder. Helpers build server-sent event bodies from JSON chunks, seed
 * chats/builtin-alyse before the card is opened, and read results back from the saved chat file,
 * the logs folder and on-screen text. Each UI test opens the built-in Alyse card from the shelf,
 * and tests that generate pass api = true so the endpoint is saved before navigation. Queued
 * responses are served in order, so a test enqueues one response for each request it triggers.
 */
package com.zalnelin.MA

import android.content.ClipboardManager
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ListView
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.io.path.createTempDirectory
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    /**
     * JUnit builds a fresh ChatTest for each test method, so each test gets its own server, queue
     * and request count, and stop shuts it down afterwards.
     */
    private val server = MockWebServer()
    @After fun stop() = server.shutdown()

    /**
     * Builds one streaming chunk holding a single choice whose delta carries only the fields
     * passed in; finish_reason is JSON null unless given. For example, chunk("Hi") has delta
     * {content: "Hi"} and finish_reason null.
     */
    private fun chunk(content: String? = null, reasoning: String? = null, finish: String? = null) = JSONObject().put("choices", JSONArray().put(JSONObject()
        .put("delta", JSONObject().apply { content?.let { put("content", it) }; reasoning?.let { put("reasoning_content", it) } })
        .put("finish_reason", finish ?: JSONObject.NULL))).toString()
    /**
     * Frames each event as a "data: " line followed by a blank line and joins them into one
     * text/event-stream body.
     */
    private fun sse(vararg events: String) = MockResponse().setHeader("Content-Type", "text/event-stream").setBody(events.joinToString("") { "data: $it\n\n" })
    /**
     * A complete stream: a reasoning delta "thinking", the text, a finish chunk with "stop", a
     * usage-only chunk with empty choices (5 prompt and 2 completion tokens), then the [DONE]
     * sentinel; the send test asserts these values on the saved message.
     */
    private fun reply(text: String) = sse(chunk(reasoning = "thinking"), chunk(text), chunk(finish = "stop"),
        """{"choices":[],"usage":{"prompt_tokens":5,"completion_tokens":2}}""", "[DONE]")

    /**
     * Shared within a test and mutated by put, so tests copy it through
     * JSONObject(greeting.toString()) before changing fields.
     */
    private val greeting = JSONObject().put("name", "Alyse").put("is_user", false).put("mes", "Hello")
    /**
     * Overwrites 1.jsonl with a header plus the given messages; run from open's before block, so
     * the card opens onto this chat instead of a new one with only the built-in greeting.
     */
    private fun MainActivity.write(vararg messages: JSONObject) = storage.write(File(chats, "1.jsonl"), Formats.serialize(Formats.Chat(Formats.header("User", "Alyse"), messages.toMutableList())))

    /** Opens the built-in card Alyse from the shelf; with [api] the endpoint is set first, [before] runs before. */
    private fun open(api: Boolean = false, before: MainActivity.() -> Unit = {}) = start().apply {
        // The endpoint and model are persisted before navigating, so the chat screen opened below
        // already sees the mock server.
        if (api) { prefs.put("url", "http://localhost:${server.port}/v1").put("model", "m"); persistPrefs() }
        before()
        navigate("Character shelf")
        screen().click("Alyse")
    }
    private val MainActivity.chats get() = storage.folder("chats/builtin-alyse")
    /**
     * Reads the chat back from disk rather than from chatItems, so assertions check what was
     * actually persisted.
     */
    private fun MainActivity.saved() = storage.readChat(storage.files("chats/builtin-alyse").first()).messages
    /**
     * Finds the composer by its hint; first throws NoSuchElementException if no such field is on
     * screen.
     */
    private fun MainActivity.composer() = screen().all().filterIsInstance<EditText>().first { it.hint == "Type a message…" }
    private fun MainActivity.say(text: String) { composer().setText(text); screen().click("Send") }
    /**
     * Each action opens a menu, either More or the one shown by tapping a message's text, then
     * clicks the item inside the dialog that appears.
     */
    private fun MainActivity.more(item: String) { screen().click("More"); dialog().screen().click(item) }
    private fun MainActivity.onMessage(text: String, item: String) { screen().click(text); dialog().screen().click(item) }
    /**
     * Parses every .json file under logs and keeps those whose event field matches; tests use it
     * to check what completion and error logs record, and that message text stays out of them.
     */
    private fun MainActivity.logged(event: String) = storage.files("logs").filter { it.name.endsWith(".json") }.map { storage.json(it) }.filter { it.optString("event") == event }

    @Test fun openingACardStartsItsChatWithTheGreeting() {
        val activity = open()
        val list = activity.screen().all().filterIsInstance<ListView>().single()
        // A freshly opened card holds exactly one list item, the greeting, and has already written
        // one chat file.
        assertEquals(1, list.adapter.count)
        assertTrue(activity.screen().texts().any { it.startsWith("Hi, I'm Alyse") })
        assertEquals(1, activity.chats.listFiles()!!.size)
        assertEquals("Alyse", activity.saved().single().getString("name"))
        // An empty chat file for builtin-future cannot be read, so opening that card must toast an
        // error starting with the file name and leave the shelf (with Scan folder) showing.
        File(activity.storage.folder("chats/builtin-future").apply { mkdirs() }, "1.jsonl").writeText("")
        activity.navigate("Character shelf")
        activity.screen().click("未来")
        assertTrue(toast().startsWith("1.jsonl 无法读取") && "Scan folder" in activity.screen().texts())
    }

    @Test fun sendStreamsTheReplyIntoTheChatFile() {
        server.enqueue(reply("Hello there"))
        // Twelve copies of the greeting make the chat longer than the screen, so the later check
        // that the last row is visible shows the list scrolled to the reply.
        val activity = open(api = true) { write(*Array(12) { greeting }) }
        // A blank message is refused with a toast; only one response is queued, so a request here
        // would take the reply meant for "Hi".
        activity.say(" ")
        assertEquals("Enter a message", toast())
        activity.say("Hi")
        waitUntil { !activity.generating }
        val request = server.takeRequest()
        val sent = JSONObject(request.body.readUtf8())
        assertEquals("/v1/chat/completions", request.path)
        assertEquals("Hi", sent.getJSONArray("messages").let { it.getJSONObject(it.length() - 1) }.getString("content"))
        // No preset is configured in this test, so the request is expected to carry temperature
        // 0.8.
        assertEquals(0.8, sent.getDouble("temperature"), 0.0)
        val reply = activity.saved().last()
        val extra = reply.getJSONObject("extra")
        assertEquals("Hello there", reply.getString("mes"))
        assertEquals("thinking", Formats.reasoning(reply))
        // The state, finish reason and usage are taken from the finish chunk and the usage-only
        // chunk of reply.
        assertEquals("done", extra.getString("ma_state"))
        assertEquals("stop", extra.getString("finish_reason"))
        assertEquals(2, extra.getJSONObject("usage").getInt("completion_tokens"))
        assertTrue(activity.screen().texts().containsAll(listOf("Reasoning\nthinking", "Hello there")))
        activity.screen().all().filterIsInstance<ListView>().single().let { assertEquals(it.count - 1, it.lastVisiblePosition) }
        // ma_journal names a file in logs; ma_journal_applied matching its line count means every
        // journaled event reached the saved snapshot.
        val journal = File(activity.storage.folder("logs"), extra.getString("ma_journal")).readLines()
        assertEquals(journal.size, extra.getInt("ma_journal_applied"))
        val log = activity.logged("completion").single()
        assertEquals("stop", log.getString("finish_reason"))
        // The completion log must not contain "Hello", which appears in both the greeting and the
        // reply.
        assertTrue("Hello" !in log.toString())
        // A regex script is added before the second send; after that reply is marked done,
        // navigation is still refused with a toast while generating stays set, and after another
        // 5.1 seconds of idle time generating is cleared and the chat card is unchanged.
        activity.storage.write(File(activity.storage.folder("regex"), "r.json"), """{"scriptName":"R","findRegex":"x"}""")
        server.enqueue(reply("Later"))
        activity.say("Again")
        idleFor(5100)
        waitUntil { activity.chatItems.last().getJSONObject("extra").optString("ma_state") == "done" }
        activity.navigate("Character shelf")
        assertEquals("Stop the generation first", toast())
        idleFor(5100)
        assertTrue(!activity.generating && activity.chatCard!!.name == "builtin-alyse.json")
        assertEquals(listOf("Again", "Later"), activity.saved().takeLast(2).map { it.getString("mes") })
    }

    @Test fun stopAndFailureKeepWhatArrived() {
        // The first event is "Part"; the SSE comment line after it is padded so that together they
        // fill 8191 characters plus a newline, exactly 8192 bytes.
        val part = "data: ${chunk("Part")}\n\n"
        // setBody replaces the body from sse and keeps only its header; throttled at 8192 bytes
        // per 3 seconds, "Part" arrives at once and " more" is held about 3 seconds, leaving time
        // to press Stop.
        server.enqueue(sse(chunk(" more")).setBody(part + ":".padEnd(8191 - part.length, 'x') + "\ndata: ${chunk(" more")}\n\n").throttleBody(8192, 3, TimeUnit.SECONDS))
        // The second response streams "Half" and then an error object, so the send fails after
        // partial output.
        server.enqueue(sse(chunk("Half"), """{"error":{"message":"overloaded"}}"""))
        val activity = open(api = true)
        activity.say("Hi")
        waitUntil { activity.chatItems.last().optString("mes") == "Part" }
        activity.screen().click("Stop")
        waitUntil { !activity.generating }
        // Stopping keeps the text that arrived and marks the message interrupted instead of
        // removing it.
        activity.saved().last().let { assertEquals("Part", it.getString("mes")); assertEquals("interrupted", it.getJSONObject("extra").getString("ma_state")) }
        activity.say("Again")
        waitUntil { !activity.generating }
        assertTrue(toast().startsWith("Partial output kept"))
        activity.saved().last().let { assertEquals("Half", it.getString("mes")); assertEquals("interrupted", it.getJSONObject("extra").getString("ma_state")) }
        assertTrue(activity.screen().texts().contains("Partial output kept"))
        // The error log records an API error but none of the partial text.
        assertTrue(activity.logged("generation_error").any { it.getString("error").startsWith("API") && "Half" !in it.toString() })
    }

    @Test fun openingAChatRecoversUnappliedJournalEvents() {
        val activity = open {
            // The journal holds three content events A, B and C, while the snapshot message
            // already shows "A" with one event applied and is still streaming.
            File(storage.folder("logs"), "generation-abc.jsonl").writeText(listOf("A", "B", "C").joinToString("\n", postfix = "\n") { chunk(it) })
            write(greeting, JSONObject(greeting.toString()).put("mes", "A").put("extra", JSONObject().put("ma_state", "streaming").put("ma_journal", "generation-abc.jsonl").put("ma_journal_applied", 1)))
        }
        // Opening the chat replays the two unapplied events; without a transport_end event the
        // message ends interrupted with all 3 applied.
        assertEquals("Recovered 2 events that were not in the chat snapshot", toast())
        val message = activity.saved().last()
        assertEquals("ABC", message.getString("mes"))
        assertEquals("interrupted", message.getJSONObject("extra").getString("ma_state"))
        assertEquals(3, message.getJSONObject("extra").getInt("ma_journal_applied"))
    }

    @Test fun regenerateAddsASwipeAndArrowsSwitchBetweenThem() {
        server.enqueue(reply("Second"))
        val activity = open(api = true)
        // Regenerate keeps the greeting as swipe 0 and stores the new reply as swipe 1, shown by
        // the "  2/2  " counter.
        activity.more("Regenerate")
        waitUntil { !activity.generating }
        assertEquals("Second", activity.saved().last().getString("mes"))
        assertEquals("Second", activity.saved().last().getJSONArray("swipes").getString(1))
        assertTrue(activity.screen().texts().contains("  2/2  "))
        // The arrows switch mes and swipe_id on the saved message, and switching back to swipe 1
        // brings its reasoning back with its text.
        activity.screen().click("‹")
        activity.saved().last().let { assertEquals(0, it.getInt("swipe_id")); assertTrue(it.getString("mes").startsWith("Hi, I'm Alyse")) }
        activity.screen().click("›")
        activity.saved().last().let { assertEquals("Second", it.getString("mes")); assertEquals("thinking", Formats.reasoning(it)) }
    }

    @Test fun editCopyAndDeleteAMessage() {
        val activity = open { write(greeting) }
        activity.onMessage("Hello", "Edit in place")
        activity.screen().all().filterIsInstance<EditText>().first { it.hint == "Edit message" }.setText("Edited")
        activity.screen().click("Save")
        // Saving an in-place edit stamps ma_edited into extra.
        activity.saved().single().let { assertEquals("Edited", it.getString("mes")); assertTrue(it.getJSONObject("extra").has("ma_edited")) }
        activity.onMessage("Edited", "Copy message")
        assertEquals("Edited", activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        activity.onMessage("Edited", "Delete message")
        // Delete asks for confirmation in a dialog; after confirming, the chat file holds no
        // messages.
        dialog().ok()
        assertEquals(0, activity.saved().size)
    }

    @Test fun messageDetailsRawOutputAndRenderPreview() {
        // The list is expected to show the markup "<b>Bold</b>" as raw text, which is how
        // onMessage finds the row.
        val activity = open { write(JSONObject(greeting.toString()).put("mes", "<b>Bold</b>").put("extra", JSONObject().put("model", "m1").put("finish_reason", "length").put("ma_original_output", "raw text"))) }
        activity.onMessage("<b>Bold</b>", "Generation and edit metadata")
        assertTrue(dialog().screen().texts().containsAll(listOf("Model", "m1", "finish_reason", "length")))
        activity.onMessage("<b>Bold</b>", "Raw output")
        assertTrue(dialog().screen().texts().contains("raw text"))
        activity.onMessage("<b>Bold</b>", "Render preview")
        // Render preview loads the message into a WebView body using a RenderPreviewWebViewClient.
        val web = shadowOf(dialog().screen().all().filterIsInstance<WebView>().single())
        assertTrue(web.webViewClient is RenderPreviewWebViewClient)
        assertTrue("<body><b>Bold</b></body>" in web.lastLoadDataWithBaseURL.data)
    }

    @Test fun promptPreviewShowsMessagesWarningsAndActiveEntries() {
        val activity = open {
            // A world book entry keyed on "Alyse" and marked vectorized.
            storage.write(File(storage.folder("worldbooks"), "lore.json"), """{"entries":{"0":{"uid":0,"key":["Alyse"],"comment":"Lore","content":"Lore fact","vectorized":true}}}""")
        }
        activity.screen().click("Preview")
        val texts = dialog().screen().texts()
        // The preview lists the entry content, a warning line for the vectorized entry, its label
        // with role, and the greeting as Assistant.
        assertTrue(texts.containsAll(listOf("Lore fact", "⚠ 不执行向量检索", "Lore · System", "Assistant")))
        assertTrue(texts.any { it.startsWith("Hi, I'm Alyse") })
        // No request reached the server, so building the preview does not call the API.
        assertEquals(0, server.requestCount)
    }

    @Test fun importAndExportChats() {
        val activity = open()
        val dir = File(activity.cacheDir, "io").apply { mkdirs() }
        // One header line followed by a user question and an assistant answer.
        val input = File(dir, "in.jsonl").apply { writeText("{\"user_name\":\"U\"}\n{\"name\":\"U\",\"is_user\":true,\"mes\":\"question\"}\n{\"name\":\"Alyse\",\"mes\":\"answer\"}\n") }
        activity.more("Import chat")
        activity.answer(Uri.fromFile(input))
        // Importing adds a second chat file next to the one opening created and shows the imported
        // messages.
        assertEquals(2, activity.chats.listFiles()!!.size)
        assertTrue(activity.screen().texts().containsAll(listOf("question", "answer")))
        activity.more("Export JSONL")
        activity.answer(Uri.fromFile(File(dir, "out.jsonl")))
        // The JSONL export starts with a header line, dropped here, followed by one line per
        // message.
        assertEquals(listOf("question", "answer"), File(dir, "out.jsonl").readLines().drop(1).map { JSONObject(it).getString("mes") })
        activity.more("Export plain text")
        activity.answer(Uri.fromFile(File(dir, "out.txt")))
        // Plain text is "name: mes" per message, separated by blank lines, with no trailing
        // newline.
        assertEquals("U: question\n\nAlyse: answer", File(dir, "out.txt").readText())
    }

    @Test fun fullscreenComposerOpensAndClosesBackIntoTheBar() {
        val activity = open()
        val bar = activity.composer()
        val full = activity.screen().all().filterIsInstance<ImageButton>().single { it.contentDescription == "Fullscreen input" }
        // The fullscreen button stays hidden until the composer holds several lines; idle lets the
        // text listener run first.
        assertEquals(View.GONE, full.visibility)
        bar.setText("one\ntwo\nthree")
        idle()
        assertEquals(View.VISIBLE, full.visibility)
        full.performClick()
        idleFor(300)
        val input = activity.screen().all().filterIsInstance<EditText>().single { it.hint == "Type long text here…" }
        assertEquals("one\ntwo\nthree", input.text.toString())
        // The opened layer sits flush with the left edge, with a left margin of 0.
        assertEquals(0, (activity.fullscreenComposerLayer!!.layoutParams as FrameLayout.LayoutParams).leftMargin)
        input.setText("longer text")
        activity.screen().click("Close fullscreen input")
        idleFor(300)
        // Closing copies the fullscreen text back into the bar and clears fullscreenComposerLayer.
        assertEquals("longer text", bar.text.toString())
        assertEquals(null, activity.fullscreenComposerLayer)
        assertTrue(activity.screen().all().none { it is EditText && it.hint == "Type long text here…" })
    }

    @Test fun sseFramingAndTheApiClient() {
        val events = mutableListOf<String>()
        // Comment lines and event fields are ignored, consecutive data lines join with a newline,
        // one space after "data:" is stripped (so "  two" gives " two"), extra blank lines give no
        // empty event, and a final event without a trailing blank line is still delivered.
        Sse.read(": note\ndata: a\ndata:b\n\nevent: x\ndata:  two\n\n\ndata: tail".reader().buffered()) { events += it; true }
        assertEquals(listOf("a\nb", " two", "tail"), events)
        // The callback returning false stops reading after the first event.
        Sse.read("data: 1\n\ndata: 2\n\n".reader().buffered()) { events += it; false }
        assertEquals("1", events.last())
        val api = ApiClient()
        val base = "http://localhost:${server.port}"
        server.enqueue(MockResponse().setBody("""{"data":[{"id":"b"},{"id":"a"}]}"""))
        // Model ids come back sorted, and a base ending in "/v1/" is requested as /v1/models.
        assertEquals(listOf("a", "b"), api.models("$base/v1/", ""))
        assertEquals("/v1/models", server.takeRequest().path)
        // A plain JSON response is read whole: the callback runs once with content "whole" and
        // reasoning "r", which concatenate to "wholer".
        server.enqueue(MockResponse().setHeader("Content-Type", "application/json").setBody("""{"choices":[{"message":{"content":"whole","reasoning_content":"r"},"finish_reason":"stop"}]}"""))
        val chunks = mutableListOf<String>()
        val result = api.stream(base, "k", JSONObject()) { content, reasoning -> chunks += content + reasoning }
        assertEquals(listOf("wholer"), chunks)
        assertEquals(ApiClient.Result(null, true, "stop"), result)
        // A base without /v1 is posted to /chat/completions, and the key is sent as a Bearer
        // token.
        server.takeRequest().let { assertEquals("/chat/completions", it.path); assertEquals("Bearer k", it.getHeader("Authorization")) }
        // An error event mid-stream throws IllegalStateException after "Part" was delivered, so
        // "never" is not; a full completions URL is used as given.
        server.enqueue(sse(chunk("Part"), """{"error":{"message":"overloaded"}}""", chunk("never")))
        assertThrows(IllegalStateException::class.java) { api.stream("$base/v1/chat/completions", "", JSONObject()) { content, _ -> chunks += content } }
        assertEquals("Part", chunks.last())
        assertEquals("/v1/chat/completions", server.takeRequest().path)
        server.enqueue(MockResponse().setResponseCode(500))
        assertEquals("HTTP 500", assertThrows(IllegalArgumentException::class.java) { api.stream(base, "", JSONObject()) { _, _ -> } }.message)
        // A plain-http URL for example.com is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { api.models("http://example.com/v1", "") }
    }

    @Test fun journalReplaySkipsAppliedEvents() {
        val logs = createTempDirectory().toFile()
        // Lines: A, B with finish "stop", a transport_end marking done, the unparseable "cut",
        // then C.
        File(logs, "generation-x.jsonl").writeText(listOf(chunk("A"), chunk("B", finish = "stop"), """{"ma_journal_kind":"transport_end","state":"done"}""", "cut", chunk("C")).joinToString("\n"))
        val extra = JSONObject().put("ma_state", "streaming").put("ma_journal", "generation-x.jsonl").put("ma_journal_applied", 1)
        val message = JSONObject().put("mes", "A").put("extra", extra)
        // A journal name that points outside the logs folder recovers nothing.
        assertEquals(0, GenerationJournal.recover(JSONObject(message.toString()).apply { getJSONObject("extra").put("ma_journal", "../generation-x.jsonl") }, logs))
        // With one event already applied, replay applies B and transport_end, giving 2, so the
        // count becomes 1 + 2 = 3; "cut" and C are not applied.
        assertEquals(2, GenerationJournal.recover(message, logs))
        assertEquals("AB", message.getString("mes"))
        assertEquals(listOf("done", "stop", 3), listOf(extra.get("ma_state"), extra.get("finish_reason"), extra.get("ma_journal_applied")))
        // Once the message is done, a later transport_end reporting interrupted leaves the state
        // as done.
        GenerationJournal.apply(message, JSONObject("""{"ma_journal_kind":"transport_end","state":"interrupted"}"""))
        assertEquals("done", extra.get("ma_state"))
        // With reasoning disabled on the message, a reasoning delta is dropped.
        extra.put("ma_reasoning_enabled", false)
        GenerationJournal.apply(message, JSONObject(chunk(reasoning = "hidden")))
        assertEquals("", Formats.reasoning(message))
    }

    @Test fun reasoningSplitAndSwipeSwitching() {
        val message = Formats.message("A", false, "<think>plan</think>\n\nAnswer")
        val extra = message.getJSONObject("extra").put("ma_state", "streaming")
        // While the state is streaming, the think block stays inside mes untouched.
        Formats.normalizeCompletedMessage(message)
        assertEquals("<think>plan</think>\n\nAnswer", message.getString("mes"))
        extra.put("ma_state", "done").put("reasoning", "earlier")
        Formats.normalizeCompletedMessage(message)
        // Once done, the think block is removed from mes and appended to the existing reasoning
        // after a blank line: "earlier" plus "plan" gives "earlier\n\nplan".
        assertEquals(listOf("Answer", "earlier\n\nplan"), listOf(message.getString("mes"), Formats.reasoning(message)))
        val swiped = Formats.message("A", false, "one")
        Formats.newSwipe(swiped)
        swiped.put("mes", "two").getJSONObject("extra").put("model", "m")
        Formats.switchSwipe(swiped, 0)
        // Extra is kept per swipe: switching back to swipe 0 restores "one" without the model set
        // on swipe 1.
        assertEquals(listOf("one", 0, false), listOf(swiped.getString("mes"), swiped.getInt("swipe_id"), swiped.getJSONObject("extra").has("model")))
        swiped.put("mes", "one edited")
        // Edits to the current swipe are saved when switching away, so returning to 0 shows "one
        // edited".
        Formats.switchSwipe(swiped, 1)
        assertEquals(listOf("two", "m"), listOf(swiped.getString("mes"), swiped.getJSONObject("extra").getString("model")))
        Formats.switchSwipe(swiped, 0)
        assertEquals("one edited", swiped.getString("mes"))
        // Only indexes 0 and 1 exist, so 2 throws.
        assertThrows(IllegalArgumentException::class.java) { Formats.switchSwipe(swiped, 2) }
    }

    /** {{random}} picks a whole option: commas split only a lone option. */
    @Test fun randomMacroPicksWholeOptions() {
        // Builds the prompt 100 times with the description wrapped in angle brackets and collects
        // what lies between them; with two options, the chance that one never appears is 2 ×
        // 0.5^100.
        val picks = { text: String -> (1..100).map { PromptBuilder().build(JSONObject().put("name", "Alyse").put("description", "<$text>"), listOf(), null, listOf(), JSONObject())
            .messages.objects().map { it.optString("content") }.firstNotNullOf { Regex("<(.*)>").find(it)?.groupValues?.get(1) } }.toSet() }
        assertEquals(setOf("a, b", "c"), picks("{{random::a, b::c}}"))
        assertEquals(setOf("a", "b"), picks("{{random::a,b}}"))
    }
}
