/*
 * Pairs a sleep period with a countdown and a wake time, and formats the countdown as a clock
 * string.
 */
package com.draritro.yecircle

data class ChildSleepSnapshot(
  val period:ChildSleepPeriod,
  val remainingSeconds:Int,
  val wakeAtLocal:String
){
  val remainingLabel:String get(){
    // Negative remainders show as 00:00:00; for example, 3725 seconds gives 01:02:05.
    val secondsValue = remainingSeconds.coerceAtLeast(0)
    val hours = secondsValue / 3600
    val minutes = (secondsValue % 3600) / 60
    val seconds = secondsValue % 60
    fun two(value:Int) = if(value < 10) "0$value" else value.toString()
    return "${two(hours)}:${two(minutes)}:${two(seconds)}"
  }
}
