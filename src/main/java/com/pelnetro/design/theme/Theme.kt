package com.pelnetro.design.theme

/**
 * Sealed, so a when over Theme covers all three themes without an else.
 */
sealed class Theme(
    val colorPalette: ColorPalette,
    val dimensSpecification: DimenSpecification,
    val typography: MainTypography
) {
    /**
     * Pairs the BRABEFEN palette with YALE_GLOBAL dimensions.
     */
    object YaleGlobal: Theme(ColorPalette.BRABEFEN, DimenSpecification.YALE_GLOBAL, mainTypography())
    object YaleChina: Theme(ColorPalette.YALE_CHINA, DimenSpecification.YALE_CHINA, mainTypography())
    object GatemanGlobal: Theme(ColorPalette.GATEMAN_GLOBAL, DimenSpecification.GATEMAN_GLOBAL, mainTypography())
}
