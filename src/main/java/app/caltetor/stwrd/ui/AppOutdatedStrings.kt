package app.caltetor.stwrd.ui

/**
 * Texte des „App veraltet"-Hinweises.
 */
class AppOutdatedStrings(
    val title: String = "Bitte App aktualisieren",
    val body: String =
        "Diese Version der stwrd-App wird vom Server nicht mehr unterstützt. " +
            "Bitte die aktuelle stwrd-App auf diesem Gerät installieren. " +
            "Danach verbindet sich das Gerät von selbst wieder – " +
            "ein neuer Setup-Code ist nicht nötig.",
    val bodyUnpaired: String =
        "Diese Version der stwrd-App wird vom Server nicht mehr unterstützt. " +
            "Bitte die aktuelle stwrd-App auf diesem Gerät installieren und " +
            "danach den Setup-Code eingeben – er bleibt gültig.",
    val installed: (String) -> String = { versionLabel -> "Installierte Version: $versionLabel" },
    val unsynced: (Int) -> String = { count ->
        if (count == 1) {
            "1 Eintrag wartet noch auf die Übertragung. Er bleibt erhalten und wird " +
                "nach dem Update gesendet."
        } else {
            "$count Einträge warten noch auf die Übertragung. Sie bleiben erhalten und " +
                "werden nach dem Update gesendet."
        }
    },
    val retry: String = "Erneut versuchen",
)
