/*
 * Turns an input into an Intent and parses a result code and Intent into an output;
 * getSynchronousResult defaults to null, and ContractResult casts a Serializable to T.
 */
package app.contract

import android.content.Intent
import androidx.activity.ComponentActivity
import java.io.Serializable

abstract class ActivityResultContract<I, O> {
    abstract fun createIntent(context: ComponentActivity, input: I): Intent

    open fun getSynchronousResult(context: ComponentActivity, input: I): ContractResult<O>? {
        return null
    }

    abstract fun parseResult(intent: Intent?, resultCode: Int): O

    class ContractResult<T>(result: Serializable) {
        val value: T = result as T
    }
}
