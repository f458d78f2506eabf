package com.draritro.yecircle

/** The rope's own records of one day, added up. */
data class SmartJumpRopeHardwareDayTotals(val count: Int, val durationSeconds: Int)
