/*
 * Decides how a URL is handled and which URL to start on. URLs on the official HTTPS origin stay
 * in the app. In debug builds, one configured debug origin also stays in the app. Other https,
 * mailto and tel links go to an external app, and everything else, including unparseable or
 * scheme-less text, is blocked.
 */
package com.velmezo.market

import java.net.URI
import java.util.Locale

class AppUrlPolicy(
    private val isDebugBuild: Boolean,
    debugBaseUrl: String?,
) {
    /**
     * This is null unless this is a debug build and the URL parses with a scheme and host and no
     * user info. It must also be https, or http to one of the listed local or emulator hosts.
     */
    private val debugOrigin: URI? =
        debugBaseUrl
            ?.takeIf { isDebugBuild }
            ?.let(::parseUriOrNull)
            ?.takeIf(::isSafeDebugOrigin)

    fun initialUrl(intentUrl: String?): String {
        // Only an intent URL on the official origin is used as given; anything else falls back to
        // the debug origin, then to the official base URL.
        if (intentUrl != null && parseUriOrNull(intentUrl)?.let(::isOfficialWebUrl) == true) {
            return intentUrl
        }

        return debugOrigin?.toString() ?: OFFICIAL_BASE_URL
    }

    fun classify(url: String): NavigationDecision {
        val uri = parseUriOrNull(url) ?: return NavigationDecision(NavigationAction.BLOCK, "malformed")
        val scheme = uri.scheme?.lowercase(Locale.US)
            ?: return NavigationDecision(NavigationAction.BLOCK, "missing_scheme")

        // Allowed origins are checked before the scheme switch, so an official https URL stays in
        // the app instead of being sent externally.
        if (isAllowedWebUrl(uri)) {
            return NavigationDecision(NavigationAction.IN_APP, "allowed_web_origin")
        }

        return when (scheme) {
            "https", "mailto", "tel" -> NavigationDecision(
                NavigationAction.EXTERNAL_APP,
                "external_supported_scheme",
            )

            else -> NavigationDecision(NavigationAction.BLOCK, "unsupported_scheme")
        }
    }

    fun isAllowedWebUrl(url: String): Boolean =
        parseUriOrNull(url)?.let(::isAllowedWebUrl) == true

    fun isAllowedWebUrl(uri: URI): Boolean = isOfficialWebUrl(uri) || isDebugWebUrl(uri)

    private fun isOfficialWebUrl(uri: URI): Boolean {
        val scheme = uri.scheme?.lowercase(Locale.US)
        val host = uri.host?.lowercase(Locale.US)
        val port = uri.port

        // A port of -1 means none was written, so both https with no port and https with port 443
        // pass, while port 8443 does not.
        return scheme == "https" &&
            host == OFFICIAL_HOST &&
            (port == -1 || port == 443)
    }

    private fun isDebugWebUrl(uri: URI): Boolean {
        val origin = debugOrigin
        return origin != null && sameOrigin(origin, uri)
    }

    private fun sameOrigin(left: URI, right: URI): Boolean {
        val leftScheme = left.scheme?.lowercase(Locale.US)
        val rightScheme = right.scheme?.lowercase(Locale.US)
        val leftHost = left.host?.lowercase(Locale.US)
        val rightHost = right.host?.lowercase(Locale.US)

        return leftScheme == rightScheme &&
            leftHost == rightHost &&
            effectivePort(left) == effectivePort(right)
    }

    private fun isSafeDebugOrigin(uri: URI): Boolean {
        val scheme = uri.scheme?.lowercase(Locale.US) ?: return false
        val host = uri.host?.lowercase(Locale.US) ?: return false

        if (uri.userInfo != null) {
            return false
        }
        if (scheme == "https") {
            return true
        }

        return scheme == "http" && host in setOf("localhost", "127.0.0.1", "10.0.2.2", "10.0.3.2", "::1")
    }

    private fun effectivePort(uri: URI): Int =
        if (uri.port != -1) {
            uri.port
        } else {
            when (uri.scheme?.lowercase(Locale.US)) {
                "http" -> 80
                "https" -> 443
                else -> -1
            }
        }
}
