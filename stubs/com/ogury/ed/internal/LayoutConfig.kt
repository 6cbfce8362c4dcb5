// Stand-in for the Ogury SDK's internal LayoutConfig: margins and size in dp.
package com.ogury.ed.internal

class LayoutConfig(
  val marginLeft: Int,
  val marginTop: Int,
  val width: Int,
  val height: Int
)
