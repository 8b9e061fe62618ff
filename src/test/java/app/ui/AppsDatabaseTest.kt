/*
 * Robolectric tests of AppsDatabase on the test application. One installs packages and checks
 * which ones the scan keeps and stores; the other writes, counts and clears the per-network
 * zero-rated tables. PlanFixture.reset runs before each test.
 */
package app.ui

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testing.PlanFixture

@RunWith(RobolectricTestRunner::class)
class AppsDatabaseTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = PlanFixture.reset()

    /**
     * The count comes back in the query result under db.recordCountKey.
     */
    private fun count(db: AppsDatabase, table: String) = db.query(13, 0, table).getLong(db.recordCountKey)

    @Test
    fun scanKeepsOneInternetAppPerUidAndSkipsSystemUids() {
        PlanFixture.install(app, "com.a", 10010)
        // This package has the same uid as com.a, so only one of the two may survive the scan.
        PlanFixture.install(app, "com.a2", 10010)
        PlanFixture.install(app, "com.offline", 10020, internet = false)
        // Uid 1000 lies below the first app uid, 10000.
        PlanFixture.install(app, "com.sys", 1000)
        val db = AppsDatabase.getInstance(app)
        db.query(1, 0)
        val scanned = db.userApps.map { it.packageName }
        assertEquals(1, scanned.count { it == "com.a" || it == "com.a2" })
        assertEquals(0, scanned.count { it == "com.offline" || it == "com.sys" })
        assertEquals(scanned.size.toLong(), count(db, "APPS_TABLE"))
        // The next start reads the stored list, and the fixed entries follow it.
        val listed = db.getDefaultApps().map { it.packageName }
        // dropLast(4) strips the fixed entries, so the stored part can be compared in any order.
        assertEquals(scanned.sorted(), listed.dropLast(4).sorted())
        assertEquals(listOf("-5", "1000", "1001", "-4"), listed.takeLast(4))
    }

    @Test
    fun zeroRatedTablesAreReplacedCountedAndCleared() {
        val db = AppsDatabase.getInstance(app)
        val mobile = db.getZeroRatedColumn(1)
        assertEquals(listOf<String>(), db.getZeroRatedList(1))
        db.query(7, 0, mobile, arrayListOf("com.a", "com.b"))
        // The second write replaces the first: com.b is gone, and the new order is kept.
        db.query(7, 0, mobile, arrayListOf("com.c", "com.a"))
        assertEquals(listOf("com.c", "com.a"), db.getZeroRatedList(1))
        assertEquals(2L, count(db, mobile))
        assertEquals(listOf<String>(), db.getZeroRatedList(3))
        assertEquals(listOf<String>(), db.getZeroRatedList(9))
        db.query(14, 0, mobile)
        assertEquals(0L, count(db, mobile))
        db.query(7, 0, mobile, arrayListOf("com.c"))
        // The table is refilled first, so the last assert shows that query 3 empties it again.
        db.query(3, 0)
        assertEquals(listOf<String>(), db.getZeroRatedList(1))
    }
}
