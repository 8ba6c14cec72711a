/*
 * Tests KonorWidgetState's pure rules with no Android runtime. mode picks one WidgetMode from
 * WidgetFacts and a fixed day. isPast compares an expiry string with that day. layoutFor maps a
 * widget's width and height to a WidgetLayout.
 */
package com.belvetec.ang.ui.consumer

import com.belvetec.ang.ui.consumer.KonorWidgetState.isPast
import com.belvetec.ang.ui.consumer.KonorWidgetState.layoutFor
import com.belvetec.ang.ui.consumer.WidgetLayout.ROW
import com.belvetec.ang.ui.consumer.WidgetLayout.ROW_NARROW
import com.belvetec.ang.ui.consumer.WidgetLayout.SQUARE
import com.belvetec.ang.ui.consumer.WidgetLayout.WIDE
import com.belvetec.ang.ui.consumer.WidgetMode.CONNECTING
import com.belvetec.ang.ui.consumer.WidgetMode.NEED_LOGIN
import com.belvetec.ang.ui.consumer.WidgetMode.NO_SUB
import com.belvetec.ang.ui.consumer.WidgetMode.OFF
import com.belvetec.ang.ui.consumer.WidgetMode.ON
import com.belvetec.ang.ui.consumer.WidgetSubscription.ACTIVE
import com.belvetec.ang.ui.consumer.WidgetSubscription.ENDED
import com.belvetec.ang.ui.consumer.WidgetSubscription.NEVER
import com.belvetec.ang.ui.consumer.WidgetSubscription.UNKNOWN
import org.junit.Assert.assertEquals
import org.junit.Test

class KonorWidgetStateTest {
    private val today = "2024-03-10"
    /**
     * Fixes today so no result depends on the clock. The arguments follow WidgetFacts' order:
     * running, connecting, loggedIn, sub, exp.
     */
    private fun mode(running: Boolean, connecting: Boolean, loggedIn: Boolean, sub: WidgetSubscription, exp: String?) =
        KonorWidgetState.mode(WidgetFacts(running, connecting, loggedIn, sub, exp), today)

    @Test
    fun modesWinInOrderAndDatesAndSizesPickTheRightView() {
        // A live tunnel wins over a lapsed login or subscription; login over subscription.
        assertEquals(ON, mode(true, true, false, ENDED, "2020-01-01"))
        assertEquals(CONNECTING, mode(false, true, false, NEVER, null))
        assertEquals(NEED_LOGIN, mode(false, false, false, ENDED, null))
        // Server status wins over a future date; for ACTIVE/UNKNOWN the date decides.
        assertEquals(NO_SUB, mode(false, false, true, ENDED, "2030-01-01"))
        // The expiry is one second before today begins, so even an ACTIVE status gives NO_SUB.
        assertEquals(NO_SUB, mode(false, false, true, ACTIVE, "2024-03-09T23:59:59Z"))
        // An expiry on today itself is not past, so the widget is OFF rather than NO_SUB.
        assertEquals(OFF, mode(false, false, true, UNKNOWN, "2024-03-10"))
        assertEquals(OFF, mode(false, false, true, UNKNOWN, null))
        // The status line for NO_SUB when the account never had a subscription.
        assertEquals("Нет подписки", KonorWidgetState.status(NO_SUB, neverSubscribed = true))

        // Surrounding spaces do not matter (" 2024-03-09 " is past), and the same day is not past.
        // A day.month.year string never counts as past, and a timestamp is judged by its date.
        assertEquals(listOf(true, false, false, false, true),
            listOf(" 2024-03-09 ", "2024-03-10", "2024-03-11", "09.03.2024", "2023-12-31T00:00:00Z").map { isPast(it, today) })

        // By these pairs, 0×0 falls back to WIDE. At height below 100, width under 200 gives
        // ROW_NARROW and 200 or more gives ROW. At height 100, width 249 gives SQUARE and 250
        // gives WIDE.
        assertEquals(listOf(WIDE, ROW, ROW_NARROW, ROW_NARROW, ROW, SQUARE, WIDE),
            listOf(0 to 0, 300 to 80, 150 to 60, 199 to 99, 200 to 99, 249 to 100, 250 to 100).map { layoutFor(it.first, it.second) })
    }
}
