/*
 * Offers chainable RecyclerView setup: grid installs a GridLayoutManager and divider adds a
 * spacing decoration, and each returns the same RecyclerView.
 */
package cn.galritra.baseframe.ext

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/** 网格布局，每行 [spanCount] 列。 */
fun RecyclerView.grid(spanCount: Int): RecyclerView {
    layoutManager = GridLayoutManager(context, spanCount)
    return this
}

/** 条目间距：每个条目四周各留 4dp。 */
class DefaultDecoration : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, child: View, parent: RecyclerView, state: RecyclerView.State) {
        // Converts 4dp to pixels using the screen density and truncates, e.g. 4 × 2.75 = 11 px.
        // Because every side gets this inset, neighbouring items end up about 8dp apart.
        val half = (4 * parent.resources.displayMetrics.density).toInt()
        outRect.set(half, half, half, half)
    }
}

/** 添加条目间距，[block] 中可调整 [DefaultDecoration] 的设置。 */
fun RecyclerView.divider(block: DefaultDecoration.() -> Unit): RecyclerView {
    addItemDecoration(DefaultDecoration().apply(block))
    return this
}
