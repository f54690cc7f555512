package cn.galritra.baseframe.base

import androidx.lifecycle.ViewModel

/** 所有页面 ViewModel 的基类。 */
open class BaseViewModel : ViewModel()
