/*
 * Tests TechPanelActivity against a stub. Figures are fetched straight through TvLookApi and
 * searched for as text on screen. The query popup is closed with Back, then used to pick the
 * customer time type, and the screen reloads to that figure. ringProgress is checked to turn a
 * percentage into a fraction of the ring.
 */
package com.example.giantcollar.tv

import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class TechPanelActivityTest {
    private val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
    private val ctx = RuntimeEnvironment.getApplication()
    private val stub = StubServer()

    @Before
    fun login() {
        stub.use(ctx)
        stub.login(ctx)
    }

    @After
    fun stop() {
        stub.close()
        Thread.setDefaultUncaughtExceptionHandler(previousHandler)
    }

    private fun shows(root: View, text: String) =
        ArrayList<View>().also { root.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.isNotEmpty()

    /**
     * Formats with Locale.US to one decimal and a percent sign, the text the screen is expected to
     * show.
     */
    private fun deliverRate(timeType: Int) = runBlocking {
        String.format(Locale.US, "%.1f%%", TvLookApi.fetchDashboardStatistics(ctx, null, null, timeType)!!.deliverPercentage)
    }

    @Test
    fun dashboardShowsFiguresAndReloadsWithChosenTimeType() {
        TvHost.noTouchMode()   // a TV remote, not a touch screen
        val activity = Robolectric.buildActivity(TechPanelActivity::class.java).setup().get()
        val root = activity.findViewById<View>(R.id.rootTech)
        val total = runBlocking { TvLookApi.fetchPanelStatistics(ctx)!!.total }.toString()
        val workshop = deliverRate(0)
        val customer = deliverRate(1)
        // The two rates must differ, or the check after the reload could not tell that it
        // happened.
        assertNotEquals(workshop, customer)
        assertTrue(TestScreens.idleUntil { shows(root, workshop) && shows(root, total) })

        // Back closes the popup with nothing changed.
        activity.findViewById<View>(R.id.btnQuery).performClick()
        assertTrue(shows(root, "客户交货时间"))
        // Waits until the focused view has a size, so the Back key reaches a laid-out focus.
        TestScreens.idleUntil { root.findFocus().width > 0 }   // keys go to a laid-out focus
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        // Back closes only the popup and does not finish the activity.
        assertTrue(!shows(root, "客户交货时间") && !activity.isFinishing)

        activity.findViewById<View>(R.id.btnQuery).performClick()
        // Picks the option, then confirms. single() fails unless each text matches exactly one
        // view.
        listOf("客户交货时间", "确定").forEach { text ->
            ArrayList<View>().also { root.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.single().performClick()
        }
        assertEquals("客户交货时间", activity.findViewById<TextView>(R.id.tvSubTitle).text)
        assertTrue(TestScreens.idleUntil { shows(root, customer) })
    }

    @Test
    fun ratesArePercentagesOfTheRing() {
        // 87.5 percent gives 0.875 of the ring; 100 and 0 give the ends.
        assertEquals(0.875f, TechPanelActivity.ringProgress(87.5), 1e-6f)
        assertEquals(1f, TechPanelActivity.ringProgress(100.0), 1e-6f)
        assertEquals(0f, TechPanelActivity.ringProgress(0.0), 1e-6f)
    }
}
