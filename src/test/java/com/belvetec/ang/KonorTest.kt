package com.belvetec.ang

import android.os.Looper
import com.belvetec.ang.handler.V2RayServiceManager
import com.belvetec.ang.ui.consumer.KonorApiClient
import konor.stub.StubBackend
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Shadows.shadowOf

/**
 * Base of the Robolectric tests: the backend stand-in up and clean, the app's cached singletons
 * dropped (Robolectric gives each test a fresh Application), the core stopped after each test (it
 * is one per JVM and holds its local ports), and a wait that runs the main looper.
 */
abstract class KonorTest {
    lateinit var stub: StubBackend

    @Before
    fun startStub() {
        stub = StubBackend.start()
        stub.reset()
        KonorApiClient::class.java.getDeclaredField("encryptedPrefsRef").apply { isAccessible = true }.set(KonorApiClient, null)
    }

    @After
    fun stopCore() = V2RayServiceManager.stopCore()

    /** Runs the main looper until [done] holds, for up to [seconds]. */
    fun waitUntil(seconds: Int = 15, what: String = "condition", done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }
}
