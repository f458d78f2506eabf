/*
 * Carries one task's display fields, date and status, plus point values for on-time, late and
 * missed outcomes, which default to 3, 1 and -2.
 */
package com.draritro.yecircle

data class ChildTask(
  val id:Int,
  val icon:String,
  val title:String,
  val builtinKind:String,
  val category:String,
  val condition:String,
  val date:String,
  val status:String,
  val points:Int,
  val onTimePoints:Int = 3,
  val latePoints:Int = 1,
  val missedPoints:Int = -2,
  val successCount:Int? = null,
  val timeoutTime:String? = null,
  val completedAt:String? = null
)
