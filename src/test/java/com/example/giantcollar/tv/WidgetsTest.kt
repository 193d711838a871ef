/*
 * Robolectric tests, run on a landscape TV mdpi configuration with native graphics, check three
 * widgets: a card that reacts to focus, the network screen's numeric fields, and the backdrop
 * view's grid. The card test lets the main looper run before reading animated scale. The field
 * test types through a helper and then checks where focus went. The default uncaught exception
 * handler is read when the test instance is created and is restored after every test.
 */
package com.example.giantcollar.tv

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.example.giantcollar.tv.widget.TechBgView
import com.example.giantcollar.tv.widget.TvCardView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Job 13: the card, the LAN fields' edit text without IME and the screens' backdrop. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class WidgetsTest {
    /**
     * Captured at construction so that a handler set during a test does not carry over into later
     * tests.
     */
    private val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun restoreHandler() = Thread.setDefaultUncaughtExceptionHandler(previousHandler)

    @Test
    fun cardShowsItsXmlTitleAndValueAndGrowsOnFocus() {
        val attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.cardTitle, "今日产量").addAttribute(R.attr.cardValue, "1,280").build()
        val card = TvCardView(app, attrs)
        val other = TvCardView(app)
        // Both cards are given one parent so that the second card can take focus away from the
        // first.
        android.widget.LinearLayout(app).apply { addView(card); addView(other) }
        assertEquals("今日产量", card.getTitle().toString())
        assertEquals("1,280", card.getValue().toString())
        assertTrue(card.requestFocus())
        // With a condition that is never true the wait cannot end early, which gives the focus
        // animation its full 500 ms to settle.
        TestScreens.idleUntil(500) { false }
        // A focused card is scaled to 1.06 and marked selected.
        assertEquals(1.06f, card.scaleX, 0.001f)
        assertTrue(card.isSelected)
        other.requestFocus()
        TestScreens.idleUntil(500) { false }
        // Once focus moves to the other card, this card shrinks back to scale 1.
        assertEquals(1f, card.scaleY, 0.001f)
    }

    @Test
    fun lanFieldsGiveTheImeNoConnectionAndTakeTheRemotesDigits() {
        val act = Robolectric.buildActivity(NetworkConfigActivity::class.java).setup().get()
        val lan = listOf(R.id.etIp1, R.id.etIp2, R.id.etIp3, R.id.etIp4, R.id.etPort).map { act.findViewById<EditText>(it) }
        // A null input connection gives the IME nothing to edit in the four address octets or the
        // port, while the host field keeps a normal connection.
        lan.forEach { assertNull(it.onCreateInputConnection(EditorInfo())) }
        assertNotNull(act.findViewById<EditText>(R.id.etHost).onCreateInputConnection(EditorInfo()))
        lan[0].requestFocus()
        TvHost.type(act, "192")
        assertEquals("192", lan[0].text.toString())
        // Three digits fill the first octet, and focus then moves on to the second octet.
        assertTrue(lan[1].hasFocus())
    }

    @Test
    fun backdropDrawsTheGridWhenAskedInItsAccent() {
        // Each call lays out a fresh 400x200 view over the whole bitmap, applies the setup block,
        // and renders into a new ARGB bitmap.
        fun draw(setup: TechBgView.() -> Unit) = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).also {
            TechBgView(app).apply { layout(0, 0, 400, 200); setup() }.draw(Canvas(it))
        }
        val plain = draw { setGridEnabled(false) }
        val grid = draw { setGridEnabled(true) }
        val gridStyle = draw { setGridEnabled(false); setStyle(TechBgView.Style.GRID) }
        val blueGrid = draw { setGridEnabled(false); setStyle(TechBgView.Style.GRID); setAccent(0xFF2E9DFF.toInt()) }
        // grid lines every 40 px (mdpi)
        assertNotEquals(plain.getPixel(40, 150), grid.getPixel(40, 150))
        // Column 60 lies between the grid lines at 40 and 80, so there the plain and gridded
        // bitmaps match.
        assertEquals(plain.getPixel(60, 150), grid.getPixel(60, 150))
        // The GRID style alone draws the same line as enabling the grid.
        assertEquals(grid.getPixel(40, 150), gridStyle.getPixel(40, 150))
        // Changing the accent changes the colour of the grid line.
        assertNotEquals(gridStyle.getPixel(40, 150), blueGrid.getPixel(40, 150))
    }
}
