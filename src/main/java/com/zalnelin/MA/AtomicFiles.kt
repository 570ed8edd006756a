/*
 * Writes a fixed-name file so that it is only ever replaced by a complete, synced temporary copy,
 * and reads it back with recovery from `.bak`. Both read and write finish through replace. Both
 * are synchronized on this single object, so calls for different files are serialized too.
 */
package com.zalnelin.MA

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID

/**
 * 固定名数据文件的原子写入与带备份恢复的读取。写流程为「字节写入同目录临时文件 → fsync → 备份当前文件
 * （同样经由临时文件）→ 原子替换目标」。备份使用固定的 `.bak` 文件。
 */
object AtomicFiles {
    /**
     * recovered is true only when the value came from `.bak` and the main file was rewritten from
     * it.
     */
    data class Read<T>(val value: T, val recovered: Boolean)

    /** 同文件写入串行化：临时路径与备份流程不可被并发调用打断。 */
    @Synchronized @Throws(IOException::class) fun write(file: File, bytes: ByteArray) {
        val parent = file.parentFile
        /**
         * A bare file name has no parent, so the directory check is skipped.
         */
        check(parent == null || parent.isDirectory || parent.mkdirs()) { "无法创建存储目录" }
        val tmp = File(file.path + ".tmp")
        FileOutputStream(tmp).use { output ->
            output.write(bytes)
            // Syncing before the rename means the target name never points at unflushed bytes.
            output.fd.sync()
        }
        /**
         * On a first write there is nothing to back up, so no `.bak` exists yet.
         */
        if (file.exists()) {
            val backup = File(file.path + ".bak")
            val backupTmp = File(file.path + ".bak.tmp")
            FileOutputStream(backupTmp).use { output ->
                FileInputStream(file).use { input -> input.copyTo(output) }
                output.fd.sync()
            }
            replace(backupTmp, backup)
        }
        /**
         * The backup is replaced before the target, so `.bak` always holds an earlier complete
         * version.
         */
        replace(tmp, file)
    }

    @Throws(IOException::class)
    private fun replace(source: File, target: File) {
        try {
            Files.move(
                source.toPath(),
                target.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        } catch (e: AtomicMoveNotSupportedException) {
            // This fallback still replaces the target, but the rename may not be atomic.
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }

    /**
     * 解析失败时只从可解析的 `.bak` 恢复；`.bak` 同样损坏或不存在时抛出异常，主文件保持不变。
     */
    @Synchronized fun <T> read(file: File, parse: (String) -> T): Read<T> {
        val primary = runCatching { parse(file.readText()) }
        if (primary.isSuccess) {
            return Read(primary.getOrThrow(), recovered = false)
        }

        val backup = File(file.path + ".bak")
        // The backup is tried for any primary failure: a missing file, an I/O error or a parse
        // exception.
        val recovered = runCatching { parse(backup.readText()) }
        if (recovered.isFailure) {
            throw IllegalStateException("${file.name} 无法读取，备份也不可用；原文件保持不变", primary.exceptionOrNull())
        }

        // 恢复前先保存原损坏文件，避免恢复保存流程丢失排障现场。
        if (file.exists()) {
            // The random suffix keeps earlier corrupt copies from being overwritten.
            Files.copy(file.toPath(), File("${file.path}.corrupt-${UUID.randomUUID()}").toPath())
        }
        val tmp = File(file.path + ".recover.tmp")
        FileOutputStream(tmp).use { output ->
            FileInputStream(backup).use { input -> input.copyTo(output) }
            output.fd.sync()
        }
        // Raw backup bytes are restored rather than the parsed value re-serialized, so the main
        // file matches `.bak` byte for byte.
        replace(tmp, file)
        return Read(recovered.getOrThrow(), recovered = true)
    }
}
