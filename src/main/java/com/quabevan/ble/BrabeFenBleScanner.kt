package com.quabevan.ble

/** The scanner a [com.quabevan.ble2.BrabeFenBleManager] finds its locks with. */
interface BrabeFenBleScanner
