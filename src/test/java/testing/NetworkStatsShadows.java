/*
 * Serves NetworkStatsManager.querySummary from a static list of rows. install empties the list and
 * registers a shadowed manager as the application's NETWORK_STATS_SERVICE, and add appends rows.
 * Each query copies the rows of one network type and time range into a new NetworkStats, whose
 * Stats shadow hands them out through a cursor, one bucket per row. Because the list is shared by
 * every test in the JVM, install must run before add in each test, or rows from an earlier test
 * remain.
 */
package testing;

import android.app.Application;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;

import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's side of NetworkStatsManager, which Robolectric does not shadow: the test registers
 * the service as the system would and serves its own buckets. Use with
 * {@code @Config(shadows = {NetworkStatsShadows.Manager.class, NetworkStatsShadows.Stats.class})}.
 */
public final class NetworkStatsShadows {
    /** One bucket: network type (ConnectivityManager.TYPE_*), uid, roaming (1 no, 2 yes), bytes, time. */
    public static final class Row {
        final int type, uid, roaming;
        final long rx, tx, time;

        Row(int type, int uid, int roaming, long rx, long tx, long time) {
            this.type = type;
            this.uid = uid;
            this.roaming = roaming;
            this.rx = rx;
            this.tx = tx;
            this.time = time;
        }
    }

    /**
     * Filled by add and read by every query; only install empties it.
     */
    private static final List<Row> ROWS = new ArrayList<>();

    private NetworkStatsShadows() {
    }

    /** Registers the service for the application, with no buckets yet. */
    public static void install(Application application) {
        ROWS.clear();
        // newInstanceOf builds the manager without running its real constructor, so the Manager
        // shadow answers its calls.
        Shadows.shadowOf(application).setSystemService(Context.NETWORK_STATS_SERVICE,
                Shadow.newInstanceOf(NetworkStatsManager.class));
    }

    public static void add(int type, int uid, int roaming, long rx, long tx, long time) {
        ROWS.add(new Row(type, uid, roaming, rx, tx, time));
    }

    @Implements(NetworkStatsManager.class)
    public static class Manager {
        @Implementation
        protected NetworkStats querySummary(int networkType, String subscriberId, long startTime,
                                            long endTime) {
            // Every query gets a fresh NetworkStats with its own cursor at 0, so reading one does
            // not use up another.
            NetworkStats stats = Shadow.newInstanceOf(NetworkStats.class);
            Stats shadow = Shadow.extract(stats);
            for (Row row : ROWS) {
                // The range is half-open: a row stamped at startTime is kept, and one stamped
                // exactly at endTime is left out. subscriberId is not looked at.
                if (row.type == networkType && row.time >= startTime && row.time < endTime) {
                    // The same Row objects are shared with the list, not copied.
                    shadow.rows.add(row);
                }
            }
            return stats;
        }
    }

    @Implements(NetworkStats.class)
    public static class Stats {
        final List<Row> rows = new ArrayList<>();
        /**
         * The index of the next row to hand out; it only grows.
         */
        int next;

        @Implementation
        protected boolean hasNextBucket() {
            return next < rows.size();
        }

        @Implementation
        protected boolean getNextBucket(NetworkStats.Bucket bucket) {
            if (next >= rows.size()) {
                return false;
            }
            Row row = rows.get(next++);
            // The private fields of NetworkStats.Bucket are set by name through reflection, since
            // Bucket's public API has only getters.
            ReflectionHelpers.setField(bucket, "mUid", row.uid);
            ReflectionHelpers.setField(bucket, "mRoaming", row.roaming);
            ReflectionHelpers.setField(bucket, "mRxBytes", row.rx);
            ReflectionHelpers.setField(bucket, "mTxBytes", row.tx);
            ReflectionHelpers.setField(bucket, "mBeginTimeStamp", row.time);
            // Each bucket spans one millisecond from its row's time.
            ReflectionHelpers.setField(bucket, "mEndTimeStamp", row.time + 1);
            return true;
        }

        @Implementation
        protected void close() {
        }
    }
}
