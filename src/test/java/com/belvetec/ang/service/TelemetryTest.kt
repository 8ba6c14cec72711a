/*
 * Tests telemetry at three levels: TelemetryPump on its own, TelemetryClient posting to the stub
 * server, and TelemetryIdentityProvider reading the signed-in account. The pump receives its
 * session, sender and clock as lambdas. The test changes `session`, `reply` and `now` between
 * calls, so each record or flush sees whatever was set just before it. The client test switches
 * post failures on and off through `stub.failTelemetry` and counts the events the stub has
 * received.
 */
package com.belvetec.ang.service

import com.belvetec.ang.BuildConfig
import com.belvetec.ang.KonorTest
import com.belvetec.ang.UiSteps
import com.belvetec.ang.ui.consumer.KonorApiClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TelemetryTest : KonorTest() {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun pumpSendsOnlyTheCachedSessionsEventsDropsThemOnANewGenerationAndWaitsOnRetry() {
        var session = TelemetrySession("email:a@example.com", "token-a", "gen-1")
        val sent = mutableListOf<List<String>>()
        var reply = TelemetryPostResult(TelemetryResponse.ACCEPTED)
        var now = 1_000_000L
        // The pump reads the session, the reply and the clock through these lambdas on every call,
        // so reassigning the captured vars changes what the next call sees without building a new
        // pump.
        val pump = TelemetryPump<String>({ session }, { _, events -> sent += events; reply }, { now })

        // Before any flush, record returns false. The flush in between is what makes the later
        // records return true.
        assertFalse(pump.record { "before any flush" })
        pump.flush()
        assertTrue(pump.record { "a1" } && pump.record { "a2" })
        pump.flush()
        assertEquals(listOf(listOf("a1", "a2")), sent)

        reply = TelemetryPostResult(TelemetryResponse.RETRY, retryAfterSeconds = 5)
        pump.record { "a3" }
        pump.flush()
        // 29 000 ms after the RETRY reply that named 5 seconds, the pump still posts nothing.
        // After 2 000 ms more, the ACCEPTED flush sends the kept a3 on its own.
        now += 29_000
        pump.flush()
        assertEquals(2, sent.size)
        now += 2_000
        reply = TelemetryPostResult(TelemetryResponse.ACCEPTED)
        pump.flush()
        assertEquals(listOf("a3"), sent.last())

        pump.record { "a4" }
        // Only the generation changes, so the next flush drops a4, which was recorded under gen-1,
        // without posting it. b1 then goes out alone.
        session = session.copy(generation = "gen-2")
        pump.flush()
        pump.record { "b1" }
        pump.flush()
        // drop(2) skips the first two batches, so the check covers only the a3 batch and the b1
        // batch.
        assertEquals(listOf(listOf("a3"), listOf("b1")), sent.drop(2))
    }

    @Test
    fun clientPostsTheBatchToTheEventsEndpointAndKeepsItWhenThePostFails() {
        // Points the client at the build's API base URL, where the stub answers the events
        // endpoint.
        TelemetryClient.init(BuildConfig.API_BASE_URL)
        stub.failTelemetry(true)
        TelemetryClient.track("vpn_connect", props = mapOf("server" to "nl1"))
        TelemetryClient.track("vpn_disconnect")
        // The post fails, so both tracked events stay queued and the stub counts none until the
        // next successful flush delivers them.
        runBlocking { TelemetryClient.flush() }
        assertEquals(0, stub.telemetryEventCount())
        stub.failTelemetry(false)
        runBlocking { TelemetryClient.flush() }
        assertEquals(2, stub.telemetryEventCount())

        // A long outage with a few events between failed flushes keeps at most 119 (99 + 20).
        stub.failTelemetry(true)
        // 100 rounds of three events against failing posts: 300 events are tracked, but only a
        // bounded number survive.
        repeat(100) {
            repeat(3) { TelemetryClient.track("speed_sample") }
            runBlocking { TelemetryClient.flush() }
        }
        Thread.sleep(500) // the flushes that track launched end too
        stub.failTelemetry(false)
        // Several flushes after recovery give any still-queued events the chance to be posted.
        repeat(10) { runBlocking { TelemetryClient.flush() } }
        // Subtracting 2 removes the two vpn events that were delivered earlier.
        assertTrue(stub.telemetryEventCount() - 2 in 100..119)
    }

    @Test
    fun identityProviderGivesTheSignedInAccountWithAGenerationThatFollowsTheToken() {
        // Nobody is signed in yet, so read returns null.
        assertNull(TelemetryIdentityProvider.read(app))
        UiSteps.signIn(stub, "ann@example.com")
        val first = TelemetryIdentityProvider.read(app)!!
        assertEquals("email:ann@example.com", first.account)
        assertEquals(KonorApiClient.getJwt(app), first.token)
        // A second read under the same sign-in returns an equal session, so the generation stays
        // stable while the token is unchanged.
        assertEquals(first, TelemetryIdentityProvider.read(app))

        UiSteps.signIn(stub, "ben@example.com")
        val second = TelemetryIdentityProvider.read(app)!!
        assertEquals("email:ben@example.com", second.account)
        // A new sign-in brings a new token and, with it, a different generation.
        assertNotEquals(first.generation, second.generation)

        KonorApiClient.logout(app)
        assertNull(TelemetryIdentityProvider.read(app))
    }
}
