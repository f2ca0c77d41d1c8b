/*
 * Shared official origin constants, plus a URI parser that trims input and returns null instead of
 * throwing.
 */
package com.velmezo.market

import java.net.URI

const val OFFICIAL_BASE_URL = "https://market.velmezo.com/"
const val OFFICIAL_HOST = "market.velmezo.com"

internal fun parseUriOrNull(value: String): URI? =
    runCatching { URI(value.trim()) }.getOrNull()
