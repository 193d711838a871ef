/*
 * Checks EmployeeProductActivity for employee 3 against the stub server: the title, the three day
 * counts, paging, the blueprint viewer and filtering by count. @Before logs in, opens the activity
 * and waits until the page info reads page 1 of 3 and the third count button has its text, so
 * every test starts from a loaded first page. The helpers find views by id in that activity, and
 * count(i) is the i-th Button in llKpis.
 */
package com.example.giantcollar.tv

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Employee 3 (张伟) of the stub data: 23 open products (today 1, before 7, future 15); product 109 has a blueprint. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class EmployeeProductActivityTest {
    private val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
    private val stub = StubServer()
    private lateinit var activity: EmployeeProductActivity

    @Before
    fun open() {
        val app = RuntimeEnvironment.getApplication()
        stub.use(app)
        stub.login(app)
        val intent = Intent(app, EmployeeProductActivity::class.java).putExtra("extra_user_id", 3L)
        activity = Robolectric.buildActivity(EmployeeProductActivity::class.java, intent).setup().get()
        // Both conditions are needed before the tests read the list and the counts: the page info
        // comes from the list, the 项 text from the count buttons.
        assertTrue(TestScreens.idleUntil { pageInfo().startsWith("第 1 / 3 页") && count(2).text.contains("项") })
    }

    @After
    fun close() {
        stub.close()
        Thread.setDefaultUncaughtExceptionHandler(previousHandler)
    }

    private fun <T : View> view(id: Int): T = activity.findViewById(id)
    private fun pageInfo() = view<TextView>(R.id.tvPageInfo).text.toString()
    private fun count(i: Int) = view<LinearLayout>(R.id.llKpis).getChildAt(i) as Button
    private fun rows() = view<LinearLayout>(R.id.llProductList).let { l -> (0 until l.childCount).map { l.getChildAt(it) } }
    private fun placeholder() = view<TextView>(R.id.tvBluePlaceholder)

    @Test
    fun employeeProductsCraftRouteAndBlueprint() {
        assertEquals("张伟 的产品", view<TextView>(R.id.tvTitle).text.toString())
        // Each count's text is cut at " /" and only the part before it is compared. 1 + 7 + 15
        // gives the 23 products that the page info reports.
        assertEquals(listOf("今日  1 项", "逾期  7 项", "未来  15 项"), (0..2).map { count(it).text.split(" /")[0] })
        assertEquals(10, rows().size)

        // The GC-1009 row is the one expected to show a blueprint. Any other row, clicked below,
        // shows the placeholder text.
        rows().first { (it as Button).text.startsWith("GC-1009") }.performClick()
        assertTrue(TestScreens.idleUntil { view<ImageView>(R.id.imgBlueprint).visibility == View.VISIBLE })
        assertEquals(View.GONE, placeholder().visibility)
        assertEquals(4, view<LinearLayout>(R.id.llCraft).childCount)
        view<Button>(R.id.btnZoomIn).performClick()
        view<Button>(R.id.btnRotRight).performClick()
        // From a starting scale of 1 and rotation of 0, one zoom-in gives 1.25 and one right turn
        // gives 90 degrees.
        assertEquals(1.25f, view<ImageView>(R.id.imgBlueprint).scaleX)
        assertEquals(90f, view<ImageView>(R.id.imgBlueprint).rotation)

        rows().first { !(it as Button).text.startsWith("GC-1009") }.performClick()
        assertTrue(TestScreens.idleUntil { placeholder().text == "该产品暂无图纸" })
        assertEquals(View.VISIBLE, placeholder().visibility)
    }

    @Test
    fun pagingStaysInBoundsAndCountsChooseTheDayType() {
        // Out-of-range pages are not requested: the page info does not even turn to "加载中…".
        view<Button>(R.id.btnPrevPage).performClick()
        assertTrue(pageInfo().startsWith("第 1 / 3 页"))
        // Two next-page clicks, each idled until the page info no longer starts with 加载, reach
        // page 3 of 3.
        repeat(2) {
            view<Button>(R.id.btnNextPage).performClick()
            TestScreens.idleUntil { !pageInfo().startsWith("加载") }
        }
        assertEquals("第 3 / 3 页  共 23 条", pageInfo())
        // 23 products at 10 per page leave 3 rows on page 3.
        assertEquals(3, rows().size)
        view<Button>(R.id.btnNextPage).performClick()
        // Next on the last page leaves the page info unchanged.
        assertEquals("第 3 / 3 页  共 23 条", pageInfo())

        // A count chooses its dayType from page 1; choosing it again lists all products.
        for ((i, info) in listOf(2 to "第 1 / 2 页  共 15 条", 0 to "第 1 / 1 页  共 1 条", 0 to "第 1 / 3 页  共 23 条")) {
            count(i).performClick()
            assertTrue(TestScreens.idleUntil { pageInfo() == info })
        }
        // After the last toggle-off no count is selected. Choosing count 1 then selects it alone
        // and lists its 7 products on one page.
        assertEquals(listOf(false, false, false), (0..2).map { count(it).isSelected })
        count(1).performClick()
        assertTrue(TestScreens.idleUntil { pageInfo() == "第 1 / 1 页  共 7 条" })
        assertEquals(listOf(false, true, false), (0..2).map { count(it).isSelected })
    }
}
