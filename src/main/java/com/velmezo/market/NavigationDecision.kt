/*
 * Pairs a navigation outcome with a short reason code.
 */
package com.velmezo.market

data class NavigationDecision(
    val action: NavigationAction,
    val reason: String,
)
