/*
 * Hosts MainFragment in a container and stacks secondary screens on top of it in answer to menu
 * items and UsageCallback calls. Each screen is added through showFragment and gets a type code
 * pushed onto fragmentTypes. Back presses and closeTopScreen pop the fragment back stack and the
 * code list together, and clear the matching field. Some screens cancel MainFragment's loading
 * when they open, and loading restarts whenever a screen closes. Recreation from this activity's
 * own saved state pops up to three back-stack entries.
 */
package oh.mypackage.hasnoname

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.commit
import app.ui.AboutFragment
import app.ui.AdInitializationListener
import app.ui.DataPlansListFragment
import app.ui.FloatingWindowFragment
import app.ui.LinkLauncher
import app.ui.SettingsFragment
import app.ui.SingleAppUsageFragment
import app.ui.UsageCallback
import app.ui.UsageHistoryFragment
import app.ui.WidgetDialog
import com.google.android.gms.ads.MobileAds
import java.util.ArrayList
import oh.mypackage.hasnoname.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity(),UsageCallback {
    private lateinit var mainActBinding: ActivityMainBinding
    private var mainFragment: MainFragment? = null
    private var dataPlanFragment: DataPlansListFragment? = null
    private var floatingWindowFragment: FloatingWindowFragment? = null
    private var settingsFragment: SettingsFragment? = null
    private var aboutFragment: AboutFragment? = null
    private var singleAppFragment:SingleAppUsageFragment? = null
    /**
     * A stack of codes that parallels the back stack: 1 data plans, 2 floating window, 3 usage
     * history, 4 settings, 5 about, 6 single-app usage.
     */
    private val fragmentTypes = ArrayList<Int>()

    /**
     * An empty list makes this a no-op. Code 3 keeps no field, so it is only removed. For example,
     * [1, 6] clears singleAppFragment and leaves [1].
     */
    private fun popFragment(){
        if (fragmentTypes.isNotEmpty()){
            when(fragmentTypes[fragmentTypes.size-1]){
                1-> dataPlanFragment = null
                2-> floatingWindowFragment = null
                4-> settingsFragment = null
                5-> aboutFragment = null
                6-> singleAppFragment = null
            }
            fragmentTypes.removeAt(fragmentTypes.size-1)
        }
    }

    /**
     * add is used rather than replace, so MainFragment stays underneath. The animation pairs are
     * enter and exit, then popEnter and popExit, so only the slide-in on open and the slide-out on
     * back are animated.
     */
    private fun showFragment(fragment:Fragment){
        supportFragmentManager.commit {
            setCustomAnimations(android.R.anim.slide_in_left,0,
                0,android.R.anim.slide_out_right)
            add(mainActBinding.fragmentContainerMain.id, fragment)
            addToBackStack(null)
        }
    }

    /**
     * The arguments are set as properties on the new instance before it is shown.
     */
    override fun showAppUsage(isToday: Boolean, appPackageName: String, startTime: Long, endTime: Long, selectedRange: Int) {
        singleAppFragment = SingleAppUsageFragment()
        singleAppFragment!!.isToday = isToday
        singleAppFragment!!.packageName = appPackageName
        singleAppFragment!!.startTime = startTime
        singleAppFragment!!.endTime = endTime
        singleAppFragment!!.selectedRange = selectedRange
        fragmentTypes.add(6)
        showFragment(singleAppFragment!!)
        mainFragment?.cancelLoading()
    }

    /**
     * With an empty back stack, the activity itself finishes. Otherwise main loading restarts, the
     * top code is dropped, and super pops the top fragment.
     */
    override fun onBackPressed() {
        val count = this.supportFragmentManager?.getBackStackEntryCount() ?: 0
        if (count==0){
            this.finishAfterTransition()
        }else{
            mainFragment?.startLoading()
            popFragment()
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mainActBinding = ActivityMainBinding.inflate(getLayoutInflater())
        setContentView(mainActBinding.root)
        // Any failure to initialise ads is ignored, and startup continues.
        try {
            MobileAds.initialize(getApplicationContext(), AdInitializationListener())
        }catch (e:Exception){}

        // Fragments restored from a saved state are removed again
        if(savedInstanceState != null && !savedInstanceState.getBoolean("SHOW_AD",true)) {
            supportFragmentManager.popBackStack()
            supportFragmentManager.popBackStack()
            supportFragmentManager.popBackStack()
            // The pops are only queued; running them now leaves the MainFragment on top.
            supportFragmentManager.executePendingTransactions()
        }

        try {
            // A null result is allowed. A fragment of another type makes the cast throw, which
            // sends the user to AskPermissions with the task cleared and ends this activity.
            mainFragment = supportFragmentManager.findFragmentById(mainActBinding.fragmentContainerMain.id) as MainFragment?
        }catch (e:Exception){
            startActivity(Intent(this, AskPermissions::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK))
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Marks the bundle as this activity's own save, which onCreate checks.
        outState.putBoolean("SHOW_AD",false)
    }

    /**
     * popBackStack is only queued here. The code list and the field are updated at once through
     * popFragment.
     */
    override fun closeTopScreen(){
        supportFragmentManager.popBackStack()
        mainFragment?.startLoading()
        popFragment()
    }

    /**
     * Returns true for every handled id and false otherwise, so the caller can fall back to
     * default handling. The widget, link and share items open no screen and push no code.
     */
    override fun handleMenuItem(itemId:Int) :Boolean{
        when(itemId){
            R.id.addWidgetMain->{
                val addWidgetDialog = WidgetDialog(this)
                addWidgetDialog.show()
            }
            R.id.menuDataPlanMain->{
                dataPlanFragment = DataPlansListFragment()
                fragmentTypes.add(1)
                showFragment(dataPlanFragment!!)
            }
            R.id.floatingWindowMain->{
                floatingWindowFragment = FloatingWindowFragment()
                fragmentTypes.add(2)
                showFragment(floatingWindowFragment!!)
                mainFragment?.cancelLoading()
            }
            R.id.menuUsageHistoryMain ->{
                fragmentTypes.add(3)
                showFragment(UsageHistoryFragment())
            }
            R.id.menuSettingsMain->{
                settingsFragment = SettingsFragment()
                fragmentTypes.add(4)
                showFragment(settingsFragment!!)
                mainFragment?.cancelLoading()
            }
            R.id.menuAboutMain->{
                aboutFragment = AboutFragment()
                fragmentTypes.add(5)
                showFragment(aboutFragment!!)
                mainFragment?.cancelLoading()
            }
            R.id.menuRemoveAds-> LinkLauncher(this).launch( "DUAAdFree")
            R.id.menuOurApps-> LinkLauncher(this).launch( "https://play.google.com/store/apps/dev?id=0000000000000000000")
            R.id.menuShareMain->{
                val sendIntent: Intent = Intent()
                sendIntent.setAction(Intent.ACTION_SEND)
                sendIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=oh.mypackage.hasnoname")
                sendIntent.setType("text/plain")
                // createChooser or startActivity may throw when nothing can handle the share. A
                // toast is shown instead of crashing.
                try {
                    val shareIntent = Intent.createChooser(sendIntent, null)
                    startActivity(shareIntent)
                }catch (e:Exception){
                    Toast.makeText(applicationContext,"No Supported App", Toast.LENGTH_SHORT).show()
                }
            }
            else->{
                return false
            }
        }
        return true
    }
}
