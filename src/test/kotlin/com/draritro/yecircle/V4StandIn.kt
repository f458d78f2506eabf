package com.draritro.yecircle

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.compose.runtime.Recomposer
import androidx.compose.runtime.RecomposerInfo
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Starts the stand-in V4 server (stubs/v4server) on a free port and points the app at it through
 * its own server setting, as a user picking a server would.
 */
class V4StandIn(accessTtlSeconds: Int = 900) : AutoCloseable {
    /** For tests whose activity starts before the test body: the server is up and set first. */
    class Rule : org.junit.rules.ExternalResource() {
        lateinit var server: V4StandIn
        override fun before() { server = V4StandIn() }
        override fun after() = server.close()
    }

    private val process: Process
    /**
     * Synchronized because the reader thread appends while test code reads the port, the
     * certificate and codes.
     */
    private val lines = Collections.synchronizedList(mutableListOf<String>())
    val port: Int
    /** The self-signed certificate of the server's HTTPS listener. */
    val certificate: File
    val baseUrl: String get() = "http://localhost:$port/api/yev4"

    init {
        // Resolved against the working directory, so tests must run from the module directory.
        val script = File("stubs/v4server/v4_server.py").absolutePath
        // Port 0 lets the server pick a free port and report it on its LISTENING line. stderr is
        // merged so one reader drains all output and the server never blocks on a full pipe.
        process = ProcessBuilder("python3", script, "--port", "0", "--access-ttl", accessTtlSeconds.toString(), "--tls")
            .redirectErrorStream(true).start()
        val ready = CountDownLatch(1)
        // Keeps reading after startup so later CODE lines arrive. As a daemon it never holds the
        // JVM open.
        Thread {
            process.inputStream.bufferedReader().forEachLine { line ->
                lines += line
                if (line.startsWith("LISTENING")) ready.countDown()
            }
        }.apply { isDaemon = true }.start()
        // Fails after 20 s, listing all output seen so far.
        check(ready.await(20, TimeUnit.SECONDS)) { "stand-in server did not start: $lines" }
        // The text after the first space, e.g. "LISTENING 54321" → 54321.
        port = lines.first { it.startsWith("LISTENING") }.substringAfter(' ').trim().toInt()
        // The third space-separated field of the TLS line is the certificate path.
        certificate = File(lines.first { it.startsWith("TLS ") }.split(' ')[2])
        val context = ApplicationProvider.getApplicationContext<Context>()
        V4ServerStore(context).select(V4ServerDirectory.definition(baseUrl, "local"))
        // The machine is online: the active network reaches the internet.
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        // INTERNET on the active network makes the app's connectivity check read online.
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    /** The last code that the server "sent" to this mobile or mail address. */
    fun code(address: String): String = lines.toList().last { it.startsWith("CODE ") && it.split(' ')[2] == address }.split(' ')[3]

    /** A direct call, as a test's own client (for the test hooks and for data set up beside the app). */
    fun call(method: String, path: String, body: JSONObject? = null, token: String? = null): JSONObject {
        val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        // Error statuses are read from the error stream, so a refused call returns the server's
        // JSON body instead of throwing.
        val stream = if (connection.responseCode in 200..299) connection.inputStream else connection.errorStream
        return JSONObject(stream.bufferedReader().readText())
    }

    /** The device trusts the server's certificate, as a user who installs its CA would. */
    fun trustCertificate() {
        val keys = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            // load(null, null) creates an empty store; entries cannot be added before it.
            load(null, null)
            setCertificateEntry("v4", certificate.inputStream().use { CertificateFactory.getInstance("X.509").generateCertificate(it) })
        }
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keys) }
        // Replaces the process-wide default for every later HttpsURLConnection, trusting only this
        // certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }.socketFactory)
    }

    override fun close() {
        process.destroy()
    }
}

/** Runs the main looper and lets the IO threads work until the condition holds. */
fun awaitMain(timeoutMs: Long = 30_000, state: () -> Any? = { null }, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        // Idling runs everything posted to the main looper before each check. The sleep gives IO
        // threads time to work.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    }
    // state is evaluated only here, for the failure message.
    throw AssertionError("condition not reached in $timeoutMs ms; state: ${state()}")
}

/** Registers a member through the server directly (a test's own setup, beside the app). */
fun V4StandIn.registerMember(login: String, role: String, password: String = "secret1", timezone: String = "Asia/Shanghai"): String =
    call("POST", "/auth/account/register", JSONObject().put("login_name", login).put("password", password)
        .put("role", role).put("nickname", if (role == "parent") "家长" else "孩子").put("timezone", timezone))
        .getJSONObject("data").getJSONObject("tokens").getString("access_token")

/** The answer to a quiz prompt such as "7 × 3 = ?", worked out by the test itself. */
fun quizAnswer(prompt: String): String = Regex("(\\d+) ([-+×]) (\\d+)").find(prompt)!!.destructured.let { (a, sign, b) ->
    when (sign) { "+" -> a.toInt() + b.toInt(); "-" -> a.toInt() - b.toInt(); else -> a.toInt() * b.toInt() }.toString()
}

/** The ten elements of the matching game: English name, Chinese name and symbol. */
val elementTable = listOf(
    Triple("Hydrogen", "氢", "H"), Triple("Helium", "氦", "He"), Triple("Lithium", "锂", "Li"), Triple("Carbon", "碳", "C"),
    Triple("Nitrogen", "氮", "N"), Triple("Oxygen", "氧", "O"), Triple("Sodium", "钠", "Na"), Triple("Magnesium", "镁", "Mg"),
    Triple("Iron", "铁", "Fe"), Triple("Copper", "铜", "Cu"),
)

/**
 * Ends a Compose test only once the coroutines of its pages have ended. A page closed while its
 * load is on the wire writes its state when the load returns; that write schedules Compose's
 * snapshot notifications on a UI dispatcher that the whole JVM shares, and Robolectric's reset at
 * the test's end would drop that schedule, so no later test of the class would see a state change
 * and Compose would never get idle. Goes outside the compose rule, which shuts its recomposer down.
 */
class ComposeQuiet : org.junit.rules.ExternalResource() {
    // Synchronized because the collector on Dispatchers.Default adds while after() reads.
    private val seen = Collections.synchronizedSet(mutableSetOf<RecomposerInfo>())
    private var watch: Job? = null

    override fun before() {
        watch = CoroutineScope(Dispatchers.Default).launch { Recomposer.runningRecomposers.collect { seen += it } }
    }

    override fun after() {
        watch?.cancel()
        // Waits up to 20 s for each recomposer to reach ShutDown. On timeout it returns quietly
        // instead of failing.
        runBlocking { withTimeoutOrNull(20_000) { seen.toList().forEach { info -> info.state.first { it == Recomposer.State.ShutDown } } } }
        // Runs what the shutdowns posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
