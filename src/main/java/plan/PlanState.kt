/*
 * Each field is @Volatile, so a value written on one thread is seen by the next read on any other,
 * and @JvmStatic exposes the accessors to Java as static methods. Fields are read and written one
 * at a time with no lock, so a reader that takes several values does not get one combined
 * snapshot.
 */
package plan

// Process-wide live state: MyForegroundService writes the network and plan values, the screens read
// them and set refreshPending to make the service reload the plan.
object PlanState {
    // 0 none (not started or permissions missing), 1 mobile normal plan, 2 mobile roaming plan, 3 Wi-Fi, 4 offline
    @Volatile @JvmStatic var currentNetwork: Int = 0
    @Volatile @JvmStatic var lastNetwork: Int = 0
    @Volatile @JvmStatic var usedBytes: Long = 0L
    @Volatile @JvmStatic var planLimit: Long = 0L
    @Volatile @JvmStatic var planStart: Long = 0L
    @Volatile @JvmStatic var planEnd: Long = 0L
    @Volatile @JvmStatic var planEnabled: Boolean = false
    @Volatile @JvmStatic var autoRenew: Boolean = false
    @Volatile @JvmStatic var refreshPending: Boolean = false
    @Volatile @JvmStatic var speedIndicatorOn: Boolean = false
    @Volatile @JvmStatic var notificationPlan: Int = 0
    @Volatile @JvmStatic var changedPackagesSequence: Int = 0
    @Volatile @JvmStatic var limitLevel: Int = 0
    @Volatile @JvmStatic var warningLimit: Long = 0L
    @Volatile @JvmStatic var usageText: String = ""
    @Volatile @JvmStatic var usageLabel: String = ""
    @Volatile @JvmStatic var planText: String = ""
}
