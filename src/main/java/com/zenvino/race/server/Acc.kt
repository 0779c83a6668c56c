package com.zenvino.race.server

/** 累計的檔案數、位元組數與最新修改時間。 */
internal data class Acc(var files: Int = 0, var bytes: Long = 0, var mtime: Long = 0)
