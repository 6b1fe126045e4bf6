/*
 * Gates admin-only screens on the active operator's is_admin flag, read from a Koin-injected
 * LockController. The operator is collected as state, so a change of operator recomposes the gate
 * and shows or removes the refusal. The wrapped content is composed in every case: blurred and
 * covered by a refusal card for non-admins, plain for admins. The caller's onCancel is the only
 * exit the refusal offers.
 */
package app.caltetor.stwrd.ui.lock

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.caltetor.stwrd.ui.bar.PillButton
import app.caltetor.stwrd.ui.theme.KioskIcons
import app.caltetor.stwrd.ui.theme.StewardColors
import app.caltetor.stwrd.ui.theme.StewardShape

/**
 * Step-up auth: allow only when [LockController.activeOperator] holds is_admin.
 * If the active operator is an admin, show [content].
 * Otherwise blur [content] and show a modal refusal with a back button.
 */
@Composable
fun AdminGate(
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val lockController: LockController = org.koin.compose.koinInject()
    val operator by lockController.activeOperator.collectAsState()
    // A null operator (nobody logged in) or a false flag both make isAdmin false, because the
    // null-safe access yields null and null == true is false.
    val isAdmin = operator?.is_admin == true
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // content() is called whether or not the operator is an admin, so it keeps its composition
        // and state while refused. Only the 10.dp blur differs, and 0.dp leaves it sharp.
        Box(Modifier.fillMaxSize().blur(if (isAdmin) 0.dp else 10.dp)) { content() }
        if (!isAdmin) {
            // The refusal is declared after the content inside the same Box, so it is drawn on top
            // and covers it.
            AdminRefused(operatorName = operator?.name, onCancel = onCancel)
        }
    }
}

@Composable
private fun AdminRefused(operatorName: String?, onCancel: () -> Unit) {
    // A modal backdrop: a semi-transparent surface950 and a card. The pointer input handler
    // keeps clicks from reaching the (blurred) content behind.
    Box(
        Modifier
            .fillMaxSize()
            .background(StewardColors.surface950.copy(alpha = 0.85f))
            // Catch pointer events so that they don't reach the content behind.
            .pointerInput(Unit) {  },
        contentAlignment = Alignment.Center,
    ) {
        // widthIn caps the width before fillMaxWidth, and padding comes after both. On a wide
        // screen, the 420.dp slot therefore holds a card of 420 − 2×24 = 372.dp. On a 300.dp
        // screen, the card is 252.dp.
        Surface(
            modifier = Modifier
                .widthIn(max = 420.dp)
                .fillMaxWidth()
                .padding(24.dp),
            shape = StewardShape.container,
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
        ) {
            Column(
                Modifier.padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(
                    Modifier.size(52.dp).clip(CircleShape).background(StewardColors.brand.copy(alpha = 0.15f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(KioskIcons.lock, contentDescription = null, modifier = Modifier.size(26.dp), tint = StewardColors.brand)
                }
                Text("Keine Berechtigung", color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.headlineSmall)
                // A blank name such as "  " counts as no name, so the generic text asking the user
                // to log in is shown.
                val who = operatorName?.takeIf { it.isNotBlank() }
                Text(
                    if (who != null) "$who darf Bar-Veranstaltungen nicht verwalten. Bestand, Einkauf und Verkaufsartikel sind nur für die Bar-Leitung. Die Berechtigung vergibt der Verein in der Mitgliederverwaltung."
                    else "Bestand, Einkauf und Verkaufsartikel sind nur für die Bar-Leitung. Bitte zuerst anmelden.",
                    color = StewardColors.textSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The button only calls onCancel. The gate changes no state itself, so leaving the
                // screen is up to the caller.
                PillButton("Zurück", onCancel, Modifier.fillMaxWidth())
            }
        }
    }
}
