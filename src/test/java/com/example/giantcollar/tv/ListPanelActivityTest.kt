/*
 * Robolectric tests of ListPanelActivity on the TV host, run against a stub server. Each test logs
 * in first, opens the panel with an "extra_type" extra and polls the main looper until rows fill
 * llContent. It then clicks a whole row or one cell and checks the class and extras of the Intent
 * the panel starts. The employee test also drives the department query dialog, including closing
 * it with Back. The last test needs no server: it checks statValue against the DeptStatistics
 * getters through reflection.
 */
package com.example.giantcollar.tv

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ListPanelActivityTest {
    /**
     * Captured when the test instance is built, so tearDown can put back whatever default
     * uncaught-exception handler the app installs while a screen runs; otherwise one test's
     * handler would carry into the next.
     */
    private val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
    /**
     * JUnit builds a new instance for each test method, so each test gets its own stub process on
     * a free port. The constructor blocks until that port accepts connections.
     */
    private val stub = StubServer()

    @Before
    fun login() {
        val ctx = RuntimeEnvironment.getApplication()
        // A TV has no touch mode: focus moves with the D-pad.
        TvHost.noTouchMode()
        // The LAN address must be saved before any activity opens, since screens reach the server
        // through ServerConfig. Login then posts to the stub's tv/login and stores the returned
        // token as a session without a remembered password.
        stub.use(ctx)
        stub.login(ctx)
    }

    @After
    fun tearDown() {
        // Stops the python process and deletes the test's copy of the data file.
        stub.close()
        Thread.setDefaultUncaughtExceptionHandler(previousHandler)
    }

    /**
     * Long values go in through putExtra(String, Long); any other value is cast to String, so
     * another type throws ClassCastException. setup() runs the activity through create, start and
     * resume before it is returned.
     */
    private fun open(vararg extras: Pair<String, Any>): ListPanelActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), ListPanelActivity::class.java)
        extras.forEach { (k, v) -> if (v is Long) intent.putExtra(k, v) else intent.putExtra(k, v as String) }
        return Robolectric.buildActivity(ListPanelActivity::class.java, intent).setup().get()
    }

    private fun ListPanelActivity.rows() = findViewById<LinearLayout>(R.id.llContent)
    private fun ListPanelActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * With no cell the row itself takes the click; otherwise the row's child at that index does.
     * Returns the Intent of the next started activity, and throws AssertionError if none starts
     * within the 15 s default.
     */
    private fun ListPanelActivity.clickRow(i: Int, cell: Int? = null): Intent {
        val row = rows().getChildAt(i) as ViewGroup
        (if (cell == null) row else row.getChildAt(cell)).performClick()
        return TestScreens.awaitNextActivity(this)
    }

    /**
     * Walks the view tree depth-first and collects every Button in it. A view that is neither a
     * Button nor a ViewGroup adds nothing.
     */
    private fun buttons(v: View): List<Button> =
        if (v is Button) listOf(v) else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { buttons(g.getChildAt(it)) } }.orEmpty()

    @Test
    fun employeePanelQueriesDepartmentAndOpensEmployee() {
        val a = open("extra_type" to "employee")
        // The stub data holds 10 employees across all departments; the subtitle and badge show the
        // count and the unfiltered department.
        TestScreens.idleUntil { a.rows().childCount == 10 }
        assertEquals("员工总数量：10", a.text(R.id.tvSubtitle))
        assertEquals("全部部门", a.text(R.id.tvDeptBadge))

        a.findViewById<View>(R.id.btnQuery).performClick()
        // Picks the first button in the query dialog whose text starts with the department name,
        // so text after the name does not matter. Choosing it narrows the list to that
        // department's 4 employees.
        buttons(ShadowDialog.getLatestDialog().window!!.decorView).first { it.text.startsWith("机加车间") }.performClick()
        TestScreens.idleUntil { a.rows().childCount == 4 }
        assertEquals("员工总数量：4", a.text(R.id.tvSubtitle))
        assertEquals("机加车间", a.text(R.id.tvDeptBadge))

        // Back closes the query with nothing changed.
        a.findViewById<View>(R.id.btnQuery).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // Waits until the dialog's focused view is selected, so the key lands on a dialog that has
        // taken focus.
        TestScreens.idleUntil { dialog.currentFocus?.isSelected == true }
        dialog.window!!.decorView.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertFalse(dialog.isShowing)
        // The row count is still 4, so closing the dialog with Back applied no filter.
        assertEquals(4, a.rows().childCount)

        val next = a.clickRow(0)
        assertEquals(EmployeeProductActivity::class.java.name, next.component?.className)
        // The first employee in the filtered list has user id 3 in the stub data, passed as a Long
        // extra.
        assertEquals(3L, next.getLongExtra("extra_user_id", -1))
    }

    @Test
    fun rowsLeadOnWithTheDesignExtras() {
        val dept = open("extra_type" to "dept")
        TestScreens.idleUntil { dept.rows().childCount == 4 }
        // A click on the whole row opens the company board scoped to that department. Row 1 is the
        // department with id 2.
        val board = dept.clickRow(1)
        assertEquals(CompanyPanelActivity::class.java.name, board.component?.className)
        assertEquals("dept", board.getStringExtra("extra_panel_type"))
        assertEquals("机加车间", board.getStringExtra("extra_from_title"))
        assertEquals(2L, board.getLongExtra("extra_preset_dept", -1))
        // The action cell's index comes from the panel config rather than a literal, so the test
        // follows layout changes. Clicking it opens the employee list preset to the same
        // department.
        val staff = dept.clickRow(1, cell = ListPanelData.panel("dept").actionIndex)
        assertEquals(ListPanelActivity::class.java.name, staff.component?.className)
        assertEquals("employee", staff.getStringExtra("extra_type"))
        assertEquals(2L, staff.getLongExtra("extra_preset_dept", -1))

        val process = open("extra_type" to "process")
        TestScreens.idleUntil { process.rows().childCount > 1 }
        val craft = process.clickRow(0)
        assertEquals(CompanyPanelActivity::class.java.name, craft.component?.className)
        // The craft preset is sent as a String, unlike the Long department preset; getStringExtra
        // would return null if the type changed.
        assertEquals("1", craft.getStringExtra("extra_preset_craft"))

        val customer = open("extra_type" to "customer")
        TestScreens.idleUntil { customer.rows().childCount > 1 }
        val cust = customer.clickRow(0)
        assertEquals(CompanyPanelActivity::class.java.name, cust.component?.className)
        assertEquals("华东重工", cust.getStringExtra("extra_preset_customer"))
        assertEquals("1", cust.getStringExtra("extra_preset_customer_id"))
        // Besides the name and id, a customer row tells the board which name field to use.
        assertEquals("referred", cust.getStringExtra("extra_customer_name_field"))
    }

    @Test
    fun kpiValuesAreTheStatisticsFieldsTheirApiKeysName() {
        // Each field gets its own value, so a key read from the wrong field shows.
        val ctor = TvLookApi.DeptStatistics::class.java.constructors.single()
        val s = ctor.newInstance(*ctor.parameterTypes.mapIndexed { i, t ->
            if (t == java.lang.Double.TYPE) i + 0.5 else (i + 1).toLong()
        }.toTypedArray()) as TvLookApi.DeptStatistics
        // Gathers every KPI apiKey and sub-KPI apiKey across the four panel types, with duplicates
        // dropped by toSet.
        val keys = listOf("dept", "employee", "process", "customer").flatMap { type ->
            ListPanelData.panel(type).kpis.flatMap { k -> listOfNotNull(k.apiKey) + k.subs.map { it.apiKey } }
        }.toSet()
        for (key in keys) {
            // The getter name is built by upper-casing the key's first letter; key "abc" reads
            // getAbc().
            val field = s.javaClass.getMethod("get" + key.replaceFirstChar { it.uppercase() }).invoke(s)
            // The values are all different, so statValue fails if it reads a wrong field. It must
            // also format doubles as toString does, for example "2.5". The key is the failure
            // message.
            assertEquals(key, field.toString(), ListPanelActivity.statValue(s, key))
        }
    }
}
