// Stand-in for the XPopup library (not served by any registry here): only the members this app calls.
package com.lxj.xpopup.core

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.FrameLayout

/** A popup whose content sits in the middle of the window. */
abstract class CenterPopupView(context: Context) : BasePopupView(context) {
    override fun addContentView() {
        popupImplView = LayoutInflater.from(context).inflate(getImplLayoutId(), this, false)
        addView(popupImplView, FrameLayout.LayoutParams(popupImplView.layoutParams).apply { gravity = Gravity.CENTER })
    }
}
