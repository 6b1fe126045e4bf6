package app.caltetor.stwrd.ui.lock

/**
 * These must equal the server's codes exactly; any other code, null included, maps to null.
 */
const val OPERATOR_REVOKED = "operator_revoked"
const val HELD_FOR_REVIEW = "held_for_review"
const val OPERATOR_REQUIRED = "operator_required"
const val ADMIN_REQUIRED = "admin_required"

/**
 * Maps a server refusal code to a sentence for the operator, or null for any other code.
 */
fun operatorRefusalMessage(code: String?): String? =
    when (code) {
        OPERATOR_REVOKED -> "Diese Bedienung ist nicht mehr berechtigt. Bitte neu anmelden."
        // Unlike a revocation, this tells the operator the entry is kept.
        HELD_FOR_REVIEW ->
            "Diese Bedienung ist nicht mehr berechtigt. Die Eingabe ist nicht verloren – " +
                "ein Bar-Admin prüft sie."
        OPERATOR_REQUIRED -> "Bitte zuerst mit PIN anmelden."
        ADMIN_REQUIRED -> "Nur für Kiosk-Admins. Bitte mit einer Admin-PIN anmelden."
        else -> null
    }
