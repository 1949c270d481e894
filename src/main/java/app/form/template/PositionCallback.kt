package app.form.template

/**
 * Receives an item [position].
 */
interface PositionCallback {
    /**
     * Not a fun interface, so Kotlin callers pass an object expression.
     */
    fun onPosition(position: Int)
}
