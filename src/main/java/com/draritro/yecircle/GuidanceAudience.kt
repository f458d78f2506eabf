package com.draritro.yecircle

/** Whose guidance messages: apiValue is the audience that /guidance takes. */
enum class GuidanceAudience(val apiValue: String) {
    /**
     * The lowercase strings, not the constant names, are what the server receives.
     */
    PARENT("parent"),
    CHILD("child")
}
