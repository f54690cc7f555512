package cn.galritra.ui.activity

import android.hardware.Camera
import android.os.Bundle
import android.view.Surface
import android.view.SurfaceHolder
import cn.galritra.base.BaseActivity
import cn.galritra.baseframe.base.BaseViewModel
import cn.galritra.baseframe.util.Logger
import cn.galritra.data.event.ScanResultEvent
import cn.galritra.databinding.ActivityQrcodeScanBinding
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.greenrobot.eventbus.EventBus

/**
 * 扫码页：用相机预览帧识别二维码，识别到后把结果和打开时传入的来源类型（extra "evokeScanCode"）
 * 以 [ScanResultEvent] 经 EventBus 发出并关闭页面；返回则不发结果直接关闭。
 * 相机权限由打开本页的页面申请。
 */
@Suppress("DEPRECATION")
class QRCodeScanActivity : BaseActivity<BaseViewModel, ActivityQrcodeScanBinding>(),
    SurfaceHolder.Callback, Camera.PreviewCallback {

    private var typeSource = 0
    private var camera: Camera? = null
    private var previewWidth = 0
    private var previewHeight = 0
    private var surfaceReady = false
    private val reader = QRCodeReader()
    private val decoding = AtomicBoolean(false)
    private val decodeExecutor = Executors.newSingleThreadExecutor()

    override fun initView(savedInstanceState: Bundle?) {
        typeSource = intent.getIntExtra("evokeScanCode", 0)
        mBind.backButton.setOnClickListener { finish() }
        mBind.previewView.holder.addCallback(this)
    }

    override fun onResume() {
        super.onResume()
        openCamera()
    }

    override fun onPause() {
        closeCamera()
        super.onPause()
    }

    override fun onDestroy() {
        decodeExecutor.shutdownNow()
        super.onDestroy()
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        surfaceReady = true
        startPreview()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        surfaceReady = false
        camera?.stopPreview()
    }

    /** 打开后置相机（没有时用第一个相机），预览方向随屏幕方向。 */
    private fun openCamera() {
        if (camera != null) return
        val info = Camera.CameraInfo()
        val ids = 0 until Camera.getNumberOfCameras()
        val id = ids.firstOrNull { Camera.getCameraInfo(it, info); info.facing == Camera.CameraInfo.CAMERA_FACING_BACK }
            ?: ids.firstOrNull()
        if (id == null) {
            Logger.w(TAG, "没有可用的相机")
            return
        }
        Camera.getCameraInfo(id, info)
        val opened = try {
            Camera.open(id)
        } catch (e: RuntimeException) {
            Logger.e(TAG, "打开相机失败", e)
            return
        }
        val parameters = opened.parameters
        if (Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE in parameters.supportedFocusModes.orEmpty()) {
            parameters.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
            opened.parameters = parameters
        }
        previewWidth = parameters.previewSize.width
        previewHeight = parameters.previewSize.height
        val degrees = when (windowManager.defaultDisplay.rotation) {
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }
        opened.setDisplayOrientation(
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) (360 - (info.orientation + degrees) % 360) % 360
            else (info.orientation - degrees + 360) % 360
        )
        opened.setPreviewCallback(this)
        camera = opened
        startPreview()
    }

    private fun startPreview() {
        val camera = camera ?: return
        if (!surfaceReady) return
        try {
            camera.setPreviewDisplay(mBind.previewView.holder)
            camera.startPreview()
        } catch (e: Exception) {
            Logger.e(TAG, "相机预览失败", e)
        }
    }

    private fun closeCamera() {
        camera?.apply {
            setPreviewCallback(null)
            stopPreview()
            release()
        }
        camera = null
    }

    /** 预览帧（NV21）在后台识别，上一帧未识别完时丢弃本帧。 */
    override fun onPreviewFrame(data: ByteArray, camera: Camera) {
        if (!decoding.compareAndSet(false, true)) return
        val width = previewWidth
        val height = previewHeight
        decodeExecutor.execute {
            try {
                decodeFrame(data, width, height)
            } finally {
                decoding.set(false)
            }
        }
    }

    /**
     * 从一帧亮度数据（NV21 帧的前 width*height 字节即为亮度）识别二维码；识别到时发出结果并关闭页面。
     * 返回是否识别到。
     */
    internal fun decodeFrame(luminance: ByteArray, width: Int, height: Int): Boolean {
        val source = PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false)
        val text = try {
            reader.decode(BinaryBitmap(HybridBinarizer(source)), HINTS).text
        } catch (e: ReaderException) {
            null
        } finally {
            reader.reset()
        }
        if (text == null) return false
        runOnUiThread { deliver(text) }
        return true
    }

    private fun deliver(scanResult: String) {
        if (isFinishing) return
        Logger.i(TAG, "扫码结果: $scanResult, typeSource=$typeSource")
        EventBus.getDefault().post(ScanResultEvent(scanResult, typeSource))
        finish()
    }

    companion object {
        private const val TAG = "QRCodeScanActivity"
        private val HINTS = mapOf(
            DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
            DecodeHintType.TRY_HARDER to true,
        )
    }
}
