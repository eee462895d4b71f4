package connection

/** The stage of a device's connection after its Wi-Fi setup, as a progress screen shows it. */
enum class ConnectStage {
    Connecting,
    Progressing,
    Rebooting,
}
