// Stand-in for the Ogury SDK's internal dp-to-px helper: uses the system display density, rounded.
package com.ogury.ed.internal

import android.content.res.Resources
import kotlin.math.roundToInt

fun Int.dpToPx(): Int = (this * Resources.getSystem().displayMetrics.density).roundToInt()
