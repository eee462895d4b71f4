package com.brabefen.luna.ui.setup.brabeFenAccessV2.amazon

/** The base of the key service's result screens, under the name they extend it by. */
typealias BrabeFenAccessV2SetupBaseFragment = BaseByAmazonFragment
