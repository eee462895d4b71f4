package com.pelnetro.design.animations

/** The transition animations of the window control: WA_<from>_<to> between window positions. */
enum class LottieAnimation {
    WA_OPEN_CLOSE,
    WA_OPEN_VENT,
    WA_OPEN_HALF,
    WA_CLOSE_OPEN,
    WA_CLOSE_VENT,
    WA_CLOSE_HALF,
    WA_VENT_OPEN,
    WA_VENT_CLOSE,
    WA_VENT_HALF,
    WA_HALF_OPEN,
    WA_HALF_CLOSE,
    WA_HALF_VENT,
    WA_MIX_OPEN,
    WA_MIX_CLOSE,
    WA_MIX_VENT,
    WA_MIX_HALF,
}
