/*
 * Builds the robot selection screen: a gradient backdrop with a logo, a Wi-Fi status badge in the
 * bottom-left corner, and a 320 dp panel on the right that slides in shortly after the screen
 * appears. In the panel the user types an IPv4 address into four boxes. The address is checked by
 * validateIpAddress, handed to RobotSelectViewModel to connect, and saved in MMKV under "ip_input"
 * so it is prefilled next time. Below the boxes, devices from the view model's listData flow
 * appear as tappable rows that connect the same way; until any arrive, a looping search animation
 * is shown. WifiView polls the current Wi-Fi state every two seconds and offers a shortcut to the
 * system Wi-Fi settings.
 */
package cn.galritra.ui.widget

import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.galritra.R
import cn.galritra.data.bridge.AuboBridgeData.DeviceInfoByUDP
import cn.galritra.ext.getMmkv
import cn.galritra.util.clickableLimit
import cn.galritra.util.WifiStateManager
import cn.galritra.util.fastClick
import cn.galritra.viewmodel.RobotSelectViewModel
import com.hjq.toast.ToastUtils
import kotlinx.coroutines.delay

const val CONNECT_STATUS_DISCONNECTED = 1
const val CONNECT_STATUS_CONNECTING = 2

@Composable
fun RobotSelect() {

    // viewModel() returns the instance kept by the current ViewModelStoreOwner, so the device list
    // and connect calls keep their state across recompositions.
    val model: RobotSelectViewModel = viewModel()
    val context = LocalContext.current

    // 控制 IP 输入地址的状态
    var ipAddressState by remember { mutableStateOf("0.0.0.0") }
    // Holds the devices shown in the panel list. It is only replaced by a non-empty listData value
    // (see the effect at the end), so an empty emission leaves the last shown devices in place.
    var endDevices by remember { mutableStateOf<List<DeviceInfoByUDP>>(emptyList()) }
    Box(modifier = Modifier.fillMaxSize()) {
        // When false, the panel sits 320 dp to the right, exactly its own width, so it is off
        // screen, and the logo is centred. When true, the panel slides to 0 over 400 ms and the
        // logo moves 200 dp left over 660 ms, so the logo keeps moving after the panel has
        // stopped.
        var showBoxAnimation by remember { mutableStateOf(false) }

        // 动画化盒子位置
        val boxOffsetX by animateDpAsState(
            targetValue = if (showBoxAnimation) 0.dp else 320.dp,
            animationSpec = tween(400, easing = FastOutSlowInEasing),
            label = ""
        )
        val imageOffsetX by animateDpAsState(
            targetValue = if (showBoxAnimation) (-200).dp else 0.dp,
            animationSpec = tween(660, easing = FastOutSlowInEasing),
            label = ""
        )
        // 在首次加载时触发动画
        LaunchedEffect(true) {
            // The 350 ms pause lets the first frames show the centred logo before the slide
            // starts; the key true never changes, so this runs once per entry into composition.
            delay(350)
            showBoxAnimation = true
        }

        // 设置渐变背景
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.horizontalGradient(
                        colors = listOf(
                            Color(0xFF123065),
                            Color(0xFF0D2348)
                        )
                    )
                )
        ) {
            // The logo is centred in the full-screen backdrop and moved only by imageOffsetX.
            Image(
                painter = painterResource(R.mipmap.icon_home_load_logo),
                contentDescription = "",
                modifier = Modifier
                    .wrapContentSize()
                    .align(Alignment.Center)
                    .offset(x = imageOffsetX, y = 0.dp), // 添加动画
                contentScale = ContentScale.FillBounds
            )
        }
        // WifiView fills the whole screen and is drawn after the backdrop, so its badge sits above
        // the gradient and below the sliding panel, which is drawn later.
        WifiView()

        // Box 位置
        Box(
            modifier = Modifier
                .offset(x = boxOffsetX, y = 0.dp)
                .width(320.dp)
                .clip(
                    RoundedCornerShape(
                        topStart = 12.dp,
                        topEnd = 0.dp,
                        bottomEnd = 0.dp,
                        bottomStart = 12.dp
                    )
                )
                .fillMaxHeight()
                .align(Alignment.CenterEnd)
                .background(Color(0xFF193862))
        ) {
            Column(modifier = Modifier.fillMaxWidth()) {
                var showSetControlIpDialog by remember {
                    mutableStateOf(false)
                }
                // 可用设备顶部栏
                Row(
                    modifier = Modifier
                        .background(Color(0xFF295EA3), shape = RoundedCornerShape(topStart = 11.dp))
                        .padding(16.dp)
                        .fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        "可用设备:",
                        color = Color.White,
                        fontSize = 16.sp,
                        modifier = Modifier
                            .weight(1f)
                            .fastClick(minDuration = 300L) {
                                showSetControlIpDialog = true
                            }
                    )


                    Box(
                        modifier = Modifier
                            .wrapContentSize()
                            .clickableLimit(minDuration = 300L) {
                            }
                    ) {
                        Image(
                            painter = painterResource(R.mipmap.ic_guide_refresh_equipment),
                            contentDescription = null,
                            modifier = Modifier
                                .width(21.dp)
                                .height(21.dp)
                        )
                    }
                }
                val lastIpAddress: String = getMmkv().decodeString("ip_input", "0.0.0.0") ?: "0.0.0.0"
                ipAddressState =lastIpAddress
                // MultiInputIpAddressField remembers its four parts from the first initialIp it
                // receives, so later changes to ipAddressState do not refill the boxes.
                MultiInputIpAddressField(
                    initialIp = ipAddressState, // 默认初始字段
                    onIpChange = { newIp ->
                        ipAddressState = newIp
                    },
                    onConnectClick = { ipAddress ->
                        model.setSelectIP(ipAddress)
                        model.connectDevice(ipAddress,context)
                        getMmkv().encode("ip_input", ipAddress)
                    }
                )
                // Empty means no device has been received yet; the placeholder animation runs at
                // 80 ms per frame, a full 20-frame loop every 1.6 s.
                if (endDevices.isEmpty()) {
                    Column (
                        modifier = Modifier
                            .wrapContentHeight()
                            .fillMaxWidth()
                    ) {
                        Spacer(modifier = Modifier.height(147.dp))
                        AnimatedImage(modifier= Modifier.align(Alignment.CenterHorizontally),80)
                        Text(
                            "自动搜索附近设备中...",
                            fontSize = 13.sp,
                            color = Color.White,
                            textAlign = TextAlign.Center,
                            modifier = Modifier
                                .align(Alignment.CenterHorizontally)
                                .padding(top = 11.dp)
                        )
                        Text(
                            "请确保已打开WLAN网络，并连接到设备创建的WLAN网络",
                            fontSize = 11.sp,
                            color = Color(0xFFC9CDD4),
                            textAlign = TextAlign.Center,
                            modifier = Modifier
                                .align(Alignment.CenterHorizontally)
                                .padding(top = 5.dp)
                        )
                    }
                } else {
                    // Rows are keyed by position, so when the list changes, row state is matched
                    // by index rather than by device.
                    LazyColumn {
                        items(endDevices.size, key = { index -> index }) { index ->
                            robotConnectItem(endDevices[index],model)
                        }
                    }
                }

            }
        }
    }


    // The constant key starts fetching once when RobotSelect enters composition; recompositions do
    // not restart it.
    LaunchedEffect("searchLaunchedEffect") {
        model.startFetchingRobotList()
    }

    // collectAsState turns the view model's flow into Compose state, so the effect below sees each
    // new list.
    val listData by model.listData.collectAsState()

    // Restarts whenever listData changes and copies it into endDevices only when non-empty; for
    // example, [A, B] followed by [] leaves A and B on screen.
    LaunchedEffect(listData) {
        if (listData.isNotEmpty()) {
            endDevices = listData
        }
    }
}


/**
 * Loops through 20 drawables by index, advancing one frame every frameInterval milliseconds. The
 * painters are resolved again on each recomposition, while currentIndex is remembered so the
 * position survives.
 */
@Composable
fun AnimatedImage(
    modifier: Modifier,
    /** 每一帧之间的时间间隔，单位为毫秒（ms） */
    frameInterval: Int,
) {

    var currentIndex by remember { mutableStateOf(0) }
    val imageList = listOf(
        R.drawable.img_search_01,
        R.drawable.img_search_02,
        R.drawable.img_search_03,
        R.drawable.img_search_04,
        R.drawable.img_search_05,
        R.drawable.img_search_06,
        R.drawable.img_search_07,
        R.drawable.img_search_08,
        R.drawable.img_search_09,
        R.drawable.img_search_10,
        R.drawable.img_search_11,
        R.drawable.img_search_12,
        R.drawable.img_search_13,
        R.drawable.img_search_14,
        R.drawable.img_search_15,
        R.drawable.img_search_16,
        R.drawable.img_search_17,
        R.drawable.img_search_18,
        R.drawable.img_search_19,
        R.drawable.img_search_20,
    ).map {
        painterResource(it)
    }


    // The Unit key keeps a single loop for the lifetime of this composable; it ends only when the
    // composable leaves composition and its coroutine is cancelled.
    LaunchedEffect(Unit) {
        while (true) {
            // Advances before waiting, so frame 0 gives way to frame 1 as soon as the effect
            // starts; the modulo wraps the last frame back to the first, e.g. (19 + 1) % 20 = 0.
            currentIndex = (currentIndex + 1) % imageList.size
            delay(frameInterval.toLong())// 设置动画帧速率
        }
    }


    Image(
        painter = imageList[currentIndex],
        contentDescription = null,
        modifier = modifier
    )
}

/**
 * Returns the first run in input that looks like a version: digits with optional dot groups, then
 * an optional hyphen suffix that may carry one dot number and a plus tag. For example, "app
 * v1.2.3-beta" yields "1.2.3-beta", "build 7" yields "7", and text with no digit yields null.
 */
fun extractVersion(input: String): String? {
    val regex = Regex("[0-9]+(\\.[0-9]+)*(-[a-zA-Z0-9]+(\\.[0-9]+)?(\\+[a-zA-Z0-9]+)?)?")
    val matchResult = regex.find(input)
    return matchResult?.value
}

/**
 * Opens the system Wi-Fi settings screen; WifiView calls it from its dialog with the composable's
 * LocalContext.
 */
fun navigateToWifiSettings(context: Context) {
    val intent = Intent(android.provider.Settings.ACTION_WIFI_SETTINGS)
    context.startActivity(intent)
}

/**
 * Keeps the latest signal strength and network name in state, refreshed by a polling loop, and
 * draws one bottom-left badge whose colour and icon follow that strength; tapping the badge opens
 * the dialog that leads to Wi-Fi settings.
 */
@Composable
fun WifiView() {
    // Until the first poll completes, rssi is 0, so the connected badge with the strongest icon
    // and an empty name is drawn.
    val rssi = remember { mutableStateOf(0) }
    val ssid = remember { mutableStateOf("") }
    val context = LocalContext.current
    val showWifiDialog = remember { mutableStateOf(false) }
    // 每 2 秒读取当前 Wi-Fi 的信号与名称；未连接时信号记为 -500
    LaunchedEffect(Unit) {
        // Obtained once from the application context and reused by every pass of the loop.
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        while (true) {
            val wifi = WifiStateManager.getWifiInfo(context)
            // The RSSI, in dBm, is read from WifiManager only when WifiStateManager reports a
            // connection; connectionInfo is deprecated, hence the suppression.
            @Suppress("DEPRECATION")
            rssi.value = if (wifi.wifiConnectState) wifiManager.connectionInfo.rssi else -500
            ssid.value = wifi.ssid
            delay(2000)
        }
    }
    // TipsDialog receives the showWifiDialog state itself, and both callbacks set it back to
    // false, so the dialog closes whether the user confirms or dismisses.
    TipsDialog(
        tips = "是否查看WLAN网络设置？",
        onDismissRequest = {
            showWifiDialog.value = false
        },
        onConfirmRequest = {
            navigateToWifiSettings(context)
            showWifiDialog.value = false
        },
        shouldShowDialog = showWifiDialog
    )
    Box(modifier = Modifier.fillMaxSize()) {
        // Any value at or below -500 counts as disconnected; the polling loop writes exactly -500
        // when there is no connection.
        if (rssi.value <= -500) {
            // 未连接状态
            Row(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(start = 27.dp, bottom = 21.dp)
                    .background(Color(0xFFF53F3F), shape = RoundedCornerShape(5.dp))
                    .padding(horizontal = 13.dp, vertical = 5.dp)
                    .clickable {
                        showWifiDialog.value = true
                    },
                verticalAlignment = Alignment.Top
            ) {
                Image(
                    painter = painterResource(R.mipmap.icon_guide_wifi_0),
                    contentDescription = null,
                    modifier = Modifier.align(Alignment.CenterVertically)
                )
                Text(
                    "未连接",
                    color = Color.White,
                    fontSize = 11.sp,
                    modifier = Modifier
                        .padding(start = 5.dp)
                        .align(Alignment.CenterVertically)
                )
            }
        } else {
            // 已连接状态
            Row(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(start = 27.dp, bottom = 21.dp)
                    .background(Color(0xFF214B82), shape = RoundedCornerShape(5.dp))
                    .padding(horizontal = 13.dp, vertical = 5.dp)
                    .clickable {
                        showWifiDialog.value = true
                    },
                verticalAlignment = Alignment.Top
            ) {
                // Picks one of four icons by dBm band: -50 and above, then [-60, -50), then [-70,
                // -60), then anything lower. For example, -65 falls in the third branch and -80 in
                // the last.
                if (rssi.value >= -50) {
                    Image(
                        painter = painterResource(R.mipmap.icon_guide_wifi_4),
                        contentDescription = null,
                        modifier = Modifier.align(Alignment.CenterVertically)
                    )
                } else if (rssi.value in -60..<-50) {
                    Image(
                        painter = painterResource(R.mipmap.icon_guide_wifi_3),
                        contentDescription = null,
                        modifier = Modifier.align(Alignment.CenterVertically)
                    )
                } else if (rssi.value in -70..<-60) {
                    Image(
                        painter = painterResource(R.mipmap.icon_guide_wifi_2),
                        contentDescription = null,
                        modifier = Modifier.align(Alignment.CenterVertically)
                    )
                } else {
                    Image(
                        painter = painterResource(R.mipmap.icon_guide_wifi_1),
                        contentDescription = null,
                        modifier = Modifier.align(Alignment.CenterVertically)
                    )
                }
                // The name comes from WifiStateManager rather than WifiManager and is shown as
                // given.
                Text(
                    ssid.value,
                    color = Color(0xFFA4B8CC),
                    fontSize = 11.sp,
                    modifier = Modifier
                        .padding(start = 5.dp)
                        .align(Alignment.CenterVertically)
                )
            }
        }
    }
}

/**
 * Shows one device row with its name and IP. A tap records the IP as the selection and then asks
 * the view model to connect, the same two calls the manual connect button makes, passed with a 300
 * ms minDuration.
 */
@Composable
fun robotConnectItem(robotItem: DeviceInfoByUDP, robotSelectViewModel: RobotSelectViewModel){
  val context = LocalContext.current
    Row(
        modifier = Modifier
            .padding(start = 16.dp, top = 16.dp, end = 16.dp)
            .fillMaxWidth()
            .background(Color(0xFF214B82), shape = RoundedCornerShape(5.dp))
            .padding(horizontal = 16.dp, vertical = 12.dp)
            .clickableLimit(minDuration = 300L) {
                robotSelectViewModel.setSelectIP(robotItem.ip)
                robotSelectViewModel.connectDevice(robotItem.ip,context)
            },
        verticalAlignment = Alignment.Top
    ) {
        Text(
            robotItem.name,
            color = Color.White,
            fontSize = 13.sp,
            modifier = Modifier.weight(1f)
        )
        Text(
            robotItem.ip,
            color = Color(0xFFA4B8CC),
            fontSize = 13.sp,
        )

    }
}

/**
 * Keeps the address as four editable string parts. Each edit strips non-digits, caps the part at
 * three characters and reports the joined address through onIpChange; the button validates the
 * address before calling onConnectClick.
 */
@Composable
fun MultiInputIpAddressField(
    initialIp: String = "0.0.0.0",
    onIpChange: (String) -> Unit,
    onConnectClick: (String) -> Unit // 点击连接按钮的回调
) {
    // 将 IP 地址分割为四个部分
    val ipParts = remember { mutableStateListOf<String>().apply { addAll(initialIp.split(".").map { it.padStart(1, '0') }) } } // 初始值可以手动设置
    // New FocusRequesters are made on each recomposition and attached in the same pass, so index i
    // always refers to the box currently drawn at position i.
    val focusRequesters = List(4) { FocusRequester() } // 为每个输入框创建 FocusRequester

    Row(modifier = Modifier.padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
        for (i in 0..3) {
            // initialIp is split on dots, and an empty part becomes "0" through padStart; for
            // example, "10..0.1" gives 10, 0, 0, 1. The list needs at least four parts for this
            // index.
            val part = ipParts[i]
            // Pasting "1a92x" into a box keeps "192", because letters are dropped before the
            // three-character cap.
            BasicTextField(
                value = part,
                onValueChange = {
                    val input = it.filter { char -> char.isDigit() }.take(3)
                    ipParts[i] = input

                    if (input.length == 3 && i < 3) {
                        // Focus moves only when a part reaches three digits: typing 1, 9, 2 in the
                        // first box jumps to the second, while a shorter part such as 10 leaves
                        // focus in place, and the last box never forwards.
                        focusRequesters[i + 1].requestFocus() // 跳到下一个文本框
                    }

                    onIpChange(ipParts.joinToString("."))
                },
                modifier = Modifier
                    .width(45.dp)
                    .height(35.dp)
                    .focusRequester(focusRequesters[i]) // 设置 focusRequester
                    .padding(horizontal = 2.dp, vertical = 2.dp),
                textStyle = TextStyle(color = Color.White, fontSize = 14.sp, textAlign = TextAlign.Center), // 设置字体颜色
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
                cursorBrush = SolidColor(Color.White), // 设置光标颜色
                decorationBox = { innerTextField ->
                    Box(contentAlignment = Alignment.Center) {
                        innerTextField()
                    }
                }
            )

            // Dots are drawn only between boxes, three in all.
            if (i < 3) {
                Text(".", modifier = Modifier.padding(horizontal = 2.dp), color = Color.White, fontSize = 16.sp)
            }
        }

        // 跳转按钮
        Button(
            onClick = {
                val ipAddress = ipParts.joinToString(".")
                // 在这里验证 IP 地址格式
                if (validateIpAddress(ipAddress)) {
                    // Only a string that passes validateIpAddress reaches the caller; an empty
                    // part, as in "192..1.1", fails and shows the toast.
                    onConnectClick(ipAddress) // 连接的回调
                } else {
                    ToastUtils.show("IP地址无效")
                }
            },
            modifier = Modifier
                .padding(start = 8.dp)
                .wrapContentSize()
        ) {
            Text(stringResource(R.string.robot_connect_action))
        }
    }
}


fun validateIpAddress(ip: String): Boolean {
    val ipPattern = "^((25[0-5]|2[0-4][0-9]|[0-1]?[0-9]?[0-9])\\.){3}(25[0-5]|2[0-4][0-9]|[0-1]?[0-9]?[0-9])\$"
    return ip.matches(ipPattern.toRegex())
}
