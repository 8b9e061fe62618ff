package app.compat.throwable

import android.os.Build

open class ThrowableSuppressor : m7.a_2() {
    // SDK_INT read reflectively; null when unavailable or not positive
    object SuppressionSdk {
        val sdkInt: Int? = try {
            (Class.forName("android.os.Build\$VERSION").getField("SDK_INT").get(null) as? Int)
                ?.takeIf { it > 0 }
        } catch (e: Throwable) {
            null
        }
    }

    final override fun a(cause: Throwable, exception: Throwable) {
        val sdk = SuppressionSdk.sdkInt
        // Throwable.addSuppressed is missing below KITKAT (API 19), so the base call is used
        // there; an unreadable SDK level uses addSuppressed.
        if (sdk != null && sdk < Build.VERSION_CODES.KITKAT) {
            super.a(cause, exception)
            return
        }
        cause.addSuppressed(exception)
    }
}
