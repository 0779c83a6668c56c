package com.zenvino.race.server

import com.zenvino.race.dataplane.DumpCollector
import kotlinx.coroutines.delay

/**
 * 對 DumpCollector.TAG_IDS 中每個 tag 依序送出指令，每個之間間隔 30ms（送出失敗不中斷）。
 * cmdNum 為 1 或 2 時，全部送完後再驗證各 tag 的 ack。
 */
internal suspend fun ServerEngine.sendToAllTags(
    cmdNum: Int, cmd: String, line: (Int) -> String, dl: suspend (String) -> Unit
) {
    for (tag in DumpCollector.TAG_IDS) {
        runCatching { dl(line(tag)) }
        // The pause also follows a failed send, and follows the last tag too.
        delay(30)
    }
    if (cmdNum == 1 || cmdNum == 2) verifyTagCmdAcks(cmd, cmdNum, line)
}
