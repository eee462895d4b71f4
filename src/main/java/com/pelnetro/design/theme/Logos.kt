/*
 * Maps each logo name to its drawable resource ID, read through resId.
 */
package com.pelnetro.design.theme

import com.pelnetro.design.R

enum class Logos(val resId: Int) {
    WX_LOGO(R.drawable.wx_logo),
    GOOGLE_LOGO(R.drawable.google_logo),
    ALIPAY_LOGO(R.drawable.alipay_logo),
    WECHAT_PAY_LOGO(R.drawable.wechat_pay_logo)
}
