/*
 * Provides a Save button for a room note that sends the trimmed text to the API and then closes
 * the note dialog. Only if the API call succeeds does it update the shown name and report the new
 * note to the callback.
 */
package vip.minichat.app

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ChatScreenNoteButton(
    private val scope: CoroutineScope,
    private val room: Room,
    private val onNoteChanged: (String, String) -> Unit,
    private val text: MutableState<String>,
    private val displayName: MutableState<String>,
    private val showNote: MutableState<Boolean>,
) {
    @Composable
    fun Content() {
        val onClick = remember(scope, room, onNoteChanged) {
            {
                // Trimmed before launching, so later edits to the text field don't change what is
                // saved. For example, "  Bob " is saved as "Bob".
                val t = text.value.trim()
                scope.launch {
                    runCatching { Api.setNote(room.id, t) }
                        .onSuccess {
                            runCatching {
                                // A blank note such as "   " trims to "", so the name falls back
                                // to the room's raw name.
                                displayName.value = if (t.isEmpty()) room.rawName else t
                                onNoteChanged(room.id, t)
                            }
                        }
                }
                // Runs right after launching, so the dialog closes without waiting for the save.
                showNote.value = false
            }
        }
        TextButton(
            onClick = onClick,
            content = { Text("Save") }
        )
    }
}
