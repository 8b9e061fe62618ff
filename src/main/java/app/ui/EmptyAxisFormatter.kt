package app.ui

class EmptyAxisFormatter : k2.c_2() {
    /**
     * Every value, including zero and negatives, maps to the same empty label.
     */
    override fun a(value: Float): String {
        return ""
    }
}
