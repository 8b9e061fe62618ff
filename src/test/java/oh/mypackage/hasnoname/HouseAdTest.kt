package oh.mypackage.hasnoname

import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.ui.NativeAdDetails
import app.ui.PlanSetup
import com.google.android.gms.ads.admanager.AdManagerAdView
import houseads.HouseAdServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import plan.PlanState
import testing.NetworkStatsShadows

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NetworkStatsShadows.Manager::class, NetworkStatsShadows.Stats::class])
class HouseAdTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val server = HouseAdServer("3", "false", "Math Game: train your mind", HouseAdServer.solidPng(8, 0x00C853))

    @Before
    fun setUp() {
        NetworkStatsShadows.install(app)
        NativeAdDetails.serverBase = server.start(0)
    }

    @After
    fun tearDown() {
        server.stop()
        NativeAdDetails.serverBase = null
        PlanState.currentNetwork = 0
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        assertTrue("timed out", condition())
    }

    /** One update check, as the service starts it when a network comes up. */
    private fun update() {
        val before = server.requestCount
        PlanSetup(app).start()
        waitFor { !NativeAdDetails.isChecking && server.requestCount > before }
    }

    private fun stored(): Triple<String?, Int, Int> {
        val details = NativeAdDetails(app)
        val text = details.textFile().takeIf { it.exists() }?.readText()
        val image = details.imageFile().takeIf { it.exists() }?.let { BitmapFactory.decodeFile(it.path).width } ?: 0
        val version = app.getSharedPreferences("oh.mypackage.hasnoname.Native_Ad", Context.MODE_PRIVATE).getInt("CHECK_NEW_APP", 0)
        return Triple(text, image, version)
    }

    private inline fun <reified T : Fragment> find(fm: FragmentManager): List<T> =
        fm.fragments.flatMap { (if (it is T) listOf(it) else emptyList()) + find<T>(it.childFragmentManager) }

    private fun openApp() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun onlineSlotsHoldTheBanner() {
        PlanState.currentNetwork = 3
        val activity = openApp()
        activity.isVisibleAt(R.id.floatingWindowMain)
        shadowOf(Looper.getMainLooper()).idle()
        val slots = find<NativeAdMedium>(activity.supportFragmentManager).map { it.adView } +
            find<NativeAdSmall>(activity.supportFragmentManager).map { it.adView }
        assertEquals(2, slots.size)
        for (adView in slots) {
            assertNotNull(adView!!.parent)
            assertEquals("/YOUR_NETWORK_CODE/YOUR_AD_UNIT_ID", adView.adUnitId)
            assertNotNull(adView.lastRequest)
        }
    }

    @Test
    fun updateStoresTheServedAdWhichShowsOffline() {
        update()
        assertEquals(Triple("Math Game: train your mind", 8, 3), stored())

        PlanState.currentNetwork = 4
        val activity = openApp()
        val medium = find<NativeAdMedium>(activity.supportFragmentManager).single()
        val image = medium.requireView().findViewById<ImageView>(R.id.ad_image_view)
        waitFor { (image.drawable as? BitmapDrawable)?.bitmap?.width == 8 }
        assertEquals("Math Game: train your mind",
            medium.requireView().findViewById<TextView>(R.id.applovin_native_ad_medium_text).text.toString())
        image.performClick()
        val store = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals(medium.storeUrl, store.dataString)

        activity.isVisibleAt(R.id.menuUsageHistoryMain)
        shadowOf(Looper.getMainLooper()).idle()
        val small = find<NativeAdSmall>(activity.supportFragmentManager).single()
        assertEquals(View.VISIBLE, small.requireView().findViewById<View>(R.id.my_native_banner_ad_container).visibility)
        small.requireView().findViewById<Button>(R.id.my_native_ad_button).performClick()
        assertEquals("https://play.google.com/store/apps/details?id=" + app.packageName,
            shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun olderEqualFlaggedOrFailedUpdatesKeepTheStoredAd() {
        update()
        val first = stored()
        server.setText("Another ad")
        server.setImage(HouseAdServer.solidPng(4, 0xFF0000))
        for (version in listOf("3", "2", "x")) {
            server.setVersion(version)
            update()
            assertEquals(version, first, stored())
        }
        server.setVersion("4")
        server.setFlag("true")
        update()
        assertEquals(first, stored())
        server.setFlag("false")
        server.setFailing(true)
        update()
        assertEquals(first, stored())
        server.setFailing(false)
        update()
        assertEquals(Triple("Another ad", 4, 4), stored())
    }
}
