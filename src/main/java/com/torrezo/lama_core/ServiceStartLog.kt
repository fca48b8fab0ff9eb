package com.torrezo.lama_core

import java.io.File
import org.json.JSONObject

/**
 * Keeps the latest service starts as small JSON files, one per start, named by start time and id.
 */
class ServiceStartLog(private val dir: File) {

  /** Random id of this process; open starts recorded under another id are closed as killed. */
  companion object {
    val PROCESS: String = randomStartId()
    const val DIR = "service-starts"
    const val MAX_KEPT = 16

    // accepted start ids: 16 lowercase hex digits
    private val ID = Regex("[0-9a-f]{16}")

    private fun fileName(start: JSONObject): String? {
      val id = start.optString("id")
      // Only 16-hex ids are written, so the id contains no '-' and idOf can recover it from the
      // name.
      if (!ID.matches(id)) return null
      // Zero-padding to 13 digits makes name order match time order; for example, atMs 5 gives
      // "0000000000005-<id>".
      return "%013d-%s".format(start.optLong("atMs"), id)
    }

    private fun idOf(file: File) = file.name.removeSuffix(".json").substringAfter('-')
  }

  /** Writes the start through a temp file, then prunes to the newest [MAX_KEPT]. */
  fun write(start: JSONObject) {
    dir.mkdirs()
    val name = fileName(start) ?: return
    val tmp = File(dir, "$name.tmp")
    tmp.writeText(start.toString())
    // Readers list only .json files, so a half-written start is never read; a failed rename drops
    // the temp file.
    if (!tmp.renameTo(File(dir, "$name.json"))) tmp.delete()
    // names sort by the epoch-ms prefix: the oldest come first and are deleted
    val all = files()
    // With 18 files the 2 oldest are deleted; with 16 or fewer, none.
    val stale = all.take((all.size - MAX_KEPT).coerceAtLeast(0))
    stale.forEach { it.delete() }
  }

  /**
   * Closes the open starts recorded by another process; a start planned to resume is marked as killed.
   */
  fun closeKilled(process: String) {
    for (file in files()) {
      val start = read(file) ?: continue
      if (start.optBoolean("closed") || start.optString("proc") == process) continue
      start.put("closed", true)
      if (start.optString("plan") == ServiceStartBook.planWord(ResumePlan.RESUME)) {
        start.put("reached", ServiceStartBook.REACHED_KILLED)
      }
      // The rewrite keeps the same atMs and id, so it replaces this file. If pruning deletes a
      // file still in this loop, read returns null and the file is skipped.
      write(start)
    }
  }

  /** The closed starts; unreadable files are deleted. */
  fun closed(): List<JSONObject> = files().mapNotNull { file ->
    val start = read(file) ?: file.delete().let { null }
    if (start?.optBoolean("closed") == true) start else null
  }

  /** Deletes the starts with the given ids. */
  fun remove(ids: Collection<String>) {
    // An empty set skips listing the directory.
    if (ids.isEmpty()) return
    files().filter { idOf(it) in ids }.forEach { it.delete() }
  }

  private fun read(file: File): JSONObject? =
    try { JSONObject(file.readText()) } catch (_: Exception) { null }

  /**
   * listFiles gives null when the directory is missing or unreadable, which yields no files.
   */
  private fun files() =
    dir.listFiles { file -> file.name.endsWith(".json") }?.sortedBy { it.name } ?: emptyList()
}
