package app.web

/** A fragment that handles back itself; false lets the host handle it. */
interface BackPressHandler {
    fun handleBackPress(): Boolean
}
