package com.zenvino.race

import android.content.Intent
import android.os.Build
import android.os.Parcelable
import android.Manifest
import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.zenvino.race.server.CsvExporter
import com.zenvino.race.usb.UsbSerialService
import com.zenvino.race.usb.isCdcAcmDevice
import com.zenvino.race.usb.probeSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialProber
import java.io.File
import java.net.URLDecoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Reads a typed Parcelable extra, using the overload that takes a class on API 33 and later and
 * the deprecated untyped overload before that.
 */
private inline fun <reified T : Parcelable> Intent.parcelableExtra(name: String): T? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        getParcelableExtra(name, T::class.java)
    } else {
        @Suppress("DEPRECATION")
        getParcelableExtra(name)
    }

class MainActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private lateinit var statusText: TextView

    /** Human-readable reason why USB is not yet connected. Null = OK / unknown. */
    @Volatile private var usbFailReason: String? = null

    /**
     * Download coroutines run on the main thread here and switch to Dispatchers.IO only for the
     * file write or copy.
     */
    private val uiScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Posts itself again one second after each run, so the banner refreshes from onCreate until
     * onDestroy removes the callback.
     */
    private val statusTick = object : Runnable {
        override fun run() { updateStatus(); handler.postDelayed(this, 1_000) }
    }

    /**
     * Fires when the user grants (or denies) the ACTION_USB_PERMISSION dialog.
     * On grant: start [UsbSerialService].
     * On deny:  record a reason so updateStatus() can display it.
     */
    private val permissionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // The filter already limits delivery to this action, and this check also drops a null
            // intent.
            if (intent == null || intent.action != ACTION_USB_PERMISSION) return
            val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
            val device: UsbDevice? =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
                else
                    @Suppress("DEPRECATION") intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
            Log.i(TAG, "USB permission result: granted=$granted device=${device?.deviceName}")
            // A grant whose device extra is missing is treated the same as a denial and records
            // the reason text.
            if (granted && device != null) {
                usbFailReason = null
                startUsbService(device)
            } else {
                usbFailReason = "USB 权限被拒绝"
            }
        }
    }

    /** Request POST_NOTIFICATIONS on Android 13+. Result is not acted upon. */
    private val notifPermLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { /* granted or denied — UI continues either way */ }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // The layout must contain both views; a missing id throws here rather than failing later.
        webView = findViewById<WebView>(R.id.web_view)!!
        statusText = findViewById<TextView>(R.id.status_text)!!

        with(webView.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            // Allow audio playback on page load without a user gesture.
            mediaPlaybackRequiresUserGesture = false
            // Disable WebView's own zoom controls.
            builtInZoomControls = false
            displayZoomControls = false
        }

        // The port is read once; a value of 0 or below means no page is loaded, and the retry
        // closure captures this same value.
        val port = HksiApp.instance.server.port
        webView.webViewClient = object : WebViewClient() {
            // Retry loading the local page on error, up to 12 times, 300 ms apart.
            private var retries = 0

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?,
            ) {
                val failedUrl = request?.url?.toString() ?: ""
                // Only failures on local URLs count, so errors from other hosts use no retries.
                // The counter never resets: after 12 retries, the 13th error for this client is
                // ignored.
                if (retries < 12 && failedUrl.contains("127.0.0.1")) {
                    retries++
                    view?.postDelayed({
                        if (port > 0) view?.loadUrl("http://127.0.0.1:$port/")
                    }, 300)
                }
            }
        }
        webView.webChromeClient = WebChromeClient()
        // Order matters, because "/api/dump/file" also contains "/api/dump/" and must be tested
        // first. A session dump such as "/api/recordings/x/dump/file" matches only the third case,
        // and any other URL is treated as a CSV export.
        webView.setDownloadListener { url, _, _, _, _ ->
            when {
                "/api/dump/file" in url -> handleMergedDumpDownload(url)
                "/api/dump/" in url     -> handleDumpDownload(url)
                "/dump/file" in url     -> handleSessionDumpDownload(url)
                else                    -> handleCsvDownload(url)
            }
        }

        if (port > 0) webView.loadUrl("http://127.0.0.1:$port/")

        // The receiver is not exported, and requestUsbPermission sets this package on its intent,
        // so the permission result can still reach it.
        ContextCompat.registerReceiver(
            this,
            permissionReceiver,
            IntentFilter(ACTION_USB_PERMISSION),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )

        maybeRequestNotifPermission()
        handler.post(statusTick)
        // Covers the case where the activity itself was launched by a USB attach intent.
        handleUsbIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that a later getIntent call returns this attach intent
        // rather than the launch one.
        setIntent(intent)
        handleUsbIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // Safety net: re-check whenever the Activity becomes visible.
        ensureUsbConnected()
    }

    override fun onDestroy() {
        handler.removeCallbacks(statusTick)
        // Wrapped because unregisterReceiver throws IllegalArgumentException if the receiver is
        // not registered.
        runCatching { unregisterReceiver(permissionReceiver) }
        super.onDestroy()
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        if (webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }

    // ---- USB management ----

    /**
     * Entry layer: called from [onCreate] and [onNewIntent] when the Intent may
     * carry an [UsbManager.ACTION_USB_DEVICE_ATTACHED] broadcast.
     */
    private fun handleUsbIntent(intent: Intent?) {
        // Any other action, or a null intent, is ignored, and so is an attach intent with no
        // device extra.
        if (intent == null || intent.action != UsbManager.ACTION_USB_DEVICE_ATTACHED) return
        val device: UsbDevice? =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
            else
                @Suppress("DEPRECATION") intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
        Log.i(TAG, "USB_DEVICE_ATTACHED: ${device?.deviceName} VID_${device?.vendorId?.let { "%04X".format(it) }}/PID_${device?.productId?.let { "%04X".format(it) }}")
        device?.let { ensureDevice(it) }
    }

    /**
     * Safety-net nudge: scans all attached USB devices for a serial driver match
     * and connects the first one found. Called on every [onResume].
     * Matching is done by [probeSerialDriver] rather than by a fixed VID/PID list.
     */
    private fun ensureUsbConnected() {
        val mgr = getUsbManager()
        val devices = mgr.deviceList.values.toList()

        // With nothing attached, the reason is recorded and no permission request is made.
        if (devices.isEmpty()) {
            Log.d(TAG, "USB: no devices in deviceList")
            usbFailReason = "未检测到 USB 设备"
            return
        }

        // Devices are tried in map order, and the first one with a serial driver is connected, so
        // at most one device is handled per call.
        for (device in devices) {
            val driver = probeSerialDriver(device)
            val deviceLabel = device.deviceName ?: "?"
            if (driver != null) {
                // The note only changes the log line; ensureDevice is called the same way with or
                // without it.
                val fallbackNote = when {
                    // CDC-ACM device that the default prober does not match
                    isCdcAcmDevice(device) &&
                        UsbSerialProber.getDefaultProber().probeDevice(device) == null ->
                            " (CDC-ACM fallback)"
                    else -> ""
                }
                Log.i(TAG, ("USB: found serial device $deviceLabel (VID_%04X/PID_%04X) " +
                      "driver=${driver::class.simpleName}$fallbackNote").format(device.vendorId, device.productId))
                usbFailReason = null
                ensureDevice(device)
                return
            } else {
                Log.d(TAG, ("USB: skipping non-serial device $deviceLabel (VID_%04X/PID_%04X)" +
                      " class=${device.deviceClass} subclass=${device.deviceSubclass}" +
                      " ifaces=${device.interfaceCount}").format(device.vendorId, device.productId))
            }
        }

        // Reached only when no device had a driver. The summary lists each one for diagnosis, and
        // the banner shows the count.
        val deviceSummary = devices.joinToString(", ") { d ->
            "${d.deviceName ?: "?"}(VID_%04X/PID_%04X)".format(d.vendorId, d.productId)
        }
        Log.w(TAG, "USB: ${devices.size} device(s) present but none matched any driver: $deviceSummary")
        usbFailReason = "USB 设备未识别（${devices.size} 个设备）"
    }

    /**
     *   - Already authorised → start UsbSerialService directly.
     *   - Not authorised     → show the system permission dialog; result arrives via
     *                          [permissionReceiver].
     */
    private fun ensureDevice(device: UsbDevice) {
        val mgr = getUsbManager()
        // An existing grant skips the dialog. This also re-starts the service for an
        // already-connected device on each resume.
        if (mgr.hasPermission(device)) {
            Log.i(TAG, "USB: permission already granted for ${device.deviceName}, starting service")
            usbFailReason = null
            startUsbService(device)
        } else {
            Log.i(TAG, "USB: requesting permission for ${device.deviceName}")
            usbFailReason = "等待 USB 授权…"
            requestUsbPermission(device)
        }
    }

    /**
     * Explicitly ask Android to grant us permission for [device]; the result
     * is delivered to [permissionReceiver].
     */
    private fun requestUsbPermission(device: UsbDevice) {
        // FLAG_MUTABLE on Android 12+ so the system can add the permission
        // extras to the Intent.
        val intent = Intent(ACTION_USB_PERMISSION).setPackage(packageName)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across requests and
        // replaces its extras each time.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
        val pi = PendingIntent.getBroadcast(this, 0, intent, flags)
        getUsbManager().requestPermission(device, pi)
    }

    private fun startUsbService(device: UsbDevice) {
        // The device travels as the EXTRA_DEVICE extra under ACTION_START_USB, so the service
        // receives the same key the permission broadcast uses.
        ContextCompat.startForegroundService(
            this,
            Intent(this, UsbSerialService::class.java)
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .setAction(UsbSerialService.ACTION_START_USB)
        )
    }

    private fun updateStatus() {
        val engine = HksiApp.instance.engine
        // The engine's flags take priority: a stall wins over connected, and usbFailReason is
        // shown only when neither flag is set.
        when {
            engine.usbStalled -> {
                // Connected but no data arriving: show the stall banner.
                statusText.text = "USB 已连接但无数据 · 请拔插 USB 线恢复 · 端口 ${engine.serverPort}"
                statusText.visibility = View.VISIBLE
            }
            engine.usbConnected -> {
                statusText.text = "USB: ${engine.usbDeviceName ?: "已连接"} · 端口 ${engine.serverPort}"
                // While the connection is healthy the banner is hidden, so its text is set but not
                // seen.
                statusText.visibility = View.GONE
            }
            else -> {
                val reason = usbFailReason ?: "未连接（请插入 ESP32 并授权）"
                statusText.text = "USB: $reason · 端口 ${engine.serverPort}"
                statusText.visibility = View.VISIBLE
            }
        }
    }

    private fun handleCsvDownload(url: String) {
        // Example: ".../api/recordings/run%201/csv" gives rawId "run%201", which decodes to "run
        // 1" and is saved as "run 1.csv".
        val rawId = url.substringAfter("/api/recordings/").substringBefore("/csv")
        val sessionId = URLDecoder.decode(rawId, "UTF-8")
        uiScope.launch {
            val engine = HksiApp.instance.engine
            val roster = engine.state.athletes()
            // The roster and the CSV export run on the main thread; a null result means the
            // session is unknown and nothing is written.
            val csv = CsvExporter.export(engine.recorder, sessionId, roster)
            if (csv == null) {
                toast("会话未找到: $sessionId"); return@launch
            }
            // Falls back to internal app storage when external storage is unavailable and the call
            // returns null.
            val dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: filesDir
            dir.mkdirs()
            val file = File(dir, "$sessionId.csv")
            withContext(Dispatchers.IO) { file.writeText(csv) }
            toast("CSV 已保存：${file.absolutePath}")
        }
    }

    private fun handleDumpDownload(url: String) {
        // Example: ".../api/dump/7/file?x=1" yields "7", so tag is 7. A non-numeric segment gives
        // null and only shows a toast.
        val tag = url.substringAfter("/api/dump/").substringBefore("/file").substringBefore("?").toIntOrNull()
        if (tag == null) { toast("无效的 dump 链接"); return }
        uiScope.launch {
            val engine = HksiApp.instance.engine
            val src = engine.dumpCollector.fileFor(tag)
            if (!src.exists()) { toast("无 dump 数据: tag $tag"); return@launch }
            val dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: filesDir
            dir.mkdirs()
            // overwrite = true makes each download of the same tag replace the previous copy.
            val dest = File(dir, "tag${tag}_dump.csv")
            withContext(Dispatchers.IO) { src.copyTo(dest, overwrite = true) }
            toast("Dump 已保存：${dest.absolutePath}")
        }
    }

    private fun handleMergedDumpDownload(url: String) {
        uiScope.launch {
            val engine = HksiApp.instance.engine
            // Null means no merged file exists, and the file's existence is checked as well before
            // copying.
            val src = engine.dumpCollector.mergedFile()
            if (src == null || !src.exists()) { toast("无汇总 dump 数据"); return@launch }
            val dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: filesDir
            dir.mkdirs()
            // Keeps the source file's name, unlike the per-tag and per-session copies, which build
            // their own names.
            val dest = File(dir, src.name)
            withContext(Dispatchers.IO) { src.copyTo(dest, overwrite = true) }
            toast("汇总 Dump 已保存：${dest.absolutePath}")
        }
    }

    private fun handleSessionDumpDownload(url: String) {
        // Example: ".../api/recordings/a%2Fb/dump/file" gives rawId "a%2Fb", which decodes to
        // "a/b" before the engine lookup.
        val rawId = url.substringAfter("/api/recordings/").substringBefore("/dump/file")
        val sessionId = URLDecoder.decode(rawId, "UTF-8")
        uiScope.launch {
            val engine = HksiApp.instance.engine
            val src = engine.sessionDumpFile(sessionId)
            if (src == null) { toast("无此会话 dump 数据: $sessionId"); return@launch }
            val dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: filesDir
            dir.mkdirs()
            val dest = File(dir, "${sessionId}_dump.csv")
            withContext(Dispatchers.IO) { src.copyTo(dest, overwrite = true) }
            toast("会话 Dump 已保存：${dest.absolutePath}")
        }
    }

    private fun maybeRequestNotifPermission() {
        // Asks only on API 33 and later, where POST_NOTIFICATIONS exists, and only if it is not
        // already granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            notifPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_LONG).show()

    private fun getUsbManager() = getSystemService(Context.USB_SERVICE) as UsbManager

    private companion object {
        const val TAG = "MainActivity"
        /**
         * The same string is used as the receiver filter, as the check in onReceive, and as the
         * PendingIntent action, so all three must stay equal.
         */
        const val ACTION_USB_PERMISSION = "android.hardware.usb.action.USB_PERMISSION"
    }
}
