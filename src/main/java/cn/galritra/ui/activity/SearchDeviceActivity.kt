/*
 * A screen that lists discovered robots and reports network changes to its view model. In initView
 * the default-network callback is registered before initRobotList calls mViewModel.start(), so the
 * first network state reaches the view model before monitoring starts. Each connectivity event is
 * folded into one DeviceManager.NetworkState, compared with the last one sent and forwarded only
 * when it differs. The list LiveData switches between an empty view and the robot grid, and
 * pull-to-refresh, item taps and the help button each start their own flow. onDestroy clears
 * pending handler posts and unregisters the callback.
 */
package cn.galritra.ui.activity

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View

import androidx.annotation.ColorInt
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope

import cn.galritra.R
import cn.galritra.base.BaseActivity
import cn.galritra.baseframe.ext.divider
import cn.galritra.baseframe.ext.getColorExt
import cn.galritra.baseframe.ext.grid
import cn.galritra.baseframe.ext.immersive
import cn.galritra.baseframe.ext.setNavigationBar
import cn.galritra.baseframe.ext.toStartActivity
import cn.galritra.baseframe.util.Logger
import cn.galritra.connect.DeviceManager
import cn.galritra.databinding.ActivitySearchDeviceBinding
import cn.galritra.ui.adapter.DiscoverRobotsAdapter
import cn.galritra.ui.widget.DiscoverRobotGuidePopupView
import cn.galritra.viewmodel.DiscoverRobotsViewModel
import cn.galritra.viewmodel.RobotSelectViewModel

import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.SimpleColorFilter
import com.airbnb.lottie.model.KeyPath
import com.airbnb.lottie.value.LottieValueCallback
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.enums.PopupAnimation

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import unnamed.AuboSdkQuickVerify

class SearchDeviceActivity : BaseActivity<DiscoverRobotsViewModel, ActivitySearchDeviceBinding>() {
   /**
    * Created once in initData and reused by every help-button click, so the popup keeps its state
    * between showings.
    */
   var discoverRobotGuidePopupView: DiscoverRobotGuidePopupView?=null
    private val discoverRobotsAdapter: DiscoverRobotsAdapter by lazy {
        DiscoverRobotsAdapter()
    }
    
    /**
     * The activity owns this handler, so onDestroy can remove all of its pending posts without
     * touching other main-thread work.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    
    // ConnectivityManager for network monitoring
    private var connectivityManager: ConnectivityManager? = null
    
    /** Last device network state, used to filter duplicate notifications */
    @Volatile
    private var lastDispatchedState: DeviceManager.NetworkState? = null
    
    // Network status callback
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        // All four callbacks call the same dispatch, which drops repeats, so a burst of callbacks
        // for one unchanged network sends at most one update.
        override fun onAvailable(network: Network) {
            // Network available callback
           dispatchNetworkState()
        }
        
        override fun onLost(network: Network) {
            // Network disconnected callback
           dispatchNetworkState()
        }
        
        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            // Network capabilities changed callback
           dispatchNetworkState()
        }
        
        override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
            // Network link changed callback (IP address, route, DNS may have changed)
            dispatchNetworkState()
        }
    }

    override fun initView(savedInstanceState: Bundle?) {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Returning CONSUMED stops the insets here, so child views get no system-bar padding from
        // them; the immersive and navigation-bar calls below handle the bars.
        ViewCompat.setOnApplyWindowInsetsListener(mBind.linSearchDeviceRoot) { _, _ ->
            WindowInsetsCompat.CONSUMED
        }
        immersive(this, 0, true)
        setNavigationBar(this, false)
        // Register network status listener
        registerNetworkCallback()
        initData()
        initRobotList()
    }
    
    /**
     * Test SDK methods
     */
    private fun testSDK(){
        // Example: Test with local robot IP address
        val sdkQuickVerify =  AuboSdkQuickVerify(this, "172.18.14.240")
        lifecycleScope.launch (Dispatchers.IO) {
            TestSdkBlock(sdkQuickVerify)
        }
    }
    
    /**
     * Register network status listener
     */
    private fun registerNetworkCallback() {
        // If the service is not a ConnectivityManager the field stays null, and every later
        // dispatch returns at its first line.
        val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        // Must be set before the first dispatch below, which reads the field and not the local
        // variable.
        connectivityManager = manager
        try {
            // Register default network callback
            manager.registerDefaultNetworkCallback(networkCallback)
            
            // Immediately dispatch current network state
            dispatchNetworkState()
        } catch (e: Exception) {
            // The field is already set at this point, so a failed registration still allows later
            // manual dispatches, and the unregister in onDestroy will throw and be ignored.
            Logger.e("SearchDeviceActivity", "registerNetworkCallback error: ${e.message}", e)
        }
    }
    
    /**
     * Unregister network status listener
     */
    private fun unregisterNetworkCallback() {
        try {
            // Unregistering a callback that was never registered throws IllegalArgumentException,
            // which the catch absorbs.
            connectivityManager?.unregisterNetworkCallback(networkCallback)
        } catch (e: Exception) {
            // Ignore
        }
    }
    /** Dispatch current active network state to [DiscoverRobotsViewModel.onNetworkChanged]; filter duplicate notifications by hasNetwork, transport and token */
    @Synchronized // the first dispatch runs on the main thread and may overlap a callback's
    private fun dispatchNetworkState() {
        val cm = connectivityManager ?: return
        val network = cm.activeNetwork
        val capabilities = if (network != null) cm.getNetworkCapabilities(network) else null
        val linkProperties = if (network != null) cm.getLinkProperties(network) else null
        // Checks run in priority order, so a network that reports both Wi-Fi and VPN transports is
        // classed as WIFI.
        val transport = when {
            capabilities == null -> DeviceManager.NetworkTransport.NONE
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> DeviceManager.NetworkTransport.ETHERNET
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> DeviceManager.NetworkTransport.WIFI
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> DeviceManager.NetworkTransport.CELLULAR
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> DeviceManager.NetworkTransport.VPN
            else -> DeviceManager.NetworkTransport.OTHER
        }
        /* hasNetwork is derived from the active network and its transport */
        val hasNetwork = network != null && transport != DeviceManager.NetworkTransport.NONE
        // The token joins the network, interface, addresses, DNS servers and routes. If the same
        // Wi-Fi network gets a new DHCP address, hasNetwork and transport stay the same but the
        // token changes, so the state is still sent.
        val token = "${network}|if=${linkProperties?.interfaceName ?: "null"}|ip=${linkProperties?.linkAddresses?.joinToString(",") { it.address.hostAddress ?: it.toString() } ?: "null"}|dns=${linkProperties?.dnsServers?.joinToString(",") { addr -> addr.hostAddress ?: addr.toString() } ?: "null"}|routes=${linkProperties?.routes?.joinToString(",") { route -> route.toString() } ?: "null"}"
        val current = DeviceManager.NetworkState(
            hasNetwork = hasNetwork,
            transport = transport,
            token = token,
            network = network,
            iface = linkProperties?.interfaceName
        )
        val last = lastDispatchedState
        // Only these three fields are compared, so a change of iface alone does not trigger a new
        // dispatch.
        if (last != null && last.hasNetwork == current.hasNetwork && last.transport == current.transport && last.token == current.token) {
            return
        }
        // Updated inside the synchronized block before the view model call, so an overlapping call
        // sees this state and drops itself as a duplicate.
        lastDispatchedState = current
        Logger.i("SearchDeviceActivity", "dispatchNetworkState: hasNetwork=$hasNetwork, transport=$transport")
        mViewModel.onNetworkChanged(current)
    }
    
    private fun initData() {
        
        // Initially shrink FAB (using mBind binding object)
        mBind.fabQuestion.post {
            mBind.fabQuestion.shrink()
        }
        
        // After 5 seconds, expand FAB
        mainHandler.postDelayed({
            mBind.fabQuestion.extend()
        }, 5000)
        discoverRobotGuidePopupView = DiscoverRobotGuidePopupView(this)
        // Set FAB click event
        mBind.fabQuestion.setOnClickListener {
            XPopup.Builder(this)
                .dismissOnBackPressed(true)
                .dismissOnTouchOutside(true)
                .popupAnimation(PopupAnimation.ScrollAlphaFromRight)
                .hasNavigationBar(false)
                .asCustom(discoverRobotGuidePopupView)
                .show()
            // Shrinks again after the guide opens, so the delayed extend only widens the button
            // before the first tap.
            mBind.fabQuestion.shrink()
        }
        
        // Add button opens manual IP entry (using mBind binding object)
        mBind.ivHomeAddMore .setOnClickListener {

            toStartActivity(IpEntryActivity::class.java)
        }

        // Settings button (using mBind binding object)
        mBind.ivHomeSetting .setOnClickListener {
            toStartActivity(AppUpgradeActivity::class.java)
        }
        mBind.lottieHomeSearchLoading.tintAll(getColorExt(R.color.color4E5969))
    }
   /**
    * The KeyPath "**" matches every element at any depth, so one color filter recolors the whole
    * animation.
    */
   fun LottieAnimationView.tintAll(@ColorInt color: Int) {
        // Create a color filter
        val colorFilter = SimpleColorFilter(color)
        
        // Add color filter to all layers
        val keyPath = KeyPath("**")
        addValueCallback(
            keyPath,
            LottieProperty.COLOR_FILTER, LottieValueCallback(colorFilter)
        )
    }
    private fun initRobotList() {
        
        // Observe data changes
        mViewModel.listData.observe(this) { robotDevices ->
            if (robotDevices.isNullOrEmpty()) {
                mBind.consNoData.visibility = View.VISIBLE
                mBind.smartRefreshAmrDiscoverRobot.visibility = View.GONE
            } else {
                discoverRobotsAdapter.setList(robotDevices)
                mBind.consNoData.visibility = View.GONE
                mBind.smartRefreshAmrDiscoverRobot.visibility = View.VISIBLE
            }
        }
        
        // Start monitoring
        mViewModel.start()
        
        // Configure SmartRefreshLayout (using mBind binding object)
        mBind.smartRefreshAmrDiscoverRobot.apply {
            setEnableRefresh(true)
            setEnableLoadMore(false)
            setOnRefreshListener {
                // finishRefresh runs only when manualRefresh calls the callback, so the refresh
                // indicator stays visible until then.
                mViewModel.manualRefresh {
                    // Refresh completed
                    mBind.smartRefreshAmrDiscoverRobot.finishRefresh()
                }
            }
        }
        
        // Tapping a robot connects to it
        discoverRobotsAdapter.onItemClick = { ip -> ViewModelProvider(this)[RobotSelectViewModel::class.java].connectDevice(ip, this) }

        // Configure RecyclerView (using mBind binding object)
        mBind.recyclerViewAmrDiscoverRobot.apply {
            grid(3)
            divider {}
            adapter = discoverRobotsAdapter
        }
    }
    
    override fun onDestroy() {
        super.onDestroy()
        // The FAB's delayed extend must not run on a destroyed screen
        mainHandler.removeCallbacksAndMessages(null)
        // Unregister network callbacks
        unregisterNetworkCallback()
       }
}
