/*
 * Serves a settings page and a small JSON API over hand-parsed HTTP/1.1 on the device's local IPv4
 * address, so another device on the network can edit which apps are allowed and the watch rules.
 * start() stops any earlier server, picks an address, binds a socket, draws a fresh token and
 * starts an accept thread that gives each connection its own thread; stop() closes the socket,
 * which ends that loop. Each request must carry the current token in its query before it is routed
 * to the page, the config read, the config save or the stop call. A save is validated through the
 * codec, has the system-function packages merged in, is persisted through the repository and is
 * then logged as a one-line summary.
 */
package com.telvadex.kidtvlock.util

import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import android.util.Log
import com.telvadex.kidtvlock.util.diaglog.DiagnosticLogs
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.Base64
import java.util.Collections
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * tokenGenerator can be swapped, for example for a fixed value; the default draws 18 secure random
 * bytes.
 */
class AdvancedSettingsLocalServer(
    context: Context,
    private val tokenGenerator: () -> String = { generateToken() }
) {
    // Started carries the full URL to open, token and language included; Failed covers both no
    // usable address and a failed bind.
    sealed class StartResult {
        data class Started(val url: String) : StartResult()
        data object Failed : StartResult()
    }

    private val appContext = context.applicationContext
    // These three are set together in start and cleared together in stop; client threads read
    // token on every request.
    private var serverSocket: ServerSocket? = null
    private var workerThread: Thread? = null
    private var token: String? = null

    // False both before the first start and after stop, because stop sets the socket to null.
    fun isRunning(): Boolean = serverSocket?.isClosed == false

    fun start(): StartResult {
        // Stopping first means a second start replaces the old socket and token instead of leaving
        // two servers listening.
        stop()
        // The address is looked up before binding, so no socket is opened when there is nowhere to
        // reach it.
        val ip = localIpv4Address(appContext) ?: return StartResult.Failed
        val socket = try {
            bindServerSocket()
        } catch (error: Exception) {
            Log.w(TAG, "Failed to start advanced settings server", error)
            return StartResult.Failed
        }
        val newToken = tokenGenerator()
        val language = AdvancedSettingsPageLanguage.fromContext(appContext)
        // State is stored before the worker starts, so the token is in place before the first
        // request can be checked.
        serverSocket = socket
        token = newToken
        workerThread = thread(name = "kidtvlock-advanced-settings") {
            acceptLoop(socket)
        }
        return StartResult.Started("http://$ip:${socket.localPort}/setup?token=$newToken&lang=${language.queryValue}")
    }

    // Closing the socket makes a blocked accept throw, which ends acceptLoop; client threads
    // already running are not interrupted. Errors on close are ignored so the fields are still
    // cleared.
    fun stop() {
        try {
            serverSocket?.close()
        } catch (_: Exception) {
        }
        serverSocket = null
        workerThread = null
        token = null
    }

    private fun acceptLoop(socket: ServerSocket) {
        // Any accept failure, including the one caused by stop closing the socket, leaves the
        // loop.
        while (!socket.isClosed) {
            val client = try {
                socket.accept()
            } catch (_: Exception) {
                break
            }
            thread(name = "kidtvlock-advanced-settings-client") {
                // use closes the client socket once the handler returns or throws.
                client.use { handleClient(it.getInputStream().buffered(), it.getOutputStream()) }
            }
        }
    }

    private fun handleClient(input: InputStream, output: OutputStream) {
        val reader = BufferedReader(InputStreamReader(input))
        // At end of stream the request line becomes "", which splits into one part and gets a 400.
        val requestLine = reader.readLine().orEmpty()
        val parts = requestLine.split(" ")
        if (parts.size < 2) {
            return writeText(output, 400, "Bad Request")
        }
        val method = parts[0]
        val target = parts[1]
        var contentLength = 0
        // Headers are read up to the blank line or end of stream; only Content-Length is kept, and
        // a value that does not parse becomes 0, so the body is skipped.
        while (true) {
            val line = reader.readLine() ?: break
            if (line.isEmpty()) break
            val separator = line.indexOf(':')
            if (separator > 0 && line.substring(0, separator).equals("Content-Length", ignoreCase = true)) {
                contentLength = line.substring(separator + 1).trim().toIntOrNull() ?: 0
            }
        }
        val body = if (contentLength > 0) {
            // Content-Length counts UTF-8 bytes, and the body may come in several reads: a
            // buffer of fixed size is read until that many bytes have come or the stream ends.
            val text = StringBuilder()
            val buffer = CharArray(BODY_BUFFER_CHARS)
            var bytesRead = 0
            while (bytesRead < contentLength) {
                val read = reader.read(buffer)
                if (read < 0) break
                text.appendRange(buffer, 0, read)
                // Each half of a surrogate pair counts two of the pair's four bytes.
                bytesRead += (0 until read).sumOf { i ->
                    val code = buffer[i].code
                    // For example, 'é' (0xE9) counts 2 bytes and '€' (0x20AC) counts 3.
                    if (code < 0x80) 1 else if (code < 0x800 || buffer[i].isSurrogate()) 2 else 3
                }
            }
            text.toString()
        } else ""
        val path = target.substringBefore('?')
        // With no '?', the query is "" and parses to an empty map.
        val query = parseQuery(target.substringAfter('?', ""))
        // The check runs before routing, so every path needs the token, /setup included.
        if (query["token"] != token) {
            return writeJson(output, 403, JSONObject().put("error", "forbidden"))
        }
        when {
            method == "GET" && path == "/setup" -> {
                // A language given in the query wins; a missing or unknown one falls back to the
                // device language.
                val language = AdvancedSettingsPageLanguage.fromQuery(query["lang"])
                    ?: AdvancedSettingsPageLanguage.fromContext(appContext)
                writeHtml(output, AdvancedSettingsPage.html(language))
            }
            method == "GET" && path == "/api/config" -> writeJson(output, 200, buildConfigJson())
            method == "POST" && path == "/api/config" -> {
                if (saveConfig(body)) writeJson(output, 200, JSONObject().put("saved", true))
                else writeJson(output, 400, JSONObject().put("error", "invalid_config"))
            }
            method == "POST" && path == "/api/stop" -> {
                // The reply is written before stop so the client still gets it; stop closes only
                // the listening socket, and this connection is closed afterwards by use.
                writeJson(output, 200, JSONObject().put("stopped", true))
                stop()
            }
            else -> writeText(output, 404, "Not Found")
        }
    }

    // Restores from backup before reading. Each app's "selected" comes from the password manager,
    // not from config.allowedPackages, and rule days go through a sorted set, so they come out
    // ordered and without duplicates.
    private fun buildConfigJson(): JSONObject {
        val passwordManager = PasswordManager.create(appContext)
        val repository = AdvancedSettingsRepository(passwordManager)
        repository.restoreFromBackupIfNeeded()
        val config = repository.getConfig()
        val apps = LaunchableAppProvider.listLaunchableApps(appContext)
        return JSONObject()
            .put("apps", JSONArray(apps.map {
                JSONObject()
                    .put("packageName", it.packageName)
                    .put("label", it.label)
                    .put("selected", passwordManager.isRestrictedAppAllowed(it.packageName))
            }))
            .put("watchRules", JSONArray(config.watchRules.map {
                JSONObject()
                    .put("id", it.id)
                    .put("enabled", it.enabled)
                    .put("days", JSONArray(it.days.toSortedSet().toList()))
                    .put("windowStartMinute", it.windowStartMinute)
                    .put("windowEndMinute", it.windowEndMinute)
                    .put("sessionDurationMinutes", it.sessionDurationMinutes)
                    .put("maxSessions", it.maxSessions)
            }))
            .put("accessibilityEnabled", AccessibilityRelockController.isAvailable())
    }

    // Returns false so that a failing step can log and leave in a single return expression.
    private fun logSaveFailed(reason: String): Boolean {
        DiagnosticLogs.logWarn(TAG, "event=ADVANCED_SETTINGS_SAVE_FAILED reason=$reason")
        return false
    }

    // The body must be a JSON object with an allowedPackages array; any failure is logged with a
    // reason and returns false without saving anything.
    private fun saveConfig(json: String): Boolean {
        val config = try {
            val payload = JSONObject(json)
            val allowedJson = payload.optJSONArray("allowedPackages") ?: return logSaveFailed("missing_packages")
            // Entries are read with optString and default to "" when missing.
            val allowedRaw = (0 until allowedJson.length()).map { allowedJson.optString(it, "") }
            val allowed = AdvancedSettingsConfigCodec.normalizePackages(allowedRaw)
                ?: return logSaveFailed("invalid_packages")
            // Only the two known keys are carried into the decoded JSON, so other payload keys are
            // dropped; a missing watchRules becomes an empty array.
            val normalized = JSONObject()
                .put("allowedPackages", JSONArray(allowed.toList()))
                .put("watchRules", payload.optJSONArray("watchRules") ?: JSONArray())
            AdvancedSettingsConfigCodec.decode(normalized.toString())
                ?: return logSaveFailed("invalid_config")
        } catch (error: Exception) {
            DiagnosticLogs.logWarn(TAG, "event=ADVANCED_SETTINGS_SAVE_FAILED reason=parse_error", error)
            return false
        }
        // The merge uses the launchable apps installed at the moment of saving.
        val withSystem = mergeSystemFunction(config)
        val repository = AdvancedSettingsRepository(PasswordManager.create(appContext))
        val persisted = repository.saveConfig(withSystem)
        if (persisted) {
            DiagnosticLogs.logInfo(TAG, summarizeSavedConfig(withSystem))
        } else {
            logSaveFailed("persist_failed")
        }
        return persisted
    }

    // restrictionEnabled compares the posted packages, before system ones are added, with the
    // installed launchable ones. Example: installed {a,b,c}, system {s}, posted {a} gives allowed
    // {a,s}, known {a,b,c,s} and restriction on; posted {a,b,c} turns restriction off.
    internal fun mergeSystemFunction(config: AdvancedSettingsConfig): AdvancedSettingsConfig {
        val allowed = config.allowedPackages
        val installed = LaunchableAppProvider.listLaunchableApps(appContext).map { it.packageName }.toSet()
        val system = AppPolicyClassifier.INSTANCE.systemFunctionPackages(appContext)
        return config.copy(
            allowedPackages = allowed + system,
            knownPackages = installed + system,
            restrictionEnabled = allowed != installed
        )
    }

    internal fun summarizeSavedConfig(config: AdvancedSettingsConfig): String {
        // Blocked packages are the known ones that are not allowed.
        val blockedPackages = (config.knownPackages.orEmpty() - config.allowedPackages)
            .sorted()
        val blocked = if (blockedPackages.isEmpty()) "-" else {
            val joined = blockedPackages.joinToString(",")
            // Past 800 characters the list is cut, and the total blocked count followed by "more"
            // is appended.
            if (joined.length > MAX_BLOCKED_LOG_CHARS) {
                "${joined.take(MAX_BLOCKED_LOG_CHARS)}${blockedPackages.size}more"
            } else {
                joined
            }
        }
        // Each rule is packed into one token: the first 8 characters of its id, the enabled flag,
        // the sorted days, start-end minutes, the duration with "m", then max=.
        val rules = config.watchRules.joinToString(";") { rule ->
            val dayLabel = rule.days.sorted().joinToString("")
            "${rule.id.take(8)}${rule.enabled}$dayLabel${rule.windowStartMinute}-${rule.windowEndMinute}${rule.sessionDurationMinutes}m max=${rule.maxSessions}"
        }
        return "event=ADVANCED_SETTINGS_SAVED allowedCount=${config.allowedPackages.size} blockedCount=${blockedPackages.size} ruleCount=${config.watchRules.size} blocked=[$blocked] rules=[$rules]"
    }

    private fun writeHtml(output: OutputStream, html: String) = writeResponse(output, 200, "text/html; charset=utf-8", html)
    private fun writeJson(output: OutputStream, status: Int, payload: JSONObject) = writeResponse(output, status, "application/json; charset=utf-8", payload.toString())
    private fun writeText(output: OutputStream, status: Int, text: String) = writeResponse(output, status, "text/plain; charset=utf-8", text)
    // Content-Length is the UTF-8 byte count, not the string length. Connection: close is sent
    // because each connection serves only one request. A 200 is sent with an empty reason phrase.
    private fun writeResponse(output: OutputStream, status: Int, contentType: String, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        val reason = when (status) {
            200 -> ""
            400 -> "Bad Request"
            403 -> "Forbidden"
            404 -> "Not Found"
            else -> "Error"
        }
        val header = "HTTP/1.1 $status $reason\r\nContent-Type: $contentType\r\nContent-Length: ${bytes.size}\r\nConnection: close\r\n\r\n"
        output.write(header.toByteArray(Charsets.UTF_8))
        output.write(bytes)
        output.flush()
    }

    companion object {
        /**
         * Tried first by bindServerSocket; the real port may differ, so callers should read it
         * from the socket.
         */
        const val DEFAULT_PORT = 49327
        private const val TAG = "AdvancedSettingsServer"

        private const val MAX_BLOCKED_LOG_CHARS = 800
        private const val BODY_BUFFER_CHARS = 8192

        /**
         * Port 0 lets the system pick any free port; if that bind also throws, the exception goes
         * up to start, which reports Failed.
         */
        internal fun bindServerSocket(port: Int = DEFAULT_PORT): ServerSocket =
            try {
                ServerSocket(port)
            } catch (_: Exception) {
                ServerSocket(0)
            }

        private fun generateToken(): String {
            // 18 bytes encode to exactly 24 URL-safe Base64 characters with no padding, so the
            // token fits into a query unescaped.
            val bytes = ByteArray(18)
            SecureRandom().nextBytes(bytes)
            return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        }

        /**
         * Example: "token=a%2Bb&=x&flag" gives token → "a+b" and flag → ""; "=x" is dropped
         * because its key is blank. On a repeated key, the last one wins.
         */
        internal fun parseQuery(rawQuery: String): Map<String, String> {
            if (rawQuery.isBlank()) return emptyMap()
            return rawQuery.split('&').mapNotNull { value ->
                val key = value.substringBefore('=').takeIf { it.isNotBlank() } ?: return@mapNotNull null
                val mapValue = value.substringAfter('=', "")
                URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(mapValue, "UTF-8")
            }.toMap()
        }

        fun localIpv4Address(context: Context? = null): String? {
            // The active network's interface is tried first; the scan of all interfaces runs only
            // when that gives nothing.
            val activeInterface = context?.let(::activeNetworkInterfaceName)
            if (!activeInterface.isNullOrBlank()) {
                val activeAddress = activeInterfaceIpv4(activeInterface)
                if (activeAddress != null) return activeAddress
            }
            return fallbackIpv4Address()
        }

        private fun activeNetworkInterfaceName(context: Context): String? {
            // activeNetwork needs API 23, so older devices go straight to the scan.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return null
            return try {
                val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return null
                val activeNetwork = manager.activeNetwork ?: return null
                manager.getLinkProperties(activeNetwork)?.interfaceName
            } catch (_: Exception) {
                null
            }
        }

        private fun activeInterfaceIpv4(name: String): String? {
            return try {
                val networkInterface = NetworkInterface.getByName(name) ?: return null
                // The interface must be up and not excluded; its first IPv4 address that is
                // neither loopback nor link-local is used.
                if (!networkInterface.isUp || !isUsableNetworkInterface(networkInterface)) return null
                Collections.list(networkInterface.inetAddresses)
                    .asSequence()
                    .mapNotNull { address -> address as? Inet4Address }
                    .firstOrNull { address -> !address.isLoopbackAddress && !address.isLinkLocalAddress }
                    ?.hostAddress
            } catch (_: Exception) {
                null
            }
        }

        private fun fallbackIpv4Address(): String? {
            val interfaces = try {
                NetworkInterface.getNetworkInterfaces()?.let(Collections::list).orEmpty()
            } catch (_: Exception) {
                return null
            }
            return try {
                var wifi: String? = null
                var ethernet: String? = null
                var fallback: String? = null
                for (networkInterface in interfaces) {
                    if (!networkInterface.isUp || !isUsableNetworkInterface(networkInterface)) continue
                    val address = networkInterface.inetAddresses?.let(Collections::list).orEmpty()
                        .asSequence()
                        .mapNotNull { it as? Inet4Address }
                        .firstOrNull { !it.isLoopbackAddress && !it.isLinkLocalAddress }
                        ?.hostAddress ?: continue
                    val name = networkInterface.name.orEmpty()
                    when {
                        name.startsWith("eth") && ethernet == null -> ethernet = address
                        name.startsWith("wlan") && wifi == null -> wifi = address
                        fallback == null -> fallback = address
                    }
                }
                ethernet ?: wifi ?: fallback
            } catch (_: Exception) {
                null
            }
        }

        /**
         * Interfaces whose names start with tun, p2p, dummy or rmnet are never used.
         */
        private fun isUsableNetworkInterface(networkInterface: NetworkInterface): Boolean {
            val name = networkInterface.name.orEmpty()
            return !name.startsWith("tun") &&
                !name.startsWith("p2p") &&
                !name.startsWith("dummy") &&
                !name.startsWith("rmnet")
        }
    }
}
