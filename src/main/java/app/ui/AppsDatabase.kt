/*
 * Keeps a SQLite cache of installed apps that request the INTERNET permission, plus per-network
 * tables of package names, behind one shared instance. Callers drive it through query with a
 * numeric action code. The first load either reads the cached table or, when it is empty, scans
 * every installed app and fills both the table and userApps; later loads apply only the package
 * changes reported since the stored sequence number. Each action opens the shared handle, works on
 * it and closes it again, so helpers such as hasAppRecord and insertApp expect their caller to
 * have opened it first.
 */
package app.ui

import plan.PlanState
import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import android.os.Build
import android.os.Bundle
import android.os.Process
import androidx.annotation.RequiresApi

class AppsDatabase (private val context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
    private val appsTable = "APPS_TABLE"
    private val appUid = "APP_UID"
    private val appName = "APP_NAME"
    private val appPackage = "APP_PACKAGE"
    private val appsWifiZeroRated = "WIFI_ZERO_RATED"
    private val appsMobileZeroRated = "MOBILE_ZERO_RATED"
    private val appsRoamingZeroRated = "ROAMING_ZERO_RATED"
    private val zeroRatedPackage = "ZERO_RATED_APP_PACKAGE"
    private val zeroRatedName = "ZERO_RATED_APP_NAME"
    /**
     * Bundle key for the string list that readTableStrings returns and getZeroRatedList reads
     * back.
     */
    private val appsKey = "ZERO_RATED_APPS"
    /**
     * Bundle key under which countRecords stores the row count; exposed through recordCountKey so
     * callers can read the result of query action 13.
     */
    private val recKey = "N0_OF_RECORDS"
    val recordCountKey get() = recKey
    /**
     * Handle shared by every method: each one reassigns it to a freshly opened readable or
     * writable database and closes it before returning, so helpers that use it directly must run
     * between those two steps.
     */
    private var database: SQLiteDatabase? = null
    /**
     * Reused row buffer; insertApp and replaceTable each replace it with a new ContentValues for
     * every row.
     */
    private var values: ContentValues? = null
    /**
     * In-memory app list, cleared and refilled by loadCachedApps or scanInstalledApps and extended
     * by getDefaultApps, which returns this same list.
     */
    val userApps = ArrayList<AppUsageInfo>()

    companion object Provider {
        private const val DATABASE_VERSION = 1
        private const val DATABASE_NAME = "apps_list.db"

        private var appsDatabase: AppsDatabase? = null
        // Lazily creates the single instance on the application context, so an activity context
        // passed in is not kept; the lock stops two threads from each creating one.
        @Synchronized
        fun getInstance(context: Context): AppsDatabase {
            if (appsDatabase == null) appsDatabase = AppsDatabase(context.applicationContext)
            return appsDatabase as AppsDatabase
        }
    }

    override fun onCreate(db: SQLiteDatabase?) {
        // Only the apps table is created here; the per-network tables are created on demand by
        // replaceTable. Columns are in the order uid, name, package, which loadCachedApps relies
        // on when it reads index 2.
        val createAppsTableQuery = ("CREATE TABLE $appsTable ("
                + "$appUid" + " INT, "
                + "$appName" + " TEXT, "
                + "$appPackage" +" TEXT)")
        if (db != null) {
            db.execSQL(createAppsTableQuery)
        }
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {}

    // Uses the currently opened database; the caller is responsible for opening it.
    fun hasAppRecord(uid: Int):Boolean{
        val selectQuery = "SELECT * FROM $appsTable WHERE $appUid = '$uid'"
        val cursor = database?.rawQuery(selectQuery, null)
        // The result rests only on the row count, so one or several matching rows give true, and a
        // null cursor, as with a null handle, gives false.
        cursor?.moveToFirst()
        return if (cursor != null && cursor.count > 0) {
            cursor.close()
            true
        } else {
            cursor?.close()
            false
        }
    }
    private fun insertApp(uid: Int, name: String, pkg:String){
        // Expects the database to be open for writing; with a null handle the null-checked call
        // skips the insert without error.
        values = ContentValues()
        values?.put(appUid, uid)
        values?.put(appName,name)
        values?.put(appPackage, pkg)
        database?.insert(appsTable,null,values)
    }

    @Synchronized
    @JvmOverloads fun query(action: Int, uid: Int, tableName: String = "", zeroRatedAppsList: ArrayList<String> = arrayListOf()): Bundle {
        when (action) {
            1->{
                // A non-empty cache means a full scan was done before, so on API 26 and up only
                // changed packages are applied before reading; otherwise the device is scanned
                // from scratch. Example: zero rows leads to scanInstalledApps, 40 rows leads to
                // loadCachedApps.
                return if(countRecords(appsTable).getLong(recKey) > 0){
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                        syncChangedPackages()
                    }
                    loadCachedApps()
                    Bundle()
                }else {
                    scanInstalledApps()
                    Bundle()
                }
            }
            2->{
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                    syncChangedPackages()
                }
            }
            3->{
                this.context.deleteDatabase(DATABASE_NAME)
            }
            4->{
                try {
                    // Opened first because hasAppRecord reads the shared handle; uids already
                    // recorded and the system and phone uids are skipped.
                    database = readableDatabase
                    if(!hasAppRecord(uid) && uid != Process.SYSTEM_UID && uid != Process.PHONE_UID) {
                        database?.close()
                        val pkgManager = context.packageManager
                        // A null name from getNameForUid makes the !! throw, which the
                        // NullPointerException handler below catches; an unknown package raises
                        // NameNotFoundException. In both cases nothing is inserted.
                        val pkgName = pkgManager.getNameForUid(uid)
                        val appInfo = pkgManager.getApplicationInfo(pkgName!!, PackageManager.GET_META_DATA)
                        // The readable handle was closed above, so a writable one is opened before
                        // insertApp uses it.
                        database = this.writableDatabase
                        val appName = pkgManager.getApplicationLabel(appInfo).toString()
                        val appPkg = appInfo.packageName
                        insertApp(uid, appName, appPkg)
                        database?.close()
                    }else database?.close()
                }
                catch (ex: PackageManager.NameNotFoundException){
                    ex.printStackTrace()
                }
                catch (npe: NullPointerException){
                    npe.printStackTrace()
                }
            }
            5->{
                database = writableDatabase
                // Removes every row with this uid, whichever packages they came from.
                if(database != null) database?.delete(appsTable, "$appUid=?", arrayOf(uid.toString()))
                database?.close()
            }
            7->{replaceTable(tableName, zeroRatedAppsList)}
            10->{return readTableStrings(tableName)}
            13->{return countRecords(tableName)}
            14->{
                database = writableDatabase
                try {
                    // A missing table raises SQLiteException, which is only printed; the handle is
                    // still closed afterwards.
                    database?.delete(tableName, null, null)
                }
                catch (sqex: SQLiteException){sqex.printStackTrace()}
                database?.close()
            }
        }
        return Bundle()
    }

    private fun loadCachedApps() {
        // Rebuilds userApps from the cache with package names only; labels, uids and icons are
        // left unset.
        with(userApps) {
            clear()
            val query = "SELECT * FROM $appsTable"
            database = readableDatabase
            val cursor = database?.rawQuery(query,null)
            if (cursor?.moveToFirst() == true){
                do{
                    // Index 2 is APP_PACKAGE, given the column order in onCreate.
                    val name = cursor.getString(2)
                    this.add(AppUsageInfo(packageName = name))
                }while (cursor.moveToNext())
            }
            cursor?.close()
            database?.close()
        }
    }
    fun countRecords(table: String): Bundle{
        database = readableDatabase
        val bundle = Bundle()
        var records = 0L
        try{
            // A missing table or any other failure is swallowed and reported as 0 rows, which
            // query action 1 treats as an empty cache.
            records = DatabaseUtils.queryNumEntries(database,table)
        }catch (ex: Exception){}
        bundle.putLong(recKey, records)
        database?.close()
        return bundle
    }
    private fun hasInternetPermission(packageName: String): Boolean{
        // Ends as the index of INTERNET in the requested permissions, or stays -1 when it is
        // absent, the list is null or the package is not found.
        var result = -1
        try {
            val info = context.packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS)
            val listPermissions = info.requestedPermissions
            if (listPermissions != null) {
                for (i in listPermissions.indices) {
                    if (Manifest.permission.INTERNET == listPermissions[i]) {
                        result = i
                        break
                    }
                }
            }
        }catch (e: PackageManager.NameNotFoundException){}
        return result >= 0
    }
    private fun replaceTable(zeroRatedTable: String, zeroRatedApps: ArrayList<String>){
        database = writableDatabase
        val column = zeroRatedPackage
        try {
            // Clearing a table that does not exist throws, and the handler then creates it with
            // package and name columns, so the first call for a network type sets the table up.
            database?.delete(zeroRatedTable, null, null)
        }catch (sqex: SQLiteException){
            sqex.printStackTrace()
            // The table does not exist yet, so create it.
            val query = ("CREATE TABLE $zeroRatedTable ("
                    + "$zeroRatedPackage" + " TEXT, "
                    + "$zeroRatedName" +" TEXT)")
            if (database != null) {
                database?.execSQL(query)
            }
        }
        if(zeroRatedApps.isNotEmpty()){
            // Only the package column is filled; the name column stays null in every row. An empty
            // list leaves the table present but empty.
            for(appPkgName in zeroRatedApps){
                values = ContentValues()
                values?.put(column, appPkgName)
                database?.insert(zeroRatedTable,null, values)
            }
        }
        database?.close()
    }

    // Applies the package changes reported since the last stored sequence number.
    @RequiresApi(Build.VERSION_CODES.O)
    private fun syncChangedPackages(){
        val pkgManager = this.context.packageManager
        // Null when nothing changed since the stored sequence; then neither the table nor the
        // stored sequence is touched.
        val changedPkgs = pkgManager.getChangedPackages(PlanState.changedPackagesSequence)
        if (changedPkgs != null) {
            val pkgs = changedPkgs.packageNames
            val pkgsToSave = ArrayList<AppUsageInfo>()
            val pkgsToRemove = ArrayList<AppUsageInfo>()
            database = readableDatabase
            for (i in pkgs.indices) {
                try{
                    // A package that can no longer be resolved is treated as removed and queued
                    // for deletion by package name.
                    val appInfo = pkgManager.getApplicationInfo(pkgs[i], 0)
                    val uid = appInfo.uid
                    // Same filter as the full scan: not the system or phone uid, not already
                    // stored, and requesting INTERNET. hasAppRecord needs the readable handle
                    // opened above.
                    if(uid != Process.SYSTEM_UID && uid != Process.PHONE_UID && !hasAppRecord(uid) && hasInternetPermission(pkgs[i])){
                        val appName = pkgManager.getApplicationLabel(pkgManager.getApplicationInfo(pkgs[i], 0)).toString()
                        pkgsToSave.add(AppUsageInfo(packageName = pkgs[i], appName = appName, uid = uid))
                    }
                }catch (ex: PackageManager.NameNotFoundException){
                    pkgsToRemove.add(AppUsageInfo(packageName = pkgs[i]))
                }
            }
            database?.close()
            // All reads finish before the writable handle opens, so deletions and inserts run in a
            // second pass over the queued lists.
            database = writableDatabase
            pkgsToRemove.forEach { removed ->
                val pkg = removed.packageName
                database?.delete(appsTable, "$appPackage=?", arrayOf(pkg))!!
            }
            pkgsToSave.forEach { added ->
                val uid = added.uid
                val name = added.appName
                insertApp(uid!!, name!!, added.packageName)
            }
            database?.close()
            // Saved only after all changes are written, so the next call asks for changes after
            // this point.
            PlanState.changedPackagesSequence = changedPkgs.sequenceNumber
        }
    }

    private fun scanInstalledApps(){
        val pkgManager = this.context.packageManager
        val apps = pkgManager.getInstalledApplications(PackageManager.GET_META_DATA)
        this.database = this.writableDatabase
        // One transaction wraps every insert of the scan and is committed at the end.
        this.database?.beginTransaction()
        with(userApps) {
            clear()
            for (app in apps) {
                val appName = pkgManager.getApplicationLabel(app).toString()
                val uid = app.uid
                if (uid != Process.SYSTEM_UID && uid != Process.PHONE_UID) {
                    var exists = false
                    // Apps sharing a uid are stored once, keeping the first package seen. Example:
                    // two packages with uid 10050 give one row, for whichever comes first in the
                    // installed list.
                    for (listed in userApps){
                        if(listed.uid != null) {
                            if (listed.uid == uid) {
                                exists = true
                                break
                            }
                        }
                    }
                    if (!exists && hasInternetPermission(app.packageName)){
                        val pkg = app.packageName
                        // Icons are loaded only here; entries read back from the cache carry none.
                        val icon = app.loadIcon(pkgManager)
                        this@with.add(AppUsageInfo(uid = uid, packageName = pkg, appName = appName, drawable = icon))
                        insertApp(uid, appName, pkg)
                    }
                }
            }
        }
        this.database?.setTransactionSuccessful()
        this@AppsDatabase.database?.endTransaction()
        this@AppsDatabase.database?.close()
    }

    private fun readTableStrings(table: String): Bundle{
        database = readableDatabase
        val pkgs = ArrayList<String>()
        var cursor: Cursor? = null
        try {
            val query = "SELECT * FROM $table"
            cursor = database?.rawQuery(query,null)
            if (cursor?.moveToFirst() == true){
                // Column 0 is the package column of the tables built by replaceTable.
                do{ pkgs.add(cursor.getString(0)) } while (cursor.moveToNext())
            }
        }catch (ex: SQLiteException){ex.printStackTrace()}
        database?.close()
        cursor?.close()
        val bundle = Bundle()
        bundle.putStringArrayList(appsKey, pkgs)
        return bundle
    }

    fun getDefaultApps(): ArrayList<AppUsageInfo> {
        // Refreshes userApps through action 1, which clears it first, so the four fixed entries
        // below are appended once per call rather than piling up.
        query(1, 0)
        val appInfoProvider = AppInfoProvider(context)
        with(userApps) {
            // Each entry takes its label and icon from AppInfoProvider under the given key; a null
            // from either throws through the !!.
            this += AppUsageInfo(
                packageName = "-5",
                appName = appInfoProvider.getLabel("-5")!!,
                drawable = appInfoProvider.getIcon("-5")!!
            )
            this += AppUsageInfo(
                packageName = "1000",
                appName = appInfoProvider.getLabel("1000")!!,
                drawable = appInfoProvider.getIcon("1000")!!
            )
            this += AppUsageInfo(
                packageName = "1001",
                appName = appInfoProvider.getLabel("1001")!!,
                drawable = appInfoProvider.getIcon("1001")!!
            )
            this += AppUsageInfo(
                packageName = "-4",
                appName = appInfoProvider.getLabel("-4")!!,
                drawable = appInfoProvider.getIcon("-4")!!
            )
        }
        return userApps
    }

    /**
     * Maps a network type to the name of its zero-rated table: 1 mobile, 2 roaming, 3 Wi-Fi; any
     * other value returns an empty string.
     */
    fun getZeroRatedColumn(networkType: Int): String{
        when(networkType){
            1 ->{
                return appsMobileZeroRated
            }
            2 ->{
                return appsRoamingZeroRated
            }
            3 ->{
                return appsWifiZeroRated
            }
        }
        return ""
    }

    fun getZeroRatedList(networkType: Int): ArrayList<String>{
        // readTableStrings puts a list under appsKey on every path, including failures, so the !!
        // does not throw here.
        return query(10, 0, tableName = getZeroRatedColumn(networkType)).getStringArrayList(appsKey)!!
    }
}
