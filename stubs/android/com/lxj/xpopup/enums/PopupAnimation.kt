// Stand-in for the XPopup library (not served by any registry here): only the members this app calls.
package com.lxj.xpopup.enums

/** How a popup's content enters. */
enum class PopupAnimation {
    /** Slides in from the right edge while fading in. */
    ScrollAlphaFromRight,
}
