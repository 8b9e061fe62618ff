/*
 * Exercises the house ad path. A local HouseAdServer serves a version, a flag, a text and a small
 * PNG, and HouseAdUpdater fetches them into NativeAdDetails' files and preferences. The
 * NativeAdMedium and NativeAdSmall fragments then show either the online banner or the stored ad.
 * PlanState.currentNetwork decides which, and tearDown resets it to 0 along with the server base.
 * Each update check runs in the background, so tests wait for it to finish and for the server to
 * have seen a request.
 */
package oh.mypackage.hasnoname

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.ui.FloatingWindowFragment
import app.ui.NativeAdDetails
import app.ui.HouseAdUpdater
import houseads.HouseAdServer
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import plan.PlanState
import testing.NetworkStatsShadows

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NetworkStatsShadows.Manager::class, NetworkStatsShadows.Stats::class])
class HouseAdTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Serves version 3, flag false, the text Math Game and an 8-pixel solid image.
     */
    private val server = HouseAdServer("3", "false", "Math Game", HouseAdServer.solidPng(8, 0x00C853))

    /**
     * NativeAdDetails fetches from whatever base the started server returns.
     */
    @Before fun setUp() { NetworkStatsShadows.install(app); NativeAdDetails.serverBase = server.start(0) }

    @After fun tearDown() { server.stop(); NativeAdDetails.serverBase = null; PlanState.currentNetwork = 0 }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        // Polls for up to 10 s, idling the main looper so posted UI work runs.
        while (!condition() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertTrue(condition())
    }

    /** One update check, as the service starts it when a network comes up. */
    private fun update() {
        // Requests are counted before starting, so only a request from this check satisfies the
        // wait.
        val before = server.requestCount
        HouseAdUpdater(app).start()
        // Both conditions are needed, because the checking flag alone could read false before the
        // check has begun.
        waitFor { !NativeAdDetails.isChecking && server.requestCount > before }
    }

    /** The stored text, image width and version. */
    private fun stored() = NativeAdDetails(app).let { d ->
        listOf(d.textFile().takeIf { it.exists() }?.readText(), d.imageFile().takeIf { it.exists() }?.let { BitmapFactory.decodeFile(it.path).width },
            app.getSharedPreferences("oh.mypackage.hasnoname.Native_Ad", Context.MODE_PRIVATE).getInt("CHECK_NEW_APP", 0))
    }

    /**
     * Collects fragments of the type from this manager and, recursively, from every child manager,
     * so nested slots such as the floating window's are found.
     */
    private fun <T : Fragment> find(fm: FragmentManager, type: Class<T>): List<T> =
        fm.fragments.flatMap { listOfNotNull(it.takeIf(type::isInstance)?.let(type::cast)) + find(it.childFragmentManager, type) }

    @Test
    fun onlineSlotsHoldTheBanner() {
        // Network 3 counts as online here, so every slot loads the banner.
        PlanState.currentNetwork = 3
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.handleMenuItem(R.id.floatingWindowMain)
        activity.handleMenuItem(R.id.menuUsageHistoryMain)
        shadowOf(Looper.getMainLooper()).idle()
        val fm = activity.supportFragmentManager
        // The medium slots and the small one make three together, and each must be attached and
        // have asked for an ad.
        val slots = find(fm, NativeAdMedium::class.java).map { it.adView } + find(fm, NativeAdSmall::class.java).map { it.adView }
        assertEquals(3, slots.size)
        for (adView in slots) {
            assertNotNull(adView!!.parent)
            assertNotNull(adView.lastRequest)
        }
        // Closed screens' banner slots no longer answer the window's layout passes.
        val small = find(fm, NativeAdSmall::class.java).single()
        val medium = find(fm.fragments.filterIsInstance<FloatingWindowFragment>().single().childFragmentManager, NativeAdMedium::class.java).single()
        // Two back presses close the usage history and floating window screens.
        activity.onBackPressed()
        activity.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        // A layout pass after closing must not mark either closed slot as loaded.
        activity.window.decorView.viewTreeObserver.dispatchOnGlobalLayout()
        assertFalse(small.adLoaded || medium.adLoaded)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // as the start command draws
    fun updateStoresTheServedAdWhichShowsOffline() {
        update()
        // The text, the image width of 8 and the stored version 3 match what the server sent.
        assertEquals(listOf("Math Game", 8, 3), stored())
        // Network 4 counts as offline here, so the medium slot shows the stored ad.
        PlanState.currentNetwork = 4
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val medium = find(activity.supportFragmentManager, NativeAdMedium::class.java).single().requireView()
        val image = medium.findViewById<ImageView>(R.id.ad_image_view)
        // Waits until the stored image, 8 pixels wide, reaches the view.
        waitFor { (image.drawable as? BitmapDrawable)?.bitmap?.width == 8 }
        assertEquals("Math Game", medium.findViewById<TextView>(R.id.applovin_native_ad_medium_text).text.toString())
        // Tapping the stored ad opens its store page.
        image.performClick()
        val store = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertTrue(store.dataString!!.startsWith("https://play.google.com/store/apps/details?id=thisis.mathgame"))

        activity.handleMenuItem(R.id.menuUsageHistoryMain)
        shadowOf(Looper.getMainLooper()).idle()
        val small = find(activity.supportFragmentManager, NativeAdSmall::class.java).single().requireView()
        assertEquals(View.VISIBLE, small.findViewById<View>(R.id.my_native_banner_ad_container).visibility)
        // The small slot's button links to this app's own store page.
        small.findViewById<View>(R.id.my_native_ad_button).performClick()
        assertEquals("https://play.google.com/store/apps/details?id=" + app.packageName, shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun olderEqualFlaggedOrFailedUpdatesKeepTheStoredAd() {
        update()
        val first = stored()
        server.setText("Another ad")
        server.setImage(HouseAdServer.solidPng(4, 0xFF0000))
        // An equal version 3, an older 2 and a non-numeric x all leave the stored ad as it was;
        // the version serves as the assert message.
        for (version in listOf("3", "2", "x")) {
            server.setVersion(version)
            update()
            assertEquals(version, first, stored())
        }
        server.setVersion("4")
        // A newer version with the flag set to true is also ignored.
        server.setFlag("true")
        update()
        assertEquals(first, stored())
        server.setFlag("false")
        // A failing server keeps the old ad.
        server.setFailing(true)
        update()
        assertEquals(first, stored())
        server.setFailing(false)
        update()
        // Only a newer, unflagged, successful answer replaces the text, image and version.
        assertEquals(listOf("Another ad", 4, 4), stored())
    }
}
