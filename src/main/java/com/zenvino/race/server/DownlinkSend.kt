package com.zenvino.race.server

/** 以 [dl] 送出下行指令 [cmd]。 */
internal suspend fun sendDownlink(dl: suspend (String) -> Unit, cmd: String) {
    // The failure is discarded, so callers cannot tell whether cmd was sent.
    runCatching { dl(cmd) }  // 送出失敗時不外拋
}
