/*
 * Records one day's completion counts, rate, points and minutes, each defaulting to zero.
 */
package com.draritro.yecircle

data class CompletionDay(
  val id:String,
  val date:String,
  val total:Int = 0,
  val completed:Int = 0,
  val rate:Int = 0,
  val label:String = "",
  val points:Int = 0,
  val minutes:Int = 0
)
