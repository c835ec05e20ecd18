package app.view

/** Told by a shown fragment that its views changed, so the host can refresh its own. */
interface ViewUpdater {
    fun update()
}
