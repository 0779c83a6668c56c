/*
 * Produces a feed without hardware: each 200 ms tick of one coroutine builds ten JSON lines (two
 * anchors and tags 0 through 7). It parses each line with a LineParser against the engine's
 * current state and hands every resulting event to ServerEngine.onSerialEvent. start launches the
 * loop only while running is unset, and stop cancels it.
 */
package com.zenvino.race.usb

import com.zenvino.race.dataplane.LineParser
import com.zenvino.race.server.ServerEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * 离线 demo。合成 2 基站 + 8 车的 JSON 行，经 LineParser 喂进 ServerEngine。
 */
class DemoFeeder(
    private val engine: ServerEngine,
    private val scope: CoroutineScope,
) {
    private var job: Job? = null
    @Volatile var running = false
        private set

    fun start() {
        if (running) return
        running = true
        job = scope.launch {
            val parser = LineParser()
            var tick = 0L
            // Microsecond timestamp that grows by 200 000 each tick to match the 200 ms delay; it
            // is reused as t_meas, t_solve and t_recv.
            var tMeasUs = 1_700_000_000_000_000L
            while (scope.isActive) {
                val seq = tick % 100_000
                tMeasUs += 200_000  // 模拟 5Hz
                // 1 缓慢圆周 (半径 3m, 中心 (5,5))
                val 角 = (tick % 200) * (PI / 100)
                // The angle completes a turn every 200 ticks: at tick 50 it is PI/2, which puts
                // tag 1 at (5.0, 8.0).
                val px1 = 5.0 + 3.0 * cos(角)
                val py1 = 5.0 + 3.0 * sin(角)
                // 2 锯齿形直线运动 (x 周期 120, y 周期 60)
                val px2 = (tick % 120) * 0.1
                // x ramps from 0.0 to 11.9 and y from 2.0 to 4.95, then each snaps back, giving a
                // sawtooth path.
                val py2 = ((tick % 60) * 0.05) + 2.0

                val lines = mutableListOf<String>()
                lines += anchorJson(id = 0, seq = seq, dist = listOf(0.0, 5.0, 7.0), lat = 22.5911, lon = 113.9623, tMeasUs = tMeasUs)
                lines += anchorJson(id = 1, seq = seq, dist = listOf(5.0, 0.0, 6.0), lat = 22.5912, lon = 113.9624, tMeasUs = tMeasUs)
                lines += tagJson(id = 1, seq = seq, x = px1, y = py1, batt = 3.95, dist = listOf(3.0, 4.0, 5.0), tMeasUs = tMeasUs)
                lines += tagJson(id = 2, seq = seq, x = px2, y = py2, batt = 3.88, dist = listOf(2.0, 3.0, 4.0), tMeasUs = tMeasUs)
                for (id in 0 until 8) {
                    when (id) {
                        1, 2 -> {} // 已在上面单独生成
                        else -> {
                            val phase = id * (PI / 4)
                            val a = 角 + phase
                            // The radius cycles with id % 3: ids 0, 3 and 6 get 2.0, ids 4 and 7
                            // get 3.1, and id 5 gets 4.2.
                            val r = 2.0 + (id % 3) * 1.1
                            lines += tagJson(
                                id = id, seq = seq,
                                x = 5.0 + r * cos(a), y = 5.0 + r * sin(a),
                                batt = 3.80 + id * 0.02,
                                dist = listOf(2.0 + id * 0.3, 3.0, 4.0),
                                tMeasUs = tMeasUs,
                            )
                        }
                    }
                }
                for (ln in lines) {
                    // Lines the parser rejects (null) are skipped, and the rest of the tick
                    // continues.
                    val ev = parser.parse(ln, engine.state) ?: continue
                    engine.onSerialEvent(ev)
                }
                tick++
                delay(200)
            }
        }
    }

    fun stop() {
        running = false
        // Cancellation ends the loop at its delay. Clearing job lets start launch a fresh loop,
        // with tick and timestamp restarting from their initial values.
        job?.cancel()
        job = null
    }

    // ---- JSON builders (手拼) ----
    private fun anchorJson(id: Int, seq: Long, dist: List<Double>, lat: Double, lon: Double, tMeasUs: Long): String =
        """{"type":"anchor","id":$id,"seq":$seq,"dist":[${dist.joinToString(",")}],"gnss":[$lat,$lon,0.0],"t_meas":$tMeasUs,"tloc":true,"t_recv":$tMeasUs,"rloc":true}"""

    private fun tagJson(id: Int, seq: Long, x: Double, y: Double, batt: Double, dist: List<Double>, tMeasUs: Long): String {
        // RSSI falls by 12 per metre from -30 and is truncated toward zero: distance 4.1 gives
        // -79.2, so -79.
        val rssi = dist.map { (-30 - 12 * it).toInt() }
        return """{"type":"tag","id":$id,"seq":$seq,"uwb":[$x,$y],"gnss":[22.5911,113.9623,0.0],"batt":$batt,"dist":[${dist.joinToString(",")}],"rssi":[${rssi.joinToString(",")}],"line_dev":${x - 5.0},"t_meas":$tMeasUs,"t_solve":$tMeasUs,"tloc":true,"t_recv":$tMeasUs,"rloc":true}"""
    }
}
