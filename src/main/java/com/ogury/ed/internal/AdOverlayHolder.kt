package com.ogury.ed.internal

import android.content.Context
import android.content.ContextWrapper
import android.view.ViewGroup
import android.widget.FrameLayout

class AdOverlayHolder(
  context: ContextWrapper,
  val rootLayout: FrameLayout,
  val ad: AdUnit
) {

  /**
   * Exposed as a plain Context, so callers cannot rely on the ContextWrapper type.
   */
  val context: Context = context

  companion object {
    /**
     * Applies the configured margins and size (in dp) to the given params, or to new
     * MATCH_PARENT params when none are given. A margin of -1 is left unchanged, and a
     * size that is not positive becomes MATCH_PARENT.
     */
    @JvmStatic
    fun applyLayoutParams(
      adLayoutParams: FrameLayout.LayoutParams?,
      layoutConfig: LayoutConfig
    ): FrameLayout.LayoutParams {
      // The given params are changed in place and the same object is returned, so the caller's own
      // params change too.
      return (adLayoutParams ?: FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT
      )).apply {
        // Only left and top margins are set here; right and bottom keep whatever the params
        // already hold.
        if (layoutConfig.marginLeft != -1) {
          leftMargin = layoutConfig.marginLeft.dpToPx()
        }
        if (layoutConfig.marginTop != -1) {
          topMargin = layoutConfig.marginTop.dpToPx()
        }
        width = if (layoutConfig.width > 0) layoutConfig.width.dpToPx() else ViewGroup.LayoutParams.MATCH_PARENT
        height = if (layoutConfig.height > 0) layoutConfig.height.dpToPx() else ViewGroup.LayoutParams.MATCH_PARENT
      }
    }
  }
}
