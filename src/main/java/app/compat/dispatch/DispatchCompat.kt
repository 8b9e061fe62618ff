package app.compat.dispatch

import android.os.Build
import app.compat.throwable.ThrowableSuppressor
import s7.b_2
import s7.c_2

open class DispatchCompat : ThrowableSuppressor() {
    // SDK_INT read reflectively; null when unavailable or not positive
    object DispatchSdk {
        val sdkInt: Int? = try {
            (Class.forName("android.os.Build\$VERSION").getField("SDK_INT").get(null) as? Int)
                ?.takeIf { it > 0 }
        } catch (e: Throwable) {
            null
        }
    }

    final override fun b(): c_2 {
        val sdk = DispatchSdk.sdkInt
        // Below N (API 24) b_2 is returned; an unreadable SDK level falls through to t7.a_2, as
        // newer releases do.
        if (sdk != null && sdk < Build.VERSION_CODES.N) {
            return b_2()
        }
        return t7.a_2()
    }
}
