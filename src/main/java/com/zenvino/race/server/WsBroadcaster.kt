/*
 * Sends text snapshots to every registered WebSocket session through a conflated channel drained
 * by one coroutine started at construction. Callers post with request; the loop sends the newest
 * value to a copy of the session set, then pauses. The mutex guards the set across add, remove and
 * pruning.
 */
package com.zenvino.race.server

import io.ktor.websocket.Frame
import io.ktor.websocket.WebSocketSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 幀廣播器。
 *
 * 策略：「取新捨舊」(CONFLATED Channel) + 單一 sender coroutine。
 * group 邏輯不直接操作 session.send，而是呼叫 [request]；sender 取出最新一幀後逐一送給所有 session，
 * 送完後至少再等 50 ms 才處理下一幀。
 *
 * 此策略保證：
 * - [request] 不會阻塞，慢速觀眾不會卡住計時；單次送出最多等 1 秒，逾時或失敗的 session 會被移除
 * - 每個觀眾永遠看到最新一幀（可能跳幀）
 * - Channel 不累積，記憶體開銷固定
 */
class WsBroadcaster(private val scope: CoroutineScope) {
    private val sessions = mutableSetOf<WebSocketSession>()
    private val lock = Mutex()

    /** 單最新值 channel：group 寫入；sender 從此讀 */
    private val channel = Channel<String>(Channel.CONFLATED)

    init {
        scope.launch {
            // Snapshots posted during a send or the pause overwrite each other, so only the newest
            // is sent next.
            for (msg in channel) {
                sendToAll(msg)
                delay(COALESCE_MS)
            }
        }
    }

    suspend fun add(s: WebSocketSession) = lock.withLock { sessions.add(s) }
    suspend fun remove(s: WebSocketSession) = lock.withLock { sessions.remove(s) }

    fun request(snapshot: String) {
        channel.trySend(snapshot)
    }

    private suspend fun sendToAll(s: String) {
        // Sending from a copy keeps the lock free during slow sends, so add and remove still run.
        val list = lock.withLock { sessions.toList() }
        if (list.isEmpty()) return
        val dead = mutableListOf<WebSocketSession>()
        for (session in list) {
            // A timeout yields null and a thrown send yields failure; both mark the session dead.
            val healthy = runCatching {
                withTimeoutOrNull(SEND_TIMEOUT_MS) {
                    session.send(Frame.Text(s))
                    true
                } ?: false
            }.getOrDefault(false)
            if (!healthy) dead.add(session)
        }
        if (dead.isNotEmpty()) {
            lock.withLock { sessions.removeAll(dead.toSet()) }
        }
    }

    companion object {
        /** 靜默窗口：每次送出後最少再等 50 ms 才送下一幀（合併 burst），最多約 20 fps。 */
        private const val COALESCE_MS = 50L
        /** 單次 ws.send 的上限；超過則視為 dead 客戶端並移除 */
        private const val SEND_TIMEOUT_MS = 1_000L
    }
}
