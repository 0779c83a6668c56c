package com.zenvino.race

import android.app.Application
import com.zenvino.race.server.EmbeddedServer
import com.zenvino.race.server.ServerEngine
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Process-wide application singleton. Owns the [ServerEngine] and [EmbeddedServer].
 */
class HksiApp : Application() {
    lateinit var scope: CoroutineScope
        private set
    lateinit var engine: ServerEngine
        private set
    lateinit var server: EmbeddedServer
        private set
    private val configReady = CompletableDeferred<Unit>()

    /** Returns once the engine's config has been loaded at start. */
    suspend fun awaitConfigReady() = configReady.await()

    override fun onCreate() {
        super.onCreate()
        instance = this
        // Set before the engine and server are built, so instance already holds this app
        // while their constructors run.
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        engine = ServerEngine(this, scope)
        // SupervisorJob keeps one failed coroutine from cancelling the other loops sharing this
        // scope.
        server = EmbeddedServer(this, engine).apply {
            bindAllInterfaces = false
            start()
        }
        // Load the config, then push a snapshot to connected clients.
        scope.launch {
            engine.loadConfig()
            configReady.complete(Unit)
            // Runs only after loadConfig returns, so the snapshot reflects the loaded config.
            engine.broadcastSnapshot()
        }
        // Dump watchdog, ticked every 500 ms for the process lifetime.
        scope.launch {
            while (true) {
                // A throwing tick is swallowed so the loop keeps running.
                runCatching { engine.dumpWatchdogTick() }
                delay(500)
            }
        }
        // 1 Hz recording-elapsed ticker.
        scope.launch {
            while (true) {
                runCatching { engine.recordingTimerTick() }
                delay(1000)
            }
        }
    }

    companion object {
        @Volatile
        lateinit var instance: HksiApp
            private set
    }
}
