// Placeholder until issue 9 lands.
package cn.galritra.ui.activity

import androidx.appcompat.app.AppCompatActivity

class QRCodeScanActivity : AppCompatActivity()
