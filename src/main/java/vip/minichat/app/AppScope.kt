package vip.minichat.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** 进程级后台协程作用域：不随 Activity 重建取消 */
object AppScope { val io = CoroutineScope(SupervisorJob() + Dispatchers.IO) }
