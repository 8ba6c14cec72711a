package com.belvetec.ang

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.lifecycleScope
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.belvetec.ang.handler.V2RayServiceManager
import com.belvetec.ang.ui.consumer.ConsumerMainActivity
import com.belvetec.ang.ui.consumer.KonorApiClient
import konor.stub.StubBackend
import kotlinx.coroutines.cancel
import kotlinx.coroutines.sync.Mutex
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Shadows.shadowOf

/**
 * Base of the Robolectric tests: the backend stand-in up and clean, the app's cached singletons
 * dropped (Robolectric gives each test a fresh Application) and the process-wide night mode reset, the core stopped and the screens'
 * coroutines cancelled after each test (both outlive it), and a wait that runs the main looper.
 */
abstract class KonorTest {
    lateinit var stub: StubBackend

    @Before
    fun startStub() {
        stub = StubBackend.start()
        stub.reset()
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        KonorApiClient::class.java.getDeclaredField("encryptedPrefsRef").apply { isAccessible = true }.set(KonorApiClient, null)
    }

    @After
    fun stopCore() = V2RayServiceManager.stopCore()

    /**
     * The test's screens are never destroyed: their coroutines (the update check after its 3 s
     * delay, a sync) would finish in the next test, against its stub, with dialogs and toasts there.
     * A sync that is already writing the servers does not stop when cancelled, so it is awaited:
     * otherwise it writes the rest into the next test's storage.
     */
    @After
    fun cancelScreenCoroutines() {
        Stage.values().filter { it != Stage.DESTROYED }
            .flatMap { ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(it) }
            .forEach { (it as? ComponentActivity)?.lifecycleScope?.cancel() }
        val sync = ConsumerMainActivity::class.java.getDeclaredField("syncMutex").apply { isAccessible = true }.get(null) as Mutex
        waitUntil(what = "sync done") { !sync.isLocked }
    }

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

    /** The first start also refreshes in the background after its token check: waits for that too. */
    fun waitForFirstRefresh(main: ConsumerMainActivity) {
        waitUntil(what = "token check") { KonorApiClient.prefs(main).getLong("token_checked_at", 0L) > 0 }
        UiSteps.settle(200)
        waitUntil(what = "background refresh") { main.binding.btnRefreshSub.isEnabled }
    }
}
