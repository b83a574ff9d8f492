package net.melsavo.app.ui.auth

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

// Menu content of the `ExposedDropdownMenu` in `LocalityDropdown` (AuthScreen).
@Composable
internal fun ColumnScope.LocalityDropdownItems(
    filtered: List<String>,
    onCityChange: (String) -> Unit,
    expandedDelegate: MutableState<Boolean>,
) {
    // Writing through this delegate updates the caller's state, so setting it false closes the
    // menu the caller owns.
    var expanded by expandedDelegate

    // An empty list shows no items.
    for (city in filtered) {
        // A click reports the raw value rather than the shown label, then collapses the menu.
        DropdownMenuItem(
            text = {
                Text(text = when {
                    // State names get their own label, everything else is shown as a city name.
                    city in net.melsavo.app.ui.theme.GeorgianStrings.STATES_EN ->
                        net.melsavo.app.ui.theme.GeorgianStrings.stateLabel(city)
                    else -> net.melsavo.app.ui.theme.GeorgianStrings.cityName(city)
                })
            },
            onClick = {
                onCityChange(city)
                expanded = false
            },
        )
    }
}
