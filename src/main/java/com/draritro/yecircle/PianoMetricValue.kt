/*
 * Holds one metric as label, value and target strings, plus whether it was met.
 */
package com.draritro.yecircle

internal data class PianoMetricValue(
    val label: String,
    val value: String,
    val target: String,
    val met: Boolean
)
