package com.velmezo.market

import java.net.URI

const val OFFICIAL_BASE_URL = ""
const val OFFICIAL_HOST = ""

internal fun parseUriOrNull(value: String): URI? =
    runCatching { URI(value.trim()) }.getOrNull()
