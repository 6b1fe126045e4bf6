/*
 * Turns each SetupProblem into the sentence shown to the operator. Every message is an immutable
 * String constructor property, and text() picks the property that matches the given problem. The
 * companion object builds two shared instances: german, which uses only the defaults, and english,
 * which passes all 17 arguments. A caller picks one instance and passes it whatever problem
 * provisioning reported. Nothing changes after construction, so the order of calls does not
 * matter.
 */
package app.caltetor.stwrd.ui.provisioning

/**
 * Every error message the operator can see when setup does not run through.
 *
 * Plain language only. Each message names what happened and says what to check. Where
 * the setup code stays valid the message says so; where a code really is gone, the
 * message says that instead.
 *
 * [text] is an exhaustive `when`: adding a [SetupProblem] forces a message here.
 *
 * Plain constructor parameters with German defaults; [english] overrides all of them.
 */
class SetupErrorStrings(
    val emptyCode: String = "Bitte den Setup-Code eingeben.",
    val offline: String = "Keine Verbindung zum Server. Bitte WLAN prüfen.",
    val timeout: String = "Der Server antwortet gerade nicht. Bitte gleich noch einmal versuchen.",
    val incompatible: String =
        "Diese App-Version passt nicht zum Server. Bitte die aktuelle stwrd-App installieren.",
    val outdated: String =
        "Diese App-Version wird nicht mehr unterstützt. Bitte die aktuelle stwrd-App " +
            "installieren. Der Setup-Code bleibt gültig.",
    val codeMalformed: String =
        "Ein Setup-Code besteht aus sechs Wörtern mit Bindestrichen. Bitte Wort für Wort " +
            "mit dem Code im Web-Portal vergleichen.",
    val codeUnknown: String =
        "Diesen Setup-Code kennt der Server nicht. Bitte jedes Wort prüfen oder im " +
            "Web-Portal einen neuen Code erzeugen.",
    val codeSpent: String =
        "Dieser Setup-Code wurde schon verwendet oder ist abgelaufen. Bitte im Web-Portal " +
            "unter „Bar-Geräte“ einen neuen erzeugen.",
    val clubNotApproved: String =
        "Der Verein ist noch nicht freigeschaltet. Bar-Geräte lassen sich erst danach " +
            "einrichten. Der Setup-Code bleibt gültig.",
    val barInactive: String =
        "Die Bar ist für diesen Verein nicht eingeschaltet. Bitte im Web-Portal einschalten " +
            "und den Code dann noch einmal eingeben.",
    val appRequest: String =
        "Die App hat eine Anfrage geschickt, die der Server nicht lesen kann. Bitte noch " +
            "einmal versuchen oder die aktuelle stwrd-App installieren.",
    val deviceRejected: String =
        "Der Server konnte dieses Gerät nicht anlegen. Bitte im Web-Portal unter " +
            "„Bar-Geräte“ ein neues Gerät mit einem kürzeren Namen anlegen und dessen " +
            "Setup-Code eingeben.",
    val tooManyAttempts: String =
        "Zu viele Einrichtungsversuche aus diesem Netz. Bitte in einer Stunde noch einmal " +
            "versuchen.",
    val serverFailed: String =
        "Auf dem Server ist ein Fehler aufgetreten. Bitte gleich noch einmal versuchen.",
    val rejected: String =
        "Der Server hat diesen Setup-Code nicht angenommen. Bitte im Web-Portal einen neuen " +
            "erzeugen und es noch einmal versuchen.",
    val incomplete: String =
        "Die Registrierung kam unvollständig zurück. Bitte im Web-Portal einen neuen " +
            "Setup-Code erzeugen und es noch einmal versuchen.",
    val noSecureKey: String =
        "Dieses Gerät kann den Geräteschlüssel nicht sicher speichern. Ein Linux-Rechner " +
            "braucht dafür ein TPM 2.0 und systemd 256 oder neuer.",
) {
    /** The message for [problem] in this set's language. */
    fun text(problem: SetupProblem): String = when (problem) {
        // Each branch returns exactly one property. A partial override mixes languages:
        // SetupErrorStrings(offline = "No connection.") returns English for Offline but German for
        // the other 16 problems.
        SetupProblem.EmptyCode -> emptyCode
        SetupProblem.Offline -> offline
        SetupProblem.Timeout -> timeout
        SetupProblem.Incompatible -> incompatible
        // Outdated and Incompatible both ask for the current app. Only the Outdated message adds
        // that the setup code stays valid, so the operator knows not to create a new one.
        SetupProblem.Outdated -> outdated
        SetupProblem.CodeMalformed -> codeMalformed
        SetupProblem.CodeUnknown -> codeUnknown
        // CodeUnknown and CodeSpent lead to different next steps. The unknown message first asks
        // the operator to check each word for a typo. The spent message goes straight to creating
        // a new code under "Bar devices", because the old one can never work again.
        SetupProblem.CodeSpent -> codeSpent
        // Like Outdated, this message says the code stays valid. The operator should wait for
        // approval and then reuse the same code rather than create a new one.
        SetupProblem.ClubNotApproved -> clubNotApproved
        // The message asks the operator to enter the code again after switching the bar on. It
        // does not ask for a new code.
        SetupProblem.BarInactive -> barInactive
        SetupProblem.AppRequest -> appRequest
        SetupProblem.DeviceRejected -> deviceRejected
        // The one-hour wait is fixed text in both languages. It is not taken from any value in the
        // server's answer.
        SetupProblem.TooManyAttempts -> tooManyAttempts
        SetupProblem.ServerFailed -> serverFailed
        // Rejected and Incomplete both send the operator to the web portal for a new code. Their
        // messages differ only in what they say went wrong.
        SetupProblem.Rejected -> rejected
        SetupProblem.Incomplete -> incomplete
        // This is the only message about the device itself rather than the code or the server. It
        // names the Linux requirements that the text spells out.
        SetupProblem.NoSecureKey -> noSecureKey
    }

    // Both instances are created once and then shared. Because every property is a read-only
    // String, handing the same object to many callers changes nothing.
    companion object {
        /**
         * Calls the constructor with no arguments, so every message is the German default. It
         * holds the same text as any fresh SetupErrorStrings().
         */
        val german = SetupErrorStrings()

        /** The same messages in English. */
        val english = SetupErrorStrings(
            emptyCode = "Please enter the setup code.",
            offline = "No connection to the server. Please check the Wi-Fi.",
            timeout = "The server is not answering right now. Please try again in a moment.",
            incompatible = "This app version does not work with the server. " +
                "Please install the current stwrd app.",
            outdated = "This app version is no longer supported. Please install the current " +
                "stwrd app. The setup code stays valid.",
            codeMalformed = "A setup code is six words joined by hyphens. Please compare it " +
                "word by word with the code in the web portal.",
            codeUnknown = "The server does not know this setup code. Please check every word, " +
                "or create a new code in the web portal.",
            codeSpent = "This setup code has already been used or has expired. Please create " +
                "a new one under “Bar devices” in the web portal.",
            clubNotApproved = "The club has not been approved yet. Bar devices can be set up " +
                "once it is approved. The setup code stays valid.",
            barInactive = "The bar is not switched on for this club. Please switch it on in " +
                "the web portal, then enter the code again.",
            appRequest = "The app sent a request the server cannot read. Please try again, " +
                "or install the current stwrd app.",
            deviceRejected = "The server could not add this device. Please create a new device " +
                "with a shorter name under “Bar devices” in the web portal and enter its setup " +
                "code.",
            tooManyAttempts = "Too many setup attempts from this network. Please try again in " +
                "an hour.",
            serverFailed = "The server ran into an error. Please try again in a moment.",
            rejected = "The server did not accept this setup code. Please create a new one in " +
                "the web portal and try again.",
            incomplete = "The registration came back incomplete. Please create a new setup " +
                "code in the web portal and try again.",
            noSecureKey = "This device cannot store the device key safely. A Linux computer " +
                "needs a TPM 2.0 and systemd 256 or newer for it.",
        )
    }
}
