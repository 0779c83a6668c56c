/*
 * Boots MainActivity under Robolectric and checks that the app's HTTP server answers GET
 * /api/status with 200.
 */
package com.zenvino.race

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun appStartsAndServesStatus() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val reply = http("GET", "/api/status")
        assertEquals(200, reply.code)
    }
}
