/*
 * Chart axis formatter that renders every axis value as an empty label.
 */
package app.ui

import com.github.mikephil.charting.formatter.ValueFormatter

class EmptyAxisFormatter : ValueFormatter() {
    override fun getFormattedValue(value: Float): String {
        return ""
    }
}
