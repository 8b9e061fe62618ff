/*
 * Declares one callback that receives a single string result.
 */
package app.ui

interface Callback {
    fun onResult(result: String)
}
