package konor.stub

import java.time.Duration
import java.time.Instant

/** Test code alone makes an account paid: its subscription runs until [until] (a past moment: ended). */
fun User.subscribeUntil(until: Instant?): User = apply { synchronized(StubBackend.LOCK) { expiresAt = until } }

/** Subscription that ended a day ago. */
fun User.endSubscription(): User = subscribeUntil(Instant.now().minus(Duration.ofDays(1)))
