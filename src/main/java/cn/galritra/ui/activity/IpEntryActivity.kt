package cn.galritra.ui.activity

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import cn.galritra.ui.widget.RobotSelect

/** 手动输入 IP 页：输入框与历史 IP、附近机器人列表、连接。 */
class IpEntryActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { RobotSelect() }
    }
}
