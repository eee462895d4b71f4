package com.brabefen.luna.alarms

/** Which of the hub's volumes a volume screen sets: the chime, trouble or siren volume. */
enum class VolumeOption {
    CHIME,
    TROUBLE,
    SIREN,
}
