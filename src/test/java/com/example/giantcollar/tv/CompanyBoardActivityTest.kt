/*
 * Runs CompanyBoardActivity against the stub server after logging in, and checks the customer
 * preset, the query popup, how a stale load is dropped, numeric sorting and hiding columns per
 * status. board() builds the intent with one array for charts, head and tables, adds any preset
 * extras and waits until no table title ends in （0）. The kids, headers and cell helpers walk each
 * table by child position: child 1 holds the header TextViews, and child 2 is a ScrollView whose
 * only child holds one LinearLayout per row. @Before points the app at the stub and logs in for
 * every test; @After closes the stub and restores the uncaught exception handler.
 */
package com.example.giantcollar.tv

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CompanyBoardActivityTest {
    private val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
    /**
     * A getter, so each use reads the current test's Application and not one captured when the
     * class was built.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val stub = StubServer()

    @Before
    fun logIn() {
        stub.use(app)
        stub.login(app)
    }

    @After
    fun stop() {
        stub.close()
        Thread.setDefaultUncaughtExceptionHandler(previousHandler)
    }

    /** Opens the board with the extras CompanyPanelActivity.openBoard sends, and waits for its tables. */
    private fun board(table: IntArray, vararg presets: Pair<String, String>): CompanyBoardActivity {
        val intent = Intent(app, CompanyBoardActivity::class.java)
            .putExtra("extra_type", "custom").putExtra("extra_charts", table).putExtra("extra_head", table)
            .putExtra("extra_table", table).putExtra("extra_from_panel", "公司看板").putExtra("extra_panel_type", "company")
        presets.forEach { (k, v) -> intent.putExtra(k, v) }
        val a = Robolectric.buildActivity(CompanyBoardActivity::class.java, intent).setup().get()
        // A title still ending in （0） means its table is not filled yet. The result of idleUntil
        // is asserted, so a timeout fails here and not in a later check.
        assertTrue(TestScreens.idleUntil { a.boardTitleViews.none { it.text.endsWith("（0）") } })
        return a
    }

    private fun kids(v: View) = (0 until (v as LinearLayout).childCount).map { v.getChildAt(it) }
    private fun headers(a: CompanyBoardActivity, id: Int) = kids(kids(a.findViewById(id))[1]).map { it as TextView }
    private fun cell(a: CompanyBoardActivity, id: Int, title: String): List<String> {
        // The index counts visible headers only. That matches the rows, because rows keep cells
        // only for visible columns, as the 4-cell check after two columns are hidden shows.
        val col = headers(a, id).filter { it.visibility == View.VISIBLE }.indexOfFirst { it.text == title }
        return kids((kids(a.findViewById(id))[2] as ScrollView).getChildAt(0)).map { (kids(it)[col] as TextView).text.toString() }
    }
    /**
     * Reads the value of the first head card by position: child 0 of llHeadCards, then child 1,
     * then child 1.
     */
    private fun headTotal(a: CompanyBoardActivity) = (kids(kids(kids(a.findViewById(R.id.llHeadCards))[0])[1])[1] as TextView).text
    private fun clickInPopup(text: String) {
        val found = ArrayList<View>()
        // Searches only the latest popup, so each text clicked must be in the popup opened last.
        // first() fails when no view has that text.
        shadowOf(app).latestPopupWindow.contentView.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
        found.first().performClick()
    }

    @Test
    fun customerPresetSetsFirstQueryAndQueryPopupStartsANewLoad() {
        val a = board(intArrayOf(1, 2), "extra_preset_customer_id" to "1", "extra_preset_customer" to "华东重工",
            "extra_customer_name_field" to "referred")
        // With the preset customer, the first load counts 3 rows in 待生产 and 2 in 生产中, and the head
        // card shows the same 3.
        assertEquals(listOf("待生产（3）", "生产中（2）"), a.boardTitleViews.map { it.text.toString() })
        assertEquals("3", headTotal(a))
        assertTrue(a.findViewById<TextView>(R.id.tvSubTitle).text.startsWith("客户：华东重工"))

        a.findViewById<Button>(R.id.btnQuery).performClick()
        clickInPopup("全部")
        clickInPopup("确定")
        // The tables are redrawn once the last block is stored.
        assertTrue(TestScreens.idleUntil { a.boardTitleViews[1].text == "生产中（13）" })
        assertEquals("15", headTotal(a))
        // The 数量 column has 15 data rows, the same as the head total.
        assertEquals(15, cell(a, R.id.llTable1, "数量").size)
    }

    @Test
    fun staleLoadDroppedCancelKeepsQuerySortAndColumnsKeptPerStatus() {
        val a = board(intArrayOf(1, 2))
        // A load superseded by a newer one writes nothing.
        runBlocking { a.loadRemoteData(intArrayOf(1), a.boardLoadSeq - 1, intArrayOf(), intArrayOf(1), 1L, null, null, null) }
        assertEquals("待生产（15）", a.boardTitleViews[0].text.toString())
        assertEquals("15", headTotal(a))
        // Cancelling the query popup changes nothing and starts no load.
        val seq = a.boardLoadSeq
        a.findViewById<Button>(R.id.btnQuery).performClick()
        clickInPopup("7天内")
        clickInPopup("取消")
        assertFalse(shadowOf(app).latestPopupWindow.isShowing)
        assertEquals(seq, a.boardLoadSeq)

        // Sorting is by number, not text; a second click reverses it.
        val num = headers(a, R.id.llTable1).first { it.text == "数量" }
        num.performClick()
        val asc = cell(a, R.id.llTable1, "数量").map { it.toInt() }
        assertEquals(asc.sorted(), asc)
        // Index 2 of compoundDrawablesRelative is the end drawable. The sorted column shows one
        // there, and the other headers show none.
        assertNotNull(num.compoundDrawablesRelative[2])
        assertNull(headers(a, R.id.llTable1).first { it.text == "客户" }.compoundDrawablesRelative[2])
        num.performClick()
        assertEquals(asc.sortedDescending(), cell(a, R.id.llTable1, "数量").map { it.toInt() })

        // Two columns of the 待生产 table hidden in one opening both stay hidden; the 生产中 table stays
        // as it was, also after a restart.
        a.findViewById<Button>(R.id.btnCols).performClick()
        clickInPopup("客户")
        clickInPopup("数量")
        // The header captured before the click is the one checked, so the header views must stay
        // in place while columns are hidden.
        assertEquals(View.GONE, num.visibility)
        assertEquals(View.GONE, headers(a, R.id.llTable1).first { it.text == "客户" }.visibility)
        // Row 0 of table 1 keeps 4 cells once two columns are hidden, so a hidden column is
        // removed from the rows as well as from the header.
        assertEquals(4, kids(kids((kids(a.findViewById(R.id.llTable1))[2] as ScrollView).getChildAt(0))[0]).size)
        // This board swaps the order: status 2 now fills llTable1 with every column shown, and
        // status 1 fills llTable2 with its two hidden columns. Hiding is therefore stored per
        // status, not per table slot, and it lasts into a new activity.
        val b = board(intArrayOf(2, 1))
        assertEquals(View.VISIBLE, headers(b, R.id.llTable1).first { it.text == "数量" }.visibility)
        assertEquals(listOf(View.GONE, View.GONE),
            headers(b, R.id.llTable2).filter { it.text == "数量" || it.text == "客户" }.map { it.visibility })
    }
}
