/*
 * The three outcomes for a classified URL: load in the app, hand to another app, or block.
 */
package com.velmezo.market

enum class NavigationAction {
    IN_APP,
    EXTERNAL_APP,
    BLOCK,
}
