/*
 * An AppCompatEditText whose only change is that onCreateInputConnection returns null. Everything
 * else, including setting text from code, is inherited unchanged.
 */
package com.example.giantcollar.tv.widget

import android.content.Context
import android.util.AttributeSet
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import androidx.appcompat.widget.AppCompatEditText

/**
 * 不提供 InputConnection，输入法（IME）无法向此输入框输入。
 */
class TvEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatEditText(context, attrs) {

    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection? {
        // 返回 null，输入法无法连接此输入框
        return null
    }
}
