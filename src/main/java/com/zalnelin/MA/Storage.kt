/*
 * Keeps the app's data as files under one root folder in external app storage, or internal storage
 * when that is unavailable. Construction creates the category folders, restores surviving .bak
 * copies, seeds the built-in preset and characters once, and clears their starter tags once. Reads
 * go through AtomicFiles, and any read served from a backup sets recoveryNotice. Writes stay
 * inside the root and are written atomically. When settings hold a non-blank "tree" URI, each
 * write except under originals is also copied to that document tree on one background thread.
 */
package com.zalnelin.MA

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import org.json.JSONArray
import org.json.JSONObject

class Storage(private val context: Context) {
    /**
     * Shared by every Storage instance, so two instances built at the same time cannot both run
     * the built-in install.
     */
    companion object { private val builtInLock = Any() }
    val root: File = File(
        context.getExternalFilesDir(null) ?: context.filesDir,
        "MikuruAria"
    ).apply { mkdirs() }
    val folders = listOf(
        "characters",
        "worldbooks",
        "presets",
        "regex",
        "chats",
        "logs",
        "plugins",
        "preferences",
        "originals"
    )
    /**
     * A single thread, so mirror uploads and tree exports run one at a time in the order they were
     * submitted.
     */
    private val mirrors: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Each successful mirror clears it and each failing one overwrites it, so it reflects only the
     * latest background copy.
     */
    @Volatile var mirrorError: String? = null
    @Volatile var recoveryNotice: String? = null
    /**
     * Makes sure a corrupt settings file is archived at most once per instance, even though
     * settings() runs on every write.
     */
    private var settingsFailureArchived = false

    init {
        folders.forEach { File(root, it).mkdirs() }
        // Recovery runs before the built-ins, so a marker or settings file that survives only as
        // .bak counts as present and is not reinstalled.
        recover(root)
        installBuiltIns()
        removeStarterTags()
    }

    private fun removeStarterTags() {
        val marker = File(root, "preferences/builtin-tags-v2.migrated")
        // The marker is written even when neither card exists or a rewrite fails, so this cleanup
        // runs only once.
        if (marker.exists()) return
        val starter = mapOf(
            "builtin-future.json" to listOf("中文", "引导者", "陪伴"),
            "builtin-alyse.json" to listOf("English", "guide", "assistant")
        )
        starter.forEach { (name, tags) ->
            val file = File(root, "characters/$name")
            if (!file.exists()) return@forEach
            runCatching {
                val raw = json(file)
                val data = data(raw)
                val existing = data.optJSONArray("tags")
                    ?.let { array -> List(array.length()) { array.optString(it) } }
                // Tags are cleared only when they still equal the starter list in both content and
                // order, so a user-edited or reordered list is kept.
                if (existing == tags) {
                    data.put("tags", JSONArray())
                    // Goes through write rather than AtomicFiles, so the change is also mirrored
                    // when a tree is configured.
                    write(file, raw.toString(2))
                }
            }
        }
        AtomicFiles.write(marker, "1\n".toByteArray())
    }

    private fun installBuiltIns() = synchronized(builtInLock) {
        val marker = File(root, "preferences/builtin-content-v1.installed")
        if (marker.exists()) return@synchronized
        listOf(
            File(root, "presets/builtin-general.json") to BuiltIns.preset(),
            File(root, "characters/builtin-future.json") to BuiltIns.future(),
            File(root, "characters/builtin-alyse.json") to BuiltIns.alyse()
        ).forEach { (file, value) -> if (!file.exists()) AtomicFiles.write(file, value.toString(2).toByteArray()) }
        val bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.default_card)
        if (bitmap != null) {
            // The bundled image is encoded once, and the same PNG bytes become the stored original
            // for both built-in characters, which lets cardExport return a PNG for them.
            val png = ByteArrayOutputStream().also {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
                bitmap.recycle()
            }.toByteArray()
            listOf("builtin-future.json", "builtin-alyse.json").forEach { card ->
                val original = File(root, "originals/${card.substringBeforeLast('.')}.png")
                if (!original.exists()) AtomicFiles.write(original, png)
            }
        }
        val settingsFile = File(root, "preferences/settings.json")
        if (!settingsFile.exists()) {
            AtomicFiles.write(
                settingsFile,
                JSONObject().put("preset", "builtin-general.json").toString(2).toByteArray()
            )
        } else {
            // An unreadable settings file is left alone here; only a parsed file whose preset is
            // blank gets the default filled in.
            val current = runCatching { JSONObject(AtomicFiles.read(settingsFile) { it }.value) }.getOrNull()
            if (current != null && current.optString("preset").isBlank()) {
                current.put("preset", "builtin-general.json")
                AtomicFiles.write(settingsFile, current.toString(2).toByteArray())
            }
        }
        AtomicFiles.write(marker, "1\n".toByteArray())
    }

    // Restores files whose original is missing but whose .bak backup survived.
    private fun recover(dir: File) =
        dir.walkTopDown().filter { it.isFile && it.name.endsWith(".bak") }.forEach {
            val target = File(it.path.removeSuffix(".bak"))
            // An existing target is kept even if its backup differs: a.json.bak with no a.json
            // becomes a.json, while a.json alongside a.json.bak stays as it is.
            if (!target.exists()) it.copyTo(target)
        }
    fun folder(name: String) = File(root, name)
    /**
     * Lists a category newest first, skipping backup, temporary and archived corrupt files; a
     * missing folder gives an empty list.
     */
    fun files(name: String) = folder(name).listFiles()
        ?.filter { it.isFile && !it.name.endsWith(".bak") && !it.name.endsWith(".tmp") && !it.name.contains(".corrupt-") }
        ?.sortedByDescending { it.lastModified() } ?: emptyList()
    fun json(file: File) = AtomicFiles.read(file, ::JSONObject).also {
        if (it.recovered) recoveryNotice = "${file.name} 已从备份恢复；损坏原件已保留"
    }.value
    internal fun readChat(file: File) = AtomicFiles.read(file, Formats::chat).also {
        if (it.recovered) recoveryNotice = "${file.name} 已从备份恢复；损坏原件已保留"
    }.value
    fun id(): String = UUID.randomUUID().toString()
    @Synchronized
    fun write(file: File, text: String) = writeBytes(file, text.toByteArray())

    @Synchronized
    fun writeBytes(file: File, bytes: ByteArray) {
        val canon = file.canonicalPath
        // Canonical paths are compared, so a name containing ../ cannot escape the root, and the
        // trailing separator stops a sibling such as MikuruAria2 from matching.
        require(canon.startsWith(root.canonicalPath + File.separator))
        AtomicFiles.write(file, bytes)
        val relative = file.relativeTo(root).invariantSeparatorsPath
        // Settings are read again on every write, so a newly chosen mirror tree takes effect at
        // once.
        val configured = settings().optString("tree").takeIf { it.isNotBlank() }
        // Only the first path segment is checked: characters/x.json is queued for mirroring, while
        // originals/x.png is not.
        if (configured != null && relative.substringBefore('/') != "originals") {
            // The local atomic write has already finished, so a mirror failure only changes
            // mirrorError.
            mirrors.submit {
                try {
                    mirror(Uri.parse(configured), relative, bytes)
                    mirrorError = null
                } catch (e: Exception) {
                    mirrorError = e.message
                }
            }
        }
    }

    fun settings() = File(root, "preferences/settings.json").let {
        // Neither the file nor its backup existing means defaults, which are an empty object.
        if (!it.exists() && !File("${it.path}.bak").exists()) JSONObject()
        else try {
            json(it)
        } catch (e: Exception) {
            if (it.exists() && !settingsFailureArchived) {
                // The random suffix keeps archives from overwriting each other, and files()
                // ignores such names.
                Files.copy(it.toPath(), File("${it.path}.corrupt-${id()}").toPath())
                settingsFailureArchived = true
            }
            recoveryNotice = "全局设置不可读取，已保留损坏原件；暂用默认设置。"
            JSONObject()
        }
    }
    fun saveSettings(value: JSONObject) =
        write(File(root, "preferences/settings.json"), value.toString(2))

    fun cardImport(bytes: ByteArray): File {
        val data = Formats.card(bytes)
        val jsonId = id()
        val file = File(root, "characters/$jsonId.json")
        // The original keeps the imported bytes under the same id as the parsed card, with an
        // extension chosen by content, which is how cardExport finds it.
        writeBytes(File(root, "originals/$jsonId.${if (Formats.isPng(bytes)) "png" else "json"}"), bytes)
        write(file, data.toString(2))
        return file
    }

    /**
     * Returns the untouched original while its parsed card still equals the saved data. Otherwise
     * a PNG export writes the current data into the original image, and a JSON export returns the
     * saved file. Asking for PNG when there is no PNG original throws.
     */
    fun cardExport(file: File, png: Boolean): ByteArray {
        val original = File(root, "originals/${file.nameWithoutExtension}.${if (png) "png" else "json"}")
        val data = json(file)
        if (original.exists()) {
            val originalBytes = original.readBytes()
            // An original that fails to parse counts as changed.
            val sameCard = runCatching { jsonEqual(Formats.card(originalBytes), data) }.getOrDefault(false)
            if (sameCard) return originalBytes
            if (png) return Formats.writePng(originalBytes, data)
        }
        require(!png) { "此卡没有原始 PNG；请导出 JSON" }
        return file.readBytes()
    }

    fun log(event: JSONObject) {
        event.put("time", Instant.now().toString())
        event.put("device", "${Build.MANUFACTURER} ${Build.MODEL}")
        // A millisecond timestamp plus six characters of a UUID keeps log names distinct when
        // events land in the same millisecond.
        write(File(root, "logs/${System.currentTimeMillis()}-${id().take(6)}.json"), event.toString(2))
    }

    /**
     * Scans the parent's children in order and returns the first one whose display name matches,
     * or null when none does.
     */
    private fun findChild(parent: Uri, name: String): Uri? {
        val children = DocumentsContract.buildChildDocumentsUriUsingTree(
            parent,
            DocumentsContract.getDocumentId(parent)
        )
        context.contentResolver.query(children, arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME), null, null, null)
            ?.use { while (it.moveToNext()) if (it.getString(1) == name) return DocumentsContract.buildDocumentUriUsingTree(parent, it.getString(0)) }
        return null
    }

    /**
     * Walks the path segments from the tree root, reusing or creating each folder, then reuses or
     * creates the file and opens it with mode wt so that repeated mirroring replaces the content
     * instead of creating duplicates. For chats/a.json it finds or creates chats, then a.json as
     * application/json.
     */
    private fun mirror(tree: Uri, relative: String, bytes: ByteArray) {
        var current = DocumentsContract.buildDocumentUriUsingTree(
            tree,
            DocumentsContract.getTreeDocumentId(tree)
        )
        val parts = relative.split('/')
        parts.dropLast(1).forEach { name ->
            current = findChild(current, name)
                ?: DocumentsContract.createDocument(
                    context.contentResolver,
                    current,
                    DocumentsContract.Document.MIME_TYPE_DIR,
                    name
                )
                ?: error("无法创建目录")
        }
        val name = parts.last()
        val target = findChild(current, name)
            ?: DocumentsContract.createDocument(
                context.contentResolver,
                current,
                if (name.endsWith(".json")) "application/json" else "text/plain",
                name
            )
            ?: error("无法创建文件")
        context.contentResolver.openOutputStream(target, "wt")?.use { it.write(bytes) }
            ?: error("文件夹写入失败")
    }

    /**
     * Copies every local file except temporary and backup files, originals included, on the mirror
     * thread; done gets null on success or a message on failure, and is called on that thread.
     */
    fun exportTree(tree: Uri, done: (String?) -> Unit): Future<*> = mirrors.submit {
        try {
            root.walkTopDown().filter {
                it.isFile && !it.name.endsWith(".tmp") && !it.name.endsWith(".bak")
            }.forEach { mirror(tree, it.relativeTo(root).invariantSeparatorsPath, it.readBytes()) }
            done(null)
        } catch (e: Exception) { done(e.message ?: "导出失败") }
    }

    /**
     * Recursively reads files from a document tree and hands each one's bytes and display name to
     * callback on the calling thread; a limit failure throws and ends the scan.
     */
    fun scanTree(tree: Uri, callback: (ByteArray, String) -> Unit) {
        var scanned = 0
        fun scan(uri: Uri, depth: Int) {
            // Depth 0 is the tree root, so a folder nested 16 levels down aborts the whole scan.
            require(depth < 16) { "文件夹层级过深" }
            val children = DocumentsContract.buildChildDocumentsUriUsingTree(
                tree,
                DocumentsContract.getDocumentId(uri)
            )
            context.contentResolver.query(
                children,
                arrayOf(
                    DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                    DocumentsContract.Document.COLUMN_MIME_TYPE
                ),
                null, null, null
            )?.use {
                while (it.moveToNext()) {
                    // Only matching files add to the count, but the check runs on every row, so
                    // after 2000 files the next row of any kind throws.
                    require(scanned < 2000) { "一次最多扫描 2000 个文件" }
                    val child = DocumentsContract.buildDocumentUriUsingTree(tree, it.getString(0))
                    if (it.getString(2) == DocumentsContract.Document.MIME_TYPE_DIR) scan(child, depth + 1)
                    else if (it.getString(1).substringAfterLast('.').lowercase() in listOf("png","json","jsonl","js")) {
                        // Asks readLimited for up to 32 MiB plus one byte from each file.
                        scanned++
                        context.contentResolver.openInputStream(child)?.use { s ->
                            callback(s.readLimited(32 * 1024 * 1024 + 1), it.getString(1))
                        }
                    }
                }
            }
        }
        val treeRoot = DocumentsContract.buildDocumentUriUsingTree(
            tree,
            DocumentsContract.getTreeDocumentId(tree)
        )
        scan(treeRoot, 0)
    }
}
