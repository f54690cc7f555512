package cn.galritra.ext

import com.tencent.mmkv.MMKV

/** 应用默认的键值存储（启动任务 "3" 初始化）。 */
fun getMmkv(): MMKV = MMKV.defaultMMKV()
