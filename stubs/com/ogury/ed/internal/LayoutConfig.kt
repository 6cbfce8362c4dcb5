// Stand-in for the Ogury SDK's internal LayoutConfig: margins and size in dp.
package com.ogury.ed.internal

class LayoutConfig(
  var marginLeft: Int,
  var marginTop: Int,
  var width: Int,
  var height: Int
)
