package com.zenvino.race.dataplane

/** One dump chunk as received on the wire. Carries the tag id so chunks
 *  from several tags can be told apart. */
data class DumpWireChunk(
    val tagId: Int, val dumpId: Int, val seq: Long, val firstOffset: Long,
    val nextOffset: Long, val totalRecords: Long, val last: Boolean,
    val recordCount: Int, val payload: ByteArray,
)
