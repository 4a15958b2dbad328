/*
 * Row label for the power picker button: an empty friend means the base game, otherwise it shows
 * the FriendArt display name.
 */
package com.brivodex.tv

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.PowerPickerButtonLabel(friend: String) {
    Text(
        if (friend.isEmpty()) {
            "Play the base game"
        } else {
            "Choose ${FriendArt.displayName(friend)}"
        }
    )
}
