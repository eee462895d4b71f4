package com.brabefen.luna.alarms.model

/**
 * The hub firmware's own number of a security area. AREA_1 is the area every hub starts with.
 */
enum class AreaId(val areaName: String) {
    AREA_1("Area 1"),
    AREA_2("Area 2"),
    AREA_3("Area 3"),
    AREA_4("Area 4"),
}
