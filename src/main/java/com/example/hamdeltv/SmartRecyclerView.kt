package com.example.hamdeltv

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Focus goes to a child when one can take it; the list itself stays focusable so focus has
 * somewhere to land when it has no items.
 */
class SmartRecyclerView @JvmOverloads constructor (
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : RecyclerView(context, attrs, defStyle) {

    init {
        // فوکوس ابتدا به آیتم‌ها داده می‌شود و فقط در نبود آن‌ها به خود لیست
        descendantFocusability = FOCUS_AFTER_DESCENDANTS
        isFocusable = true
        isFocusableInTouchMode = true

        // غیرفعال کردن انیمیشن‌های سیستمی که ممکن است فوکوس را پرت کنند
        itemAnimator = null
    }

    // A child that takes focus while a layout is pending; onLayout below records it afterwards.
    private var pendingChildFocus: Pair<View, View?>? = null

    // جلوگیری از ریکوئست فوکوس آیتم‌ها تا پایان لیاوت
    override fun requestChildFocus(child: View, focused: View?) {
        // While a layout is pending, child focus requests are held back, and onLayout below hands
        // on the latest one afterwards.
        if (isLayoutRequested) { pendingChildFocus = child to focused; return }
        super.requestChildFocus(child, focused)
    }

    // بازگرداندن فوکوس به نمای قبلی پس از لیاوت
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // The focused view is read before layout so that, if layout took its focus, it can request
        // it again.
        val focusedChild = findFocus()
        super.onLayout(changed, l, t, r, b)
        if (focusedChild != null && !focusedChild.hasFocus()) {
            focusedChild.requestFocus()
        }
        // The layout flag is still set here, so the held request goes to super directly.
        pendingChildFocus?.let { (child, focused) ->
            pendingChildFocus = null
            if (child.parent === this && focused?.hasFocus() != false) super.requestChildFocus(child, focused)
        }
    }

    // رفع مشکل فوکوس پریدن در لیست‌های افقی
    override fun focusSearch(focused: View?, direction: Int): View? {
        val lm = layoutManager
        if (focused != null && lm != null) {
            val pos = lm.getPosition(focused)
            // With no adapter the count is 0, so the last-item check compares against -1.
            val count = adapter?.itemCount ?: 0

            // اگر در آخرین آیتم هستیم و کاربر دکمه فلش راست را زده، فوکوس تغییر نکند
            if (direction == View.FOCUS_RIGHT && pos == count - 1) return focused
        }
        return super.focusSearch(focused, direction)
    }
}
