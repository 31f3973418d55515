/*
 * Opens a fixed room when invoked as a no-argument callback.
 */
package vip.minichat.app

internal class OpenRoomAction(private val onOpen: (Room) -> Unit, private val room: Room) : Function0<Unit> {
    override fun invoke() = onOpen(room)
}
