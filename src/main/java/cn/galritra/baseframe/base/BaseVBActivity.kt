/*
 * Builds each screen's ViewModel and ViewBinding from the subclass's generic arguments. onCreate
 * finds the two classes by reflection and gets the ViewModel from a ViewModelProvider scoped to
 * this activity. It then calls the binding's static inflate(LayoutInflater), sets the binding's
 * root as the content view, and calls initImmersionBar and then initView. Because mViewModel and
 * mBind are lateinit, subclasses can use them only from initView onward.
 */
package cn.galritra.baseframe.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.viewbinding.ViewBinding
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * ViewModel + ViewBinding 的 Activity 基类。
 *
 * 子类声明的泛型参数决定 [mViewModel] 和 [mBind] 的类型：ViewBinding 通过其静态
 * `inflate(LayoutInflater)` 创建，ViewModel 通过 [ViewModelProvider] 创建。
 */
abstract class BaseVBActivity<VM : BaseViewModel, VB : ViewBinding> : AppCompatActivity() {

    lateinit var mViewModel: VM

    lateinit var mBind: VB

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val (vmClass, vbClass) = typeArguments()
        @Suppress("UNCHECKED_CAST")
        mViewModel = ViewModelProvider(this)[vmClass as Class<VM>]
        @Suppress("UNCHECKED_CAST")
        mBind = vbClass.getMethod("inflate", LayoutInflater::class.java)
            .invoke(null, layoutInflater) as VB
        setContentView(mBind.root)
        initImmersionBar()
        initView(savedInstanceState)
    }

    /** 页面初始化，在 setContentView 之后调用。 */
    abstract fun initView(savedInstanceState: Bundle?)

    /** 标题栏 View，没有时返回 null。 */
    open fun getTitleBarView(): View? = null

    /** 沉浸式状态栏设置。 */
    protected open fun initImmersionBar() = Unit

    /** The <VM, VB> classes, read from the nearest superclass that declares them. */
    private fun typeArguments(): Pair<Class<*>, Class<*>> {
        // Walks up the superclass chain so that non-generic intermediate classes work. For
        // example, if A extends B and B extends BaseVBActivity<MyVM, MyBinding>, the first step
        // sees plain B and the second step finds the arguments.
        var type: Type? = javaClass.genericSuperclass
        while (type != null) {
            val raw = if (type is ParameterizedType) {
                // Type variables and nested parameterized types are dropped. The remaining classes
                // are matched by assignability, not by position, so argument order doesn't matter.
                val args = type.actualTypeArguments.filterIsInstance<Class<*>>()
                val vm = args.firstOrNull { BaseViewModel::class.java.isAssignableFrom(it) }
                val vb = args.firstOrNull { ViewBinding::class.java.isAssignableFrom(it) }
                if (vm != null && vb != null) return vm to vb
                type.rawType as Class<*>
            } else {
                type as Class<*>
            }
            type = raw.genericSuperclass
        }
        // If the chain reaches its top without a match, onCreate fails here with
        // IllegalStateException.
        error("${javaClass.name} declares no ViewModel and ViewBinding type arguments")
    }
}
