// Placeholder until issue 9 lands.
package cn.galritra.network

import android.content.Context

class NetworkDiagnosticManager(context: Context, onNavigateBack: () -> Unit, onOther: () -> Unit) {
    fun startRealtimeMonitoring(callback: (Any) -> Unit) = Unit

    fun stopRealtimeMonitoring() = Unit

    fun startManualCheck(callback: (Any) -> Unit): Boolean = false

    fun setForeground(foreground: Boolean) = Unit

    fun release() = Unit
}
