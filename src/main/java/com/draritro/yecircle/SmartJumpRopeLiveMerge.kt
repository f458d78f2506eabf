package com.draritro.yecircle

/** The day's total after a live reading, and the hardware count that becomes the new baseline. */
data class SmartJumpRopeLiveMerge(val totalCount: Int, val lastHardwareCount: Int)
