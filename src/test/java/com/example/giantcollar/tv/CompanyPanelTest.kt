/*
 * Checks the company panel's grid cells, its last-board and custom buttons, the dashed overlay
 * drawn over the grid, and CompanyConfigActivity's preselection, saving and per-group limits.
 * deptPanel opens the panel as the department panel with preset department 3. assertBoard expects
 * each board intent to carry that type, the 部门看板 title and the preset department, with the same
 * array for charts and head. The tests run on a 960x540 dp mdpi television configuration, where
 * one dp is one px, so the overlay checks can use layout sizes as pixel offsets.
 */
package com.example.giantcollar.tv

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import com.example.giantcollar.tv.widget.DashedGridOverlay
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** Jobs 7 and 8: the company panel's grid, last board and custom board; the board config and its limits. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class CompanyPanelTest {
    private val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The 3L literal makes this a Long extra, the type assertBoard reads back with getLongExtra.
     * An Int extra would read as the default -1.
     */
    private val deptPanel = Intent(app, CompanyPanelActivity::class.java).putExtra("extra_panel_type", "dept")
        .putExtra(CompanyPanelActivity.EXTRA_FROM_TITLE, "部门看板").putExtra("extra_preset_dept", 3L)

    @After
    fun restoreHandler() = Thread.setDefaultUncaughtExceptionHandler(previousHandler)

    /**
     * Each grid row is a LinearLayout whose child 0 is the label, so task column col is child col
     * + 1.
     */
    private fun cell(panel: CompanyPanelActivity, row: Int, col: Int) =
        (panel.findViewById<LinearLayout>(R.id.llGrid).getChildAt(row) as LinearLayout).getChildAt(col + 1) as Button

    private fun assertBoard(board: Intent, charts: IntArray) {
        assertEquals(CompanyBoardActivity::class.java.name, board.component?.className)
        assertArrayEquals(charts, board.getIntArrayExtra("extra_charts"))
        assertArrayEquals(charts, board.getIntArrayExtra("extra_head"))
        assertEquals("部门看板", board.getStringExtra("extra_from_panel"))
        assertEquals("dept", board.getStringExtra("extra_panel_type"))
        assertEquals(3L, board.getLongExtra("extra_preset_dept", -1))
    }

    @Test
    fun gridCellOpensItsBoardWhichTheLastBoardButtonReopens() {
        // The controller is kept so the test can pause and resume the panel. The last-board button
        // only shows after that, once a board has been opened from a cell.
        val controller = Robolectric.buildActivity(CompanyPanelActivity::class.java, deptPanel).setup()
        val panel = controller.get()
        val last = panel.findViewById<Button>(R.id.btnLastBoard)
        assertEquals(View.GONE, last.visibility)
        // Row 0, task column 2 is the cell that combines statuses 1 and 3. The board it opens
        // carries [1, 3] as both its chart array and its head array.
        assertEquals("待生产+已完成", cell(panel, 0, 2).text.toString())
        cell(panel, 0, 2).performClick()
        assertBoard(TestScreens.awaitNextActivity(panel), intArrayOf(1, 3))
        controller.pause().resume()
        assertEquals(View.VISIBLE, last.visibility)
        last.performClick()
        assertBoard(TestScreens.awaitNextActivity(panel), intArrayOf(1, 3))
        panel.findViewById<View>(R.id.btnTypeCustom).performClick()
        val config = TestScreens.awaitNextActivity(panel)
        assertEquals(CompanyConfigActivity::class.java.name, config.component?.className)
        assertEquals("部门看板", config.getStringExtra(CompanyPanelActivity.EXTRA_FROM_TITLE))
    }

    @Test
    fun dashedLinesLieBetweenTheCells() {
        val panel = Robolectric.buildActivity(CompanyPanelActivity::class.java).setup().get()
        // Idles for 300 ms on a condition that never holds, so layout finishes and the overlay has
        // a size and the cells have positions.
        TestScreens.idleUntil(300) { false }
        val overlay = panel.findViewById<DashedGridOverlay>(R.id.dashedGridOverlay)
        // Only the overlay is drawn into this bitmap, so every non-transparent pixel comes from
        // its lines.
        val bmp = Bitmap.createBitmap(overlay.width, overlay.height, Bitmap.Config.ARGB_8888)
        overlay.draw(Canvas(bmp))
        // a 1 px line on a pixel border inks the pixels on both sides
        fun inked(x: Int, y: Int) = listOf(x - 1, x).any { px -> listOf(y - 1, y).any { py ->
            px < bmp.width && py < bmp.height && Color.alpha(bmp.getPixel(px, py)) > 0 } }
        // mdpi: the label column and each task column are 110 px wide, the header and each row 44 px high
        val cellOrigin = cell(panel, 0, 0).let { IntArray(2).also(it::getLocationInWindow) }
        val overlayOrigin = IntArray(2).also(overlay::getLocationInWindow)
        // The first cell starts 115 px right of and 49 px below the overlay's origin, which is 5
        // px past the 110 px label column and the 44 px header. The probes below use the overlay's
        // own coordinates.
        assertEquals(115, cellOrigin[0] - overlayOrigin[0])
        assertEquals(49, cellOrigin[1] - overlayOrigin[1])
        // Vertical lines at x = 110, 220, … 770 are probed at y = 1, near the top. Horizontal
        // lines at y = 44, 88, … 308 are probed at x = 111, just right of the first vertical line.
        for (c in 0..6) assertTrue("column line $c", inked(110 + 110 * c, 1))
        for (r in 0..6) assertTrue("row line $r", inked(111, 44 + 44 * r))
        // (165, 66) is the middle of the first task cell (110 + 55, 44 + 22), and (50, 66) lies
        // inside the label column. Neither point may be inked, so the lines stay off the cell
        // interiors.
        assertFalse(inked(165, 66))
        assertFalse(inked(50, 66))
    }

    /**
     * The clicks run in the order given, so the limit test meets each pick one after the other.
     */
    private fun CompanyConfigActivity.click(vararg ids: Int) = ids.forEach { findViewById<View>(it).performClick() }
    private fun CompanyConfigActivity.selected(vararg ids: Int) = ids.map { findViewById<View>(it).isSelected }

    @Test
    fun configStartsFromTheLastBoardAndSavesTheNewPicks() {
        // The saved dept board has charts [1], head [2, 3] and tables [4]. The config screen must
        // show these selected before any click.
        LastBoardStore.save(app, "dept", LastBoardStore.LastBoard("部门看板", "custom", intArrayOf(1), intArrayOf(2, 3), intArrayOf(4)))
        val config = Robolectric.buildActivity(CompanyConfigActivity::class.java, Intent(app, CompanyConfigActivity::class.java)
            .putExtra("extra_panel_type", "dept").putExtra(CompanyPanelActivity.EXTRA_FROM_TITLE, "部门看板")
            .putExtra("extra_preset_dept", 3L)).setup().get()
        assertEquals(listOf(true, false, false, true, true, false, false, false, true), config.selected(
            R.id.chart1, R.id.chart2, R.id.head1, R.id.head2, R.id.head3, R.id.head4, R.id.table1, R.id.table3, R.id.table4))
        // chart1 is turned off, and chart6 and head4 are turned on, so OK sends charts [6] and
        // head [2, 3, 4].
        config.click(R.id.chart1, R.id.chart6, R.id.head4, R.id.btnOk)
        val board = TestScreens.awaitNextActivity(config)
        assertArrayEquals(intArrayOf(6), board.getIntArrayExtra("extra_charts"))
        // Sorted before comparing, since only the set of head picks is checked, not their order.
        assertArrayEquals(intArrayOf(2, 3, 4), board.getIntArrayExtra("extra_head")!!.sortedArray())
        assertEquals(3L, board.getLongExtra("extra_preset_dept", -1))
        // OK also finishes the config screen and saves the new head picks as dept's last board.
        assertTrue(config.isFinishing)
        assertArrayEquals(intArrayOf(2, 3, 4), LastBoardStore.load(app, "dept")!!.head.sortedArray())
    }

    @Test
    fun configLimitsChartsToTwoHeadToFourTablesToTwo() {
        val config = Robolectric.buildActivity(CompanyConfigActivity::class.java).setup().get()
        // OK before any pick is refused with a toast, and no activity starts.
        config.click(R.id.btnOk)
        assertEquals("头部统计与列表至少各选择 1 个", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(config).nextStartedActivity)
        config.click(R.id.chart1, R.id.chart2, R.id.chart3)
        assertEquals("折线图最多选择 2 个", ShadowToast.getTextOfLatestToast())
        // Clicking chart1 turns it off and frees a slot, so chart3, refused just before, is now
        // accepted and charts 2 and 3 stay selected.
        config.click(R.id.chart1, R.id.chart3)
        assertEquals(listOf(false, true, true), config.selected(R.id.chart1, R.id.chart2, R.id.chart3))
        // head5 is the fifth pick and is refused, leaving head1 to head4 selected.
        config.click(R.id.head1, R.id.head2, R.id.head3, R.id.head4, R.id.head5)
        assertEquals("头部统计最多选择 4 个", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(true, true, true, true, false), config.selected(R.id.head1, R.id.head2, R.id.head3, R.id.head4, R.id.head5))
        // Clicked in reverse order, table4 is the third pick and is refused, so 5 and 6 stay
        // selected. The pick refused is the last one clicked, not the highest numbered.
        config.click(R.id.table6, R.id.table5, R.id.table4)
        assertEquals("列表最多选择 2 个", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(false, true, true), config.selected(R.id.table4, R.id.table5, R.id.table6))
    }
}
