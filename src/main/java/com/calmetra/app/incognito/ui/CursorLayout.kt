/*
 * Frame layout that stores which protocol opened the current page, starting at NONE; tests read it
 * after launch.
 */
package com.calmetra.app.incognito.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class CursorLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    enum class ViewProtocol { NONE, INCOGNITODEEPLINK, INCOGNITOHTTP }

    var viewProtocol = ViewProtocol.NONE
}
