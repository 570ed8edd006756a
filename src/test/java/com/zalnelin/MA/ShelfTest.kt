/*
 * Robolectric tests of startup, menu navigation, the character shelf, card import and export, and
 * the storage rules behind them. Cards are built with Formats.newCard; PNG cards are assembled by
 * hand from the start of the bundled default_card.png, then the given chunks and IEND, each with
 * its length and CRC32, so a test controls exactly which tEXt or zTXt chunks a file holds. Files
 * reach the activity through Uri.fromFile or FolderProvider.tree passed to answer, and results are
 * checked on disk, in toasts and in on-screen text.
 */
package com.zalnelin.MA

import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.util.Base64
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class ShelfTest {
    /**
     * Its first 33 bytes are the 8-byte PNG signature plus the 25-byte IHDR chunk (4 length, 4
     * type, 13 data, 4 CRC), which png reuses as the image header.
     */
    private val image = File("src/main/res/drawable/default_card.png").readBytes()
    /**
     * The tags go into the object that data returns for the new card.
     */
    private fun card(name: String, vararg tags: String) = Formats.newCard(name).also { data(it).put("tags", JSONArray(tags.toList())) }
    private fun png(vararg chunks: Pair<String, ByteArray>): ByteArray = ByteArrayOutputStream().also { bytes ->
        val out = DataOutputStream(bytes)
        out.write(image, 0, 33)
        (chunks.toList() + ("IEND" to ByteArray(0))).forEach { (type, body) ->
            out.writeInt(body.size); out.write(type.toByteArray()); out.write(body)
            // The CRC covers the type and body but not the length, as PNG defines it; toInt keeps
            // the low 32 bits of the CRC value.
            out.writeInt(CRC32().apply { update(type.toByteArray()); update(body) }.value.toInt())
        }
    }.toByteArray()
    /**
     * A tEXt body is the keyword, a NUL byte, then the card JSON in base64.
     */
    private fun text(keyword: String, card: JSONObject) = "tEXt" to "$keyword\u0000${Base64.getEncoder().encodeToString(card.toString().toByteArray())}".toByteArray()
    private fun MainActivity.file(name: String, bytes: ByteArray) = Uri.fromFile(File(cacheDir, name).apply { writeBytes(bytes) })
    private fun MainActivity.longPress(text: String) {
        var view: View = screen().find(text)
        // The matching text view may not be long-clickable, so this climbs to the nearest ancestor
        // that is; a non-View parent would throw ClassCastException.
        while (!view.isLongClickable) view = view.parent as View
        view.performLongClick(); idle()
    }
    /**
     * Types into the first EditText on screen, which on the shelf is the search field.
     */
    private fun MainActivity.search(text: String) { screen().all().filterIsInstance<EditText>().first().setText(text); idle() }
    /**
     * Picks the file of the first card whose name matches.
     */
    private fun MainActivity.cardFile(name: String) = cards().first { name(it.second) == name }.first

    @Test fun startInstallsBuiltInsShowsNoticesAndWelcome() {
        val prefs = File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "MikuruAria/preferences").apply { mkdirs() }
        // A corrupt settings.json with a readable .bak: startup must show a notice naming
        // settings.json and load userName from the backup.
        File(prefs, "settings.json").writeText("{broken")
        File(prefs, "settings.json.bak").writeText("""{"preset":"builtin-general.json","userName":"Mia"}""")
        val activity = start()
        assertTrue(dialog().screen().texts().any { it.contains("settings.json") })
        assertEquals("Mia", activity.prefs.optString("userName"))
        listOf("characters/builtin-future.json", "characters/builtin-alyse.json", "presets/builtin-general.json", "originals/builtin-alyse.png")
            .forEach { assertTrue(it, File(activity.storage.root, it).exists()) }
        assertTrue(activity.screen().texts().containsAll(listOf("Welcome to MikuruAria", "No recent chats yet")))
        val mark = activity.screen().all().filterIsInstance<ImageView>().first { it.contentDescription == "MikuruAria mark" }
        // Scaled up so the later check shows that leaving the welcome page resets the mark to 1.
        mark.scaleX = 2f
        // The default handler is invoked directly; each crash-*.json file it leaves in logs must
        // hold a stack mentioning the exception.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        val crashes = activity.storage.folder("logs").listFiles()!!.filter { it.name.startsWith("crash-") }
        assertTrue(crashes.isNotEmpty() && crashes.all { JSONObject(it.readText()).getString("stack").contains("IllegalStateException") })
        activity.screen().click("Tap anywhere")
        assertTrue(activity.screen().texts().contains("Character shelf"))
        assertEquals(1f, mark.scaleX)
    }

    @Test fun menuReachesEveryPageAndSwipeGoesBack() {
        val activity = start()
        mapOf("Character shelf" to "Scan folder", "Presets" to "MikuruAria General", "World books" to "Scan settings", "Regex scripts" to "Global regex scripts",
            "Plugins" to "Import JS plugin", "Settings" to "API and models", "Browser" to "Reload", "Welcome" to "Recent chats").forEach { (page, shown) ->
            activity.screen().click("Menu")
            // Every menu opens as a dialog using the DrawerMotion window animation.
            assertEquals(R.style.DrawerMotion, dialog().window!!.attributes.windowAnimations)
            dialog().screen().click(page)
            assertTrue(page, activity.screen().texts().contains(shown))
            assertTrue(activity.screen().all().any { it is GlassPanel })
        }
        activity.navigate("Character shelf")
        activity.screen().click("Alyse")
        val page = activity.screen().all().filterIsInstance<SwipeLinearLayout>().single()
        // A drag from x = 10 to x = 400 at the same height counts as a back swipe and returns to
        // the shelf.
        listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 400f, MotionEvent.ACTION_UP to 400f)
            .forEach { (action, x) -> page.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 200f, 0)) }
        idle()
        assertTrue(activity.screen().texts().contains("Scan folder"))
    }

    /** Robolectric measures text narrower than real fonts, so a 280 dp screen stands for a 360 dp one here. */
    @Config(qualifiers = "w280dp-h560dp-xxhdpi")
    @Test fun shelfFiltersBySearchAndTagsAndOpensChat() {
        val activity = start()
        // Aria is tagged fantasy and city, Bram only city, and the built-in Alyse has neither.
        activity.storage.write(File(activity.storage.folder("characters"), "a.json"), card("Aria", "fantasy", "city").toString())
        activity.storage.write(File(activity.storage.folder("characters"), "b.json"), card("Bram", "city").toString())
        activity.navigate("Character shelf")
        // At this narrow width the header controls must still be reachable on screen.
        assertTrue(listOf("Character shelf", "Import", "Tag groups").all { activity.screen().find(it).reachable() })
        activity.search("city")
        // Searching "city" matches tags, so Aria and Bram show and Alyse does not.
        assertEquals(listOf("Aria", "Bram"), listOf("Aria", "Bram", "Alyse").filter { n -> activity.screen().texts().contains(n) })
        activity.search("")
        activity.screen().click("Tag groups")
        dialog().screen().click("fantasy")
        // A selected tag is shown with a "✓ " prefix, and the filter keeps only cards carrying it.
        assertTrue(dialog().screen().texts().contains("✓ fantasy"))
        dialog().ok()
        assertTrue(activity.screen().texts().contains("Aria"))
        assertFalse(activity.screen().texts().any { it == "Bram" || it == "Alyse" })
        // Aria loses her tags while the filter is active; clearing the tag must show all three
        // cards again.
        activity.storage.write(File(activity.storage.folder("characters"), "a.json"), card("Aria").toString())
        activity.screen().click("Tag groups")
        dialog().screen().click("✓ fantasy")
        dialog().ok()
        assertTrue(activity.screen().texts().containsAll(listOf("Aria", "Bram", "Alyse")))
        activity.screen().click("Aria")
        // A new card opens onto a chat starting with the card's default greeting.
        assertTrue(activity.screen().texts().containsAll(listOf("Send", "你好，我是 Aria。")))
    }

    @Test fun importsCardsFromFilesAndScannedFolder() {
        val activity = start()
        activity.navigate("Character shelf")
        activity.screen().click("Import")
        activity.answer(activity.file("rin.png", png(text("chara", card("Rin")))))
        assertEquals("Imported · Rin", toast())
        val rin = activity.cardFile("Rin")
        // The imported PNG is kept byte for byte under originals, named after the card's JSON
        // file.
        assertArrayEquals(png(text("chara", card("Rin"))), File(activity.storage.folder("originals"), "${rin.nameWithoutExtension}.png").readBytes())
        activity.screen().click("Import")
        activity.answer(activity.file("plain.png", image))
        assertEquals("PNG 中没有 chara / ccv3 角色数据", toast())
        val dir = File(activity.cacheDir, "scan").apply { mkdirs() }
        File(dir, "a.json").writeText(card("Ann").toString())
        // The scan recurses into subfolders, so deep/b.png is found.
        File(dir, "deep").mkdirs(); File(dir, "deep/b.png").writeBytes(png(text("chara", card("Bob"))))
        // A JSON file without a name counts as skipped, while readme.txt is passed over without
        // counting, giving 2 imported and 1 skipped.
        File(dir, "notes.json").writeText("{}")
        File(dir, "readme.txt").writeText("skipped without being read")
        activity.screen().click("Scan folder")
        activity.answer(FolderProvider.tree(dir))
        waitUntil { toast().startsWith("Imported 2") }
        assertEquals("Imported 2 character cards, skipped 1 files", toast())
        assertTrue(activity.screen().texts().containsAll(listOf("Ann", "Bob", "Rin")))
    }

    @Test fun exportsEditedPngAndRefusesPngWithoutOriginal() {
        val activity = start()
        activity.navigate("Character shelf")
        activity.screen().click("Import")
        activity.answer(activity.file("rin.png", png(text("chara", card("Rin")))))
        val rin = activity.cardFile("Rin")
        // The card JSON is edited after import, so the exported PNG must carry the edit inside the
        // original image.
        activity.storage.write(rin, card("Rin").also { data(it).put("description", "edited") }.toString())
        activity.longPress("Rin")
        dialog().screen().click("Export PNG")
        val out = File(activity.cacheDir, "out.png")
        activity.answer(Uri.fromFile(out))
        assertEquals("Exported", toast())
        assertEquals("edited", data(Formats.card(out.readBytes())).optString("description"))
        activity.screen().click("Import")
        activity.answer(activity.file("ann.json", card("Ann").toString().toByteArray()))
        activity.longPress("Ann")
        dialog().screen().click("Export PNG")
        // A card imported from JSON has no original PNG, so PNG export is refused with a toast
        // while JSON export still works.
        assertEquals("此卡没有原始 PNG；请导出 JSON", toast())
        activity.longPress("Ann")
        dialog().screen().click("Export JSON")
        activity.answer(Uri.fromFile(out))
        assertEquals("Ann", data(JSONObject(out.readText())).optString("name"))
    }

    @Test fun createsEditsAndDeletesCards() {
        val activity = start()
        activity.navigate("Character shelf")
        activity.screen().click("New")
        dialog().screen().all().filterIsInstance<EditText>().single().setText("Kai")
        dialog().ok()
        val kai = activity.cardFile("Kai")
        activity.screen().click("Kai")
        // Opening the card and going back leaves a chat file that latestChat returns.
        activity.back()
        assertTrue(latest(activity, kai).exists())
        activity.longPress("Kai")
        dialog().screen().click("Edit character")
        val json = dialog().screen().all().filterIsInstance<EditText>().single()
        json.setText(JSONObject(json.text.toString()).also { data(it).remove("name") }.toString())
        dialog().ok()
        // Saving card JSON without a name is refused with an error toast.
        assertEquals("角色卡缺少 name", toast())
        activity.longPress("Kai")
        dialog().screen().click("Edit character")
        dialog().screen().all().filterIsInstance<EditText>().single().setText(card("Kai", "hero").toString())
        dialog().ok()
        assertEquals(listOf("hero"), activity.tags(activity.storage.json(kai)))
        val chat = latest(activity, kai)
        activity.longPress("Kai")
        dialog().screen().click("Delete character card")
        dialog().ok()
        // Deleting a card removes its chat file as well as the card file.
        assertFalse(kai.exists() || chat.exists())
        assertFalse(activity.screen().texts().contains("Kai"))
    }
    private fun latest(activity: MainActivity, card: File) = activity.latestChat(card)!!

    @Test fun cardDataRules() {
        val chara = card("Chara")
        // With both chara and ccv3 chunks present, the ccv3 data is read.
        assertEquals("V3", data(Formats.card(png(text("chara", chara), text("ccv3", card("V3"))))).optString("name"))
        val zipped = ByteArrayOutputStream().also { DeflaterOutputStream(it).use { z -> z.write(Base64.getEncoder().encode(chara.toString().toByteArray())) } }.toByteArray()
        // A zTXt body is the keyword, a NUL, compression method 0, then deflated data, here the
        // base64 card text.
        assertEquals("Chara", data(Formats.card(png("zTXt" to "chara\u0000\u0000".toByteArray() + zipped))).optString("name"))
        // The last 12 bytes are the empty IEND chunk (length, type, CRC), so size - 13 is the
        // final byte of the tEXt chunk's CRC, and changing it must fail the CRC check.
        val broken = png(text("chara", chara)).also { it[it.size - 13] = (it[it.size - 13] + 1).toByte() }
        assertEquals("PNG CRC 校验失败", runCatching { Formats.card(broken) }.exceptionOrNull()?.message)
        // Cut to 33 bytes, only the signature and IHDR remain, which must be reported as
        // incomplete.
        assertEquals("PNG 不完整", runCatching { Formats.card(png(text("chara", chara)).copyOf(33)) }.exceptionOrNull()?.message)
        // Plain JSON with a leading byte order mark is accepted, and a blank name counts as
        // missing.
        assertEquals("Flat", Formats.card("\uFEFF{\"name\":\"Flat\"}".toByteArray()).optString("name"))
        assertEquals("角色卡缺少 name", runCatching { Formats.card("{\"data\":{\"name\":\" \"}}".toByteArray()) }.exceptionOrNull()?.message)
        val v3 = card("Three").put("spec", "chara_card_v3")
        val written = Formats.writePng(png(text("chara", chara)), v3)
        assertTrue(jsonEqual(v3, Formats.card(written)))
        // Splitting on "tEXt" gives one more piece than occurrences, so this checks that writePng
        // leaves exactly one tEXt chunk.
        assertEquals(1, String(written, Charsets.ISO_8859_1).split("tEXt").size - 1)
    }

    @Test fun storageRules() {
        val activity = start()
        val bytes = png(text("chara", card("Same")))
        val file = activity.storage.cardImport(bytes)
        // Exporting with the original flag returns the imported PNG unchanged.
        assertArrayEquals(bytes, activity.storage.cardExport(file, true))
        // A sibling folder whose name starts with the root's name is still outside the root, and
        // writing there must fail.
        assertTrue(runCatching { activity.storage.write(File(activity.storage.root.parentFile, "MikuruAria2/x.json"), "{}") }.isFailure)
        val settings = File(activity.storage.root, "preferences/settings.json")
        settings.writeText("{nope")
        File(settings.path + ".bak").delete()
        // With no backup, corrupt settings load as an empty object, a recovery notice is set, and
        // the corrupt file is kept as a ".corrupt-" copy.
        assertEquals(0, activity.storage.settings().length())
        assertEquals("全局设置不可读取，已保留损坏原件；暂用默认设置。", activity.storage.recoveryNotice)
        assertEquals(1, settings.parentFile!!.listFiles()!!.count { it.name.contains(".corrupt-") })
    }
}
