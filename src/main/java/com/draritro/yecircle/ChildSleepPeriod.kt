/*
 * Holds the settings of a sleep window and turns them into a display label.
 */
package com.draritro.yecircle

data class ChildSleepPeriod(
  val enabled:Boolean = false,
  val startTime:String = "",
  val endTime:String = "",
  val timezone:String = "America/Chicago",
  val crossMidnight:Boolean = false
){
  /**
   * Falls back to 未设置 unless the period is enabled and both times are non-blank.
   */
  val displayLabel:String get() = if(enabled && startTime.isNotBlank() && endTime.isNotBlank()) "$startTime—" + (if(crossMidnight) "次日" else "") + endTime else "未设置"
}
