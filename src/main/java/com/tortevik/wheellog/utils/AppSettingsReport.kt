package com.tortevik.wheellog.utils

import com.tortevik.wheellog.AppConfig
import org.json.JSONObject

/** Which app-level (non-wheel) behaviour settings ride along in the letter AND
 *  can be changed from a reply. The letter and the remote control use the same
 *  list: a field is exported exactly when it can be set from remote. Each entry
 *  reads the stored value and writes it back from text. Everything the letter
 *  must never carry (see [NEVER]) is simply absent from this list. */
object AppSettingsReport {

    /** A routable setting: how it is exported ([read]) and how a remote change is
     *  applied ([write], returns false when the value is not acceptable). */
    class Field(
        val name: String,
        val read: (AppConfig) -> Any?,
        val write: (AppConfig, String) -> Boolean
    )

    /**
     * Accepts "true" or "да" in any case and "1"; every other text, empty included, clears the
     * flag, so flag writes never report rejection.
     */
    private fun flagOf(text: String) =
        text.equals("true", true) || text == "1" || text.equals("да", true)

    val FIELDS: List<Field> = listOf(
        Field("auto_log", { it.autoLog },
            { c, v -> c.autoLog = flagOf(v); true }),
        Field("auto_log_when_moving_more", { it.startAutoLoggingWhenIsMovingMore },
            { c, v -> v.toFloatOrNull()?.let { c.startAutoLoggingWhenIsMovingMore = it; true } ?: false }),
        Field("continue_this_day_log", { it.continueThisDayLog },
            { c, v -> c.continueThisDayLog = flagOf(v); true }),
        Field("log_location_data", { it.logLocationData },
            { c, v -> c.logLocationData = flagOf(v); true }),
        Field("use_gps", { it.useGps },
            { c, v -> c.useGps = flagOf(v); true }),
        Field("geo_gate_enabled", { it.geoGateEnabled },
            { c, v -> c.geoGateEnabled = flagOf(v); true }),
        Field("geo_gate_preset", { it.geoGatePreset },
            { c, v -> c.geoGatePreset = v; true }),
        Field("auto_upload_euclog", { it.autoUploadEucLog },
            { c, v -> c.autoUploadEucLog = flagOf(v); true }),
        Field("euclog_broadcast", { it.euclogBroadcast },
            { c, v -> c.euclogBroadcast = flagOf(v); true }),
        Field("use_mph", { it.useMph },
            { c, v -> c.useMph = flagOf(v); true }),
        Field("use_fahrenheit", { it.useFahrenheit },
            { c, v -> c.useFahrenheit = flagOf(v); true })
    )

    /** The wire names of the routable settings: what the remote control can write
     *  and what the letter exports are the same list. */
    val EXPORTED: List<String> = FIELDS.map { it.name }

    /** The top-level key set of the letter built by [collect]. `logs_*` are counts
     *  of the log folder; `at` and `now` are metadata for the merge — none of them
     *  is a setting. */
    val LETTER_FIELDS: List<String> = listOf(
        "settings", "build", "device", "device_id", "at", "now", "logs_on_device", "logs_uploaded",
        "logs_oldest_pending", "logs_changed_after_send"
    )

    /** Names that must never be exported; none of them appears in [FIELDS]. */
    val NEVER: List<String> = listOf(
        "token", "password", "user", "login", "name", "url", "theme",
        "sound", "beep", "horn", "mac", "places", "rides", "seen"
    )

    /** Builds the letter: the current settings, build and device identity, optional
     *  log counts, the per-field stamps of exported settings and the writing time. */
    fun collect(
        appConfig: AppConfig,
        versionCode: Int,
        versionName: String,
        model: String,
        android: String,
        stamps: Map<String, String> = emptyMap(),
        now: String = "",
        deviceId: String = "",
        logs: LogFolderReport.Counts? = null
    ): String {
        val settings = JSONObject()
        for ((key, value) in current(appConfig)) settings.put(key, value)
        val at = JSONObject()
        // Stamps for names outside EXPORTED are dropped so the letter carries no time for a field
        // it does not carry.
        for ((key, value) in stamps) if (key in EXPORTED) at.put(key, value)
        val letter = JSONObject()
            .put("settings", settings)
            .put("build", "$versionName ($versionCode)")
            .put("device", "$model, Android $android")
        if (deviceId.isNotEmpty()) letter.put("device_id", deviceId)
        if (logs != null) {
            letter.put("logs_on_device", logs.onDevice)
            letter.put("logs_uploaded", logs.uploaded)
            letter.put("logs_oldest_pending", logs.oldestPending)
            letter.put("logs_changed_after_send", logs.changedAfterSend)
        }
        // The stamp object, the device id and now are left out when empty instead of being written
        // as empty values.
        if (at.length() > 0) letter.put("at", at)
        if (now.isNotEmpty()) letter.put("now", now)
        return letter.toString()
    }

    /** Per-field "when" stamps: fields whose value differs from the [previous]
     *  snapshot (a `Map.toString()` of the values) are stamped at [nowIso]; fields
     *  with no stamp yet get [sinceInstall]. */
    fun stamps(
        known: Map<String, String>,
        previous: String,
        values: Map<String, Any?>,
        nowIso: String,
        sinceInstall: String
    ): Map<String, String> {
        // Copies known so the caller's map is never changed; existing stamps stay unless restamped
        // below.
        val out = HashMap(known)
        // Only runs when an earlier snapshot exists and differs; a field is restamped when its
        // "name=value" text is missing from that snapshot, so a change from 1.0 to 1.5 leaves
        // "x=1.0" absent and stamps x at nowIso. The check is by substring, so one name whose text
        // ends another name's could match the wrong entry.
        if (previous.isNotEmpty() && previous != values.toString()) {
            for (name in EXPORTED) {
                if (!previous.contains("$name=${values[name]}")) out[name] = nowIso
            }
        }
        // Fills gaps after the change pass, so a field stamped above keeps nowIso and only
        // never-stamped fields fall back to sinceInstall.
        for (name in EXPORTED) {
            if (!out.containsKey(name)) out[name] = sinceInstall
        }
        return out
    }

    /** The remote values to adopt: a differing remote value is taken when it carries
     *  a stamp and ours is not at least as recent. When both stamps parse as
     *  instants they compare numerically; otherwise they compare as text. */
    fun toPull(
        remote: Map<String, Any?>,
        remoteAt: Map<String, String>,
        local: Map<String, Any?>,
        knownAt: Map<String, String>
    ): Map<String, Any?> {
        val out = LinkedHashMap<String, Any?>()
        for (prop in EXPORTED) {
            if (!remote.containsKey(prop)) continue
            // A key that is present but null is treated as absent, so remote nulls never overwrite
            // a local value.
            val value = remote[prop] ?: continue
            val mine = local[prop]
            // Skips values that only differ in form, such as 5.0 from JSON against 5 stored
            // locally, so they are not pulled back and forth.
            if (mine != null && sameValue(mine, value)) continue
            val theirs = remoteAt[prop].orEmpty()
            val ours = knownAt[prop].orEmpty()
            val theirInstant = theirs.takeIf(String::isNotEmpty)?.let(RideHistory::millisOf)
            val ourInstant = ours.takeIf(String::isNotEmpty)?.let(RideHistory::millisOf)
            // No remote stamp means the remote value is never adopted. When either stamp fails to
            // parse, ours wins only if it is non-empty and not smaller as text, so an unparsable
            // remote stamp beats an empty local one.
            val ourNewer = when {
                theirs.isEmpty() -> true
                theirInstant == null || ourInstant == null -> ours.isNotEmpty() && ours >= theirs
                else -> ourInstant >= theirInstant
            }
            if (!ourNewer) out[prop] = value
        }
        return out
    }

    /** Equality that does not depend on how the value arrived: doubles ("5.0") and
     *  text ("5") compare as numbers, everything else as the same text. */
    private fun sameValue(left: Any, right: Any): Boolean {
        val leftText = left.toString()
        val rightText = right.toString()
        if (leftText == rightText) return true
        val leftNumber = leftText.toDoubleOrNull()
        val rightNumber = rightText.toDoubleOrNull()
        // Both sides must parse as numbers; "true" against "1" stays unequal even though flagOf
        // reads both as set.
        return leftNumber != null && rightNumber != null && leftNumber == rightNumber
    }

    /** Writes one named setting; false for an unknown name or a rejected value. */
    fun apply(appConfig: AppConfig, name: String, value: Any?): Boolean {
        val field = FIELDS.firstOrNull { it.name == name } ?: return false
        // A null value becomes empty text, which clears a flag, fails the float parse and sets
        // geo_gate_preset to empty text.
        return field.write(appConfig, value?.toString() ?: "")
    }

    /** The current value of every exported setting, in [FIELDS] order. */
    fun current(appConfig: AppConfig): Map<String, Any?> =
        FIELDS.associate { it.name to it.read(appConfig) }

    /** The sorted setting names in a letter; empty when the body does not parse. */
    fun namesIn(body: String): List<String> {
        // A bad body or a missing "settings" object gives an empty list instead of an exception.
        return runCatching {
            JSONObject(body).getJSONObject("settings").keys().asSequence().toList().sorted()
        }.getOrElse { emptyList() }
    }
}
