/*
 * Drives a centered popup in which the user either requests takeover of an occupied device or
 * enters an admin password, with the layout chosen from commonInfo.accessControl. A confirm click
 * starts one request. For takeover, a 60-second CountDownTimer calls findOccupiedResult each
 * second while initiateOccupyControl runs. For the admin path, occupyByAdminPassword is called.
 * Replies arrive through five LiveData observers bound to a private lifecycle owner, and each
 * reply is dropped unless its session id still matches activeSession. Cancel, dismiss, detach and
 * destroy all invalidate the session, stop the timer and call endRequest, so late replies cannot
 * act on a closed popup.
 */
package cn.galritra.ui.widget

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.CompoundButton
import android.widget.Toast
import androidx.core.view.ViewCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.Observer
import cn.galritra.R
import cn.galritra.baseframe.ext.getColorExt
import cn.galritra.baseframe.ext.getCurrentActivity
import cn.galritra.baseframe.ext.getStringExt
import cn.galritra.baseframe.util.NetUtil
import cn.galritra.connect.CommonInfo
import cn.galritra.data.repository.OccupiedPasswordData
import cn.galritra.data.repository.OccupyData
import cn.galritra.data.repository.OccupyResultData
import cn.galritra.databinding.PopupAccessControlViewBinding
import cn.galritra.util.LocalNet
import cn.galritra.viewmodel.AccessControlViewModel
import com.hjq.toast.ToastUtils
import com.lxj.xpopup.core.CenterPopupView

/**
 * 控制权管理弹窗
 *
 * 行为规则：
 * 1) 「控制权申请」：点确认后立即启动 1 分钟倒计时，并每秒刷新剩余时间；
 *    期间发起 initiateOccupyControl + 每秒 findOccupiedResult；
 *    轮询到同意才结束申请（dismiss）；被拒绝时提示并关闭；1 分钟到仍未成功则停止；
 *    轮询/倒计时中不可重复发起申请（按钮/选项禁用）；
 *    取消按钮：若申请中则调 cancelOccupiedRequest。
 * 2) 「管理员密码」：点确认后禁用两个选项并显示「连接...」；
 *    验证结果错误：toast 密码错误，恢复按钮，允许继续输入；
 *    验证结果正确：直接 dismiss。
 * 3) 取消：任何状态下立即 dismiss。
 */
class AccessControlPopupView(
    context: Context,
    private val commonInfo: CommonInfo,
    private val deviceKey: String,
    private val viewModel: AccessControlViewModel,
    private val occupyDataProvider: () -> OccupyData
) : CenterPopupView(context) {

    /**
     * Host callbacks: onConfirm fires right before dismiss on approval, a correct password or the
     * plain confirm path; onCancel fires only from the cancel button; onRequestFailed fires from
     * the error observers or when initiate returns an empty uuid.
     */
    interface OnPopupActionListener {
        /**
         * @param result 控制权申请被同意时的 initiateOccupyControl 结果；
         *               管理员密码类型传 null。
         */
        fun onConfirm(type: AccessType, result: OccupyResultData? = null)

        fun onCancel()

        fun onRequestFailed(message: String)
    }

    private companion object {
        /**
         * Length of the takeover countdown; startPolling multiplies it by 1000 to get a 60000 ms
         * timer that ticks every 1000 ms, so there is roughly one findOccupiedResult call per
         * second.
         */
        private const val MAX_POLL_SECONDS = 60
        /**
         * Background tint for the confirm button while the countdown runs; restoreConfirmBtn puts
         * back the tint captured in onCreate.
         */
        private const val COUNTDOWN_TINT = "#FFD1B0"
        private const val SUCCESS_RESULT_CODE = 2   // initiateOccupyControl 成功 → 开始轮询
        private const val BUSY_RESULT_CODE = 3      // initiateOccupyControl 忙
        /**
         * Values findResultObserver compares against the Int from findOccupiedResultLiveData; any
         * value outside these five falls through the when and is ignored, like WAIT.
         */
        private const val AGREE = 1
        private const val REFUSE = 2
        private const val WAIT = 3
        private const val TIME_OUT = 4
        private const val NOT_FOUND = 5
    }

    /**
     * Holds the view binding from onCreate to onDestroy; helpers test it for null first because
     * the binding getter throws once it is cleared.
     */
    private var _binding: PopupAccessControlViewBinding? = null
    private val binding get() = _binding!!

    private var actionListener: OnPopupActionListener? = null
    /**
     * Copy of the provider's OccupyData for the current takeover, first with an empty uuid and
     * then with the uuid returned by initiateOccupyControl; doFindOnce and
     * cancelServerOccupyIfPolling read it.
     */
    private var cachedOccupyData: OccupyData? = null

    private var selectedType: AccessType = AccessType.REQUEST_TAKEOVER
    /**
     * polling and verifyingAdmin together lock both radios and keep the confirm button disabled;
     * each is cleared before the UI is restored.
     */
    private var polling = false
    private var verifyingAdmin = false
    private var timer: CountDownTimer? = null
    /**
     * Last mode passed to applyAccessControlMode; it stays 0 until onCreate applies
     * commonInfo.accessControl.
     */
    private var accessMode: Int = 0
    private var originBtnTint: ColorStateList? = null
    /**
     * True while this code sets radio states itself, so the checked-change listener ignores those
     * events instead of treating them as user choices.
     */
    private var internalChanging = false

    // ───────── 请求标识：取消/关闭/销毁时作废旧回调 ─────────
    private var sessionSeq = 0L
    /**
     * activeSession is the one live request id, or -1 when none; the pending fields record which
     * request each observer is waiting for, and isSessionValid accepts only a positive value equal
     * to activeSession.
     */
    private var activeSession: Long = -1L
    private var pendingOccupySession: Long = -1L
    private var pendingAdminSession: Long = -1L

    // 用于接管流程：缓存 initiateOccupyControl 的结果，成功后通过 onConfirm 交给外部
    private var lastInitiateResult: OccupyResultData? = null

    // LiveData 观察用的生命周期宿主
    private val popupOwner = PopupLifecycleOwner()
    /**
     * Obtained from beginNewRequest on each confirm and passed to every viewModel call, including
     * endRequest.
     */
    private var requestId: Long = 0L

    /**
     * Reads pendingOccupySession when the reply is delivered, not when the request was sent, so
     * once invalidateSession sets it to -1 the reply is ignored.
     */
    private val occupyObserver = Observer<OccupyResultData> { result ->
        val sid = pendingOccupySession
        if (!isSessionValid(sid)) return@Observer
        lastInitiateResult = result
        // On success with a uuid, the cache takes the uuid and one find call goes out at once;
        // pendingOccupySession is then cleared so this value is not handled twice, while the timer
        // keeps polling under activeSession.
        if (result.result == SUCCESS_RESULT_CODE) {
            if (result.uuid.isBlank()) {
                stopPolling(restoreButton = true)
                invalidateSession()
                actionListener?.onRequestFailed("发起申请成功但返回 uuid 为空")
                return@Observer
            }
            cachedOccupyData = cachedOccupyData?.copy(uuid = result.uuid)
            doFindOnce()
            pendingOccupySession = -1L
        } else if (result.result == BUSY_RESULT_CODE) {
            stopPolling(restoreButton = true)
            ToastUtils.show(getStringExt(R.string.access_control_request_in_progress))
        } else {
            stopPolling(restoreButton = true)
            invalidateSession()
            ToastUtils.show(getStringExt(R.string.access_control_request_failed))
        }
    }
    /**
     * An error while initiating ends polling, drops the session and hands the message to the host,
     * leaving the popup open.
     */
    private val occupyErrorObserver = Observer<String> { msg ->
        val sid = pendingOccupySession
        if (!isSessionValid(sid)) return@Observer
        stopPolling(restoreButton = true)
        invalidateSession()
        actionListener?.onRequestFailed(msg)
    }
    /**
     * Checks polling and activeSession instead of pendingOccupySession, because that field is
     * already -1 once initiate has succeeded.
     */
    private val findResultObserver = Observer<Int> { result ->
        if (!polling) return@Observer
        if (activeSession <= 0L) return@Observer
        when (result) {
            AGREE -> {
                stopPolling(restoreButton = true)
                // 先保存回调需要的数据，再作废会话并结束轮询状态
                val initiateResult = lastInitiateResult
                invalidateSession()
                viewModel.endRequest(deviceKey, requestId)
                actionListener?.onConfirm(AccessType.REQUEST_TAKEOVER, initiateResult)
                dismiss()
            }

            REFUSE -> {
                stopPolling(restoreButton = true)
                invalidateSession()
                viewModel.endRequest(deviceKey, requestId)
                ToastUtils.show(getStringExt(R.string.access_control_request_rejected))
                dismiss()
            }

            // Time-out or not-found ends the request but keeps the popup open with the button
            // restored, so the user may try again.
            TIME_OUT, NOT_FOUND -> {
                stopPolling(restoreButton = true)
                invalidateSession()
                viewModel.endRequest(deviceKey, requestId)
            }

            WAIT -> {
                // 继续等待下一秒
            }
        }
    }

    /**
     * pendingAdminSession is cleared before handling, so the same value cannot be acted on twice
     * for this session.
     */
    private val adminPasswordObserver = Observer<Boolean> { isCorrect ->
        val sid = pendingAdminSession
        if (!isSessionValid(sid)) return@Observer
        pendingAdminSession = -1L
        verifyingAdmin = false
        if (isCorrect) {
            viewModel.endRequest(deviceKey, requestId)
            restoreConfirmBtn()
            actionListener?.onConfirm(AccessType.ADMIN_PASSWORD)
            dismiss()
        } else {
            // 密码错误：提示并恢复按钮，允许继续输入
            viewModel.endRequest(deviceKey, requestId)
            ToastUtils.show(getStringExt(R.string.access_control_password_incorrect))
            restoreConfirmBtn()
        }
    }

    /**
     * An error reply also shows the wrong-password toast and re-enables the button, then passes
     * the raw message to the host.
     */
    private val adminPasswordErrorObserver = Observer<String> { msg ->
        val sid = pendingAdminSession
        if (!isSessionValid(sid)) return@Observer
        pendingAdminSession = -1L
        verifyingAdmin = false
        viewModel.endRequest(deviceKey, requestId)
        ToastUtils.show(getStringExt(R.string.access_control_password_incorrect))
        restoreConfirmBtn()
        actionListener?.onRequestFailed(msg)
    }

    fun setOnPopupActionListener(listener: OnPopupActionListener) {
        actionListener = listener
    }

    override fun getImplLayoutId(): Int = R.layout.popup_access_control_view

    // ───────── 基础工具 ─────────
    private fun toast(msg: String) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Ids only grow: after an invalidation, the next confirm gets 2 after 1, so anything still
     * pending under 1 can no longer match.
     */
    private fun newSession(): Long {
        sessionSeq += 1L
        activeSession = sessionSeq
        return sessionSeq
    }

    /**
     * Clears every session mark at once but does not stop the timer, so callers pair it with
     * stopPolling.
     */
    private fun invalidateSession() {
        activeSession = -1L
        pendingOccupySession = -1L
        pendingAdminSession = -1L
        verifyingAdmin = false
    }

    /**
     * Example: pending 3 with active 3 passes; pending -1 or active -1 fails, because both values
     * must be positive and equal.
     */
    private fun isSessionValid(session: Long): Boolean {
        return session > 0L && session == activeSession
    }

    // ───────── UI 状态 ─────────
    private fun confirmTextFor(type: AccessType): CharSequence {
        // 模式 4/6 时，使用「确认」命名
        if (accessMode == 4 || accessMode == 6) {
            return getStringExt(R.string.confirm)
        }
        // Outside modes 4 and 6, the label follows the selected option.
        return when (type) {
            AccessType.REQUEST_TAKEOVER -> getStringExt(R.string.access_control_request_takeover)
            AccessType.ADMIN_PASSWORD -> getStringExt(R.string.access_control_connect)
        }
    }

    /**
     * Shows the takeover label with the remaining seconds in full-width parentheses, keeps the
     * button disabled at full alpha and switches to the countdown tint.
     */
    private fun setConfirmBtnCountdown(seconds: Int) {
        if (_binding == null) return
        val base = getStringExt(R.string.access_control_request_takeover)
        binding.btnConfirm.apply {
            isEnabled = false
            alpha = 1f
            text = "${base}（${seconds}）"
            ViewCompat.setBackgroundTintList(this, ColorStateList.valueOf(Color.parseColor(COUNTDOWN_TINT)))
        }
    }

    /**
     * verifyingAdmin must be set before syncOptionEnabledState so that both radios lock; the
     * button shows the connect label plus an ellipsis until a result arrives.
     */
    private fun startAdminVerifyingUi() {
        if (_binding == null) return
        verifyingAdmin = true
        // 验证期间同时禁用控制权申请与管理员密码选项
        syncOptionEnabledState()
        binding.btnConfirm.apply {
            isEnabled = false
            alpha = 1f
            text = getStringExt(R.string.access_control_connect) + "..."
        }
    }

    /**
     * Resets the label and tint, then reapplies the lock and enable rules; updateConfirmEnabled
     * still honours polling and verifyingAdmin, so callers clear those flags first when the button
     * should become clickable.
     */
    private fun restoreConfirmBtn() {
        if (_binding == null) return
        binding.btnConfirm.text = confirmTextFor(selectedType)
        ViewCompat.setBackgroundTintList(binding.btnConfirm, originBtnTint)
        syncOptionEnabledState()
        updateConfirmEnabled()
    }

    /**
     * Forces both radios back to selectedType, with internalChanging set so the listener does not
     * treat this as a user choice.
     */
    private fun syncSelectedRadioChecked() {
        if (_binding == null) return
        internalChanging = true
        binding.rbTakeover.isChecked = selectedType == AccessType.REQUEST_TAKEOVER
        binding.rbAdminPwd.isChecked = selectedType == AccessType.ADMIN_PASSWORD
        internalChanging = false
    }

    /** 禁用/恢复「控制权申请」与「管理员密码」选项（polling / verifyingAdmin 时均禁用）*/
    private fun syncOptionEnabledState() {
        if (_binding == null) return
        val shouldLock = polling || verifyingAdmin
        // The takeover option stays disabled in mode 6 even when nothing is locked.
        binding.rbTakeover.isEnabled = !shouldLock && accessMode != 6
        binding.rbAdminPwd.isEnabled = !shouldLock
    }

    private fun updateConfirmEnabled() {
        if (_binding == null) return
        if (polling || verifyingAdmin) {
            binding.btnConfirm.isEnabled = false
            return
        }
        // Only mode 3 with the password option needs input; for example, three spaces trim to
        // empty and keep the button disabled at alpha 0.6.
        val canConfirm = when {
            selectedType != AccessType.ADMIN_PASSWORD -> true
            accessMode != 3 -> true
            else -> binding.etPassword.text?.toString()?.trim()?.isNotEmpty() == true
        }
        binding.btnConfirm.isEnabled = canConfirm
        binding.btnConfirm.alpha = if (canConfirm) 1f else 0.6f
    }

    // ───────── 轮询 ─────────
    private fun stopPolling(restoreButton: Boolean) {
        // The flag is cleared before the timer is cancelled, so a tick already queued sees polling
        // false and cancels itself; restoreButton false is used when the view is going away or a
        // new timer follows.
        polling = false
        timer?.cancel()
        timer = null
        syncOptionEnabledState()
        if (restoreButton) restoreConfirmBtn()
    }

    private fun doFindOnce() {
        // No find call is made while no takeover data is cached.
        val occupy = cachedOccupyData ?: return
        viewModel.findOccupiedResult(deviceKey, requestId, occupy)
    }

    private fun startPolling(session: Long) {
        // Any earlier timer is cancelled first, so two timers never poll at once.
        stopPolling(restoreButton = false)
        polling = true
        syncOptionEnabledState()
        timer = object : CountDownTimer((MAX_POLL_SECONDS * 1000).toLong(), 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                if (!polling || !isSessionValid(session)) {
                    cancel()
                    return
                }
                // Rounds up to whole seconds: 59001 ms gives (59001+999)/1000 = 60, and 1 ms gives
                // 1.
                val seconds = ((millisUntilFinished + 999) / 1000).toInt()
                setConfirmBtnCountdown(seconds)
                doFindOnce()
            }

            override fun onFinish() {
                // After the full minute the button is restored only if the session is still
                // current; otherwise only the timer and flags are cleared.
                if (isSessionValid(session)) {
                    stopPolling(restoreButton = true)
                } else {
                    stopPolling(restoreButton = false)
                }
            }
        }.start()
    }

    // ───────── 输入法 ─────────
    private fun hideIme() {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
        // Without a window token there is nothing to hide the keyboard from, so the call is
        // skipped.
        val token = popupImplView?.windowToken ?: return
        imm.hideSoftInputFromWindow(token, 0)
    }

    /**
     * 为管理员密码输入框弹出输入法，并使输入框获得焦点。
     */
    private fun showImeForPassword() {
        val b = _binding ?: return
        // Posted so that focus and the keyboard request run after the current layout pass; the
        // caret is moved to the end of any existing text.
        b.etPassword.post {
            b.etPassword.requestFocus()
            b.etPassword.setSelection(b.etPassword.text?.length ?: 0)
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                ?: return@post
            imm.showSoftInput(b.etPassword, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    /** 根据「密码输入框是否可见」同步输入法：可见则弹出并聚焦，否则收起。*/
    private fun syncImeWithPasswordVisibility() {
        if (_binding == null) return
        // Visibility of the password field decides whether the keyboard opens or closes.
        val shouldShow = binding.tilPassword.visibility == View.VISIBLE
        if (shouldShow) {
            showImeForPassword()
        } else {
            binding.etPassword.clearFocus()
            // Moving focus to the root stops the hidden password field from keeping focus.
            binding.llAccessControlRoot.requestFocus()
            hideIme()
        }
    }

    // ───────── 生命周期 ─────────
    override fun onCreate() {
        super.onCreate()
        // The binding must exist before the observers are registered, since their handlers touch
        // the views.
        _binding = PopupAccessControlViewBinding.bind(popupImplView)
        originBtnTint = ViewCompat.getBackgroundTintList(binding.btnConfirm)

        // CREATED alone does not deliver LiveData values; delivery begins when onAttachedToWindow
        // marks the owner STARTED, and markDestroyed removes these observers.
        popupOwner.markCreated()
        // 注册 LiveData 回调
        viewModel.occupyLiveData.observe(popupOwner, occupyObserver)
        viewModel.occupyErrorLiveData.observe(popupOwner, occupyErrorObserver)
        viewModel.findOccupiedResultLiveData.observe(popupOwner, findResultObserver)
        viewModel.adminPasswordLiveData.observe(popupOwner, adminPasswordObserver)
        viewModel.adminPasswordErrorLiveData.observe(popupOwner, adminPasswordErrorObserver)

        // 默认选控制权申请
        internalChanging = true
        binding.rbTakeover.isChecked = true
        binding.rbAdminPwd.isChecked = false
        selectedType = AccessType.REQUEST_TAKEOVER
        internalChanging = false

        // The mode is applied after the default selection, so modes 3 and 6 can override it;
        // restoreConfirmBtn then sets the matching label.
        applyAccessControlMode(commonInfo.accessControl)
        restoreConfirmBtn()

        // 密码变化监听
        binding.etPassword.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                // Any edit clears the field error and rechecks whether confirm may be enabled.
                binding.tilPassword.isErrorEnabled = false
                binding.tilPassword.error = null
                updateConfirmEnabled()
            }
        })

        // 按钮点击
        binding.btnCancel.setOnClickListener {
            // The server-side cancel must run before stopPolling, since it only acts while polling
            // is true and the cached uuid is not blank.
            cancelServerOccupyIfPolling()
            invalidateSession()
            stopPolling(restoreButton = true)
            viewModel.endRequest(deviceKey, requestId)
            actionListener?.onCancel()
            hideIme()
            dismiss()
        }

        binding.btnConfirm.setOnClickListener {
            when (selectedType) {
                AccessType.REQUEST_TAKEOVER -> {
                    // Order matters: a fresh requestId and session, a reset cache with an empty
                    // uuid, the timer started, and only then the initiate call, whose observer
                    // fills in the uuid.
                    requestId = viewModel.beginNewRequest(deviceKey)
                    val session = newSession()
                    pendingOccupySession = session
                    lastInitiateResult = null
                    cachedOccupyData = occupyDataProvider().copy(uuid = "")
                    startPolling(session)
                    viewModel.initiateOccupyControl(deviceKey, requestId, cachedOccupyData!!)
                }

                AccessType.ADMIN_PASSWORD -> {
                    // 模式 4/6：先进入密码输入步骤
                    if (accessMode == 4 || accessMode == 6) {
                        goToAdminPasswordStep()
                        return@setOnClickListener
                    }

                    // 非密码输入模式：确认只做关闭弹窗（不做任何控制请求操作）
                    if (accessMode != 3) {
                        invalidateSession()
                        stopPolling(restoreButton = true)
                        viewModel.endRequest(deviceKey, requestId)
                        actionListener?.onConfirm(AccessType.ADMIN_PASSWORD)
                        hideIme()
                        dismiss()
                        return@setOnClickListener
                    }

                    // Blank input does nothing; otherwise a new request and session start, and the
                    // UI locks before the call goes out.
                    val pwd = binding.etPassword.text?.toString()?.trim().orEmpty()
                    if (pwd.isBlank()) return@setOnClickListener
                    requestId = viewModel.beginNewRequest(deviceKey)
                    pendingAdminSession = newSession()
                    startAdminVerifyingUi()

                    val ip = NetUtil.getPreferredIpAddress(getCurrentActivity()!!) ?: ""
                    // The password payload combines the preferred IP, the local device name and
                    // the trimmed password.
                    val data = OccupiedPasswordData(
                        ip,
                        LocalNet.getDeviceName(context),
                        pwd
                    )
                    viewModel.occupyByAdminPassword(deviceKey, requestId, data)
                }
            }
        }

        // 单选切换：只有在未 polling/verifying 时才能切
        val radioListener = CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
            if (internalChanging) return@OnCheckedChangeListener
            // Uncheck events are ignored; only the radio that became checked decides the new type.
            if (!isChecked) return@OnCheckedChangeListener

            // While a request runs, a user change is undone by restoring both radios to
            // selectedType.
            if (polling || verifyingAdmin) {
                syncSelectedRadioChecked()
                return@OnCheckedChangeListener
            }

            // internalChanging stops the listener from reacting when this code unchecks the other
            // radio.
            internalChanging = true
            when (buttonView.id) {
                R.id.rb_takeover -> {
                    binding.rbAdminPwd.isChecked = false
                    selectedType = AccessType.REQUEST_TAKEOVER
                }

                R.id.rb_admin_pwd -> {
                    binding.rbTakeover.isChecked = false
                    selectedType = AccessType.ADMIN_PASSWORD
                }
            }
            internalChanging = false

            // The password field appears only for the password option in mode 3; in modes 4 and 6
            // it stays hidden until goToAdminPasswordStep runs.
            binding.tilPassword.visibility =
                if (selectedType == AccessType.ADMIN_PASSWORD && accessMode == 3) View.VISIBLE
                else View.GONE
            restoreConfirmBtn()
            // 密码框可见时弹出输入法，否则收起
            syncImeWithPasswordVisibility()
            syncOptionEnabledState()
        }
        binding.rbTakeover.setOnCheckedChangeListener(radioListener)
        binding.rbAdminPwd.setOnCheckedChangeListener(radioListener)
        // A tapped radio is set checked only while no request is running.
        binding.rbTakeover.setOnClickListener { if (!polling && !verifyingAdmin) binding.rbTakeover.isChecked = true }
        binding.rbAdminPwd.setOnClickListener { if (!polling && !verifyingAdmin) binding.rbAdminPwd.isChecked = true }

        // 初始弹出时同步输入法
        syncImeWithPasswordVisibility()
    }

    override fun onAttachedToWindow() {
        // Each attach starts clean: the owner moves to STARTED so the observers become active, and
        // any session, timer or locked UI left over is cleared.
        super.onAttachedToWindow()
        popupOwner.markStarted()
        invalidateSession()
        stopPolling(restoreButton = true)
        restoreConfirmBtn()
        syncOptionEnabledState()
        syncImeWithPasswordVisibility()
    }

    override fun onDetachedFromWindow() {
        // The owner is marked DESTROYED first, so LiveData removes the observers before the rest
        // of the cleanup runs.
        popupOwner.markDestroyed()
        invalidateSession()
        stopPolling(restoreButton = false)
        viewModel.endRequest(deviceKey, requestId)
        hideIme()
        super.onDetachedFromWindow()
    }

    override fun onDismiss() {
        // Dismissal restores the button and ends the request, so a popup shown again starts
        // unlocked.
        invalidateSession()
        stopPolling(restoreButton = true)
        viewModel.endRequest(deviceKey, requestId)
        hideIme()
        super.onDismiss()
    }

    override fun onDestroy() {
        // The listener and binding are released after the parent's onDestroy; later helper calls
        // then see a null binding and return early.
        invalidateSession()
        stopPolling(restoreButton = false)
        viewModel.endRequest(deviceKey, requestId)
        hideIme()
        super.onDestroy()
        _binding = null
        actionListener = null
    }

    // ───────── 业务：模式切换 / 取消服务端占用 ─────────
    /** 根据 accessControl 刷新弹窗 UI */
    private fun applyAccessControlMode(mode: Int) {
        // accessMode is stored before the binding check, so confirmTextFor and the click handler
        // see the mode even when there are no views.
        accessMode = mode
        if (_binding == null) return
        // 默认：全部隐藏
        binding.tvOnlyTakeoverText.visibility = View.GONE
        binding.llOptionTakeover.visibility = View.GONE
        binding.llOptionAdminPwd.visibility = View.GONE
        binding.tilPassword.visibility = View.GONE
        binding.rbTakeover.isEnabled = true
        binding.rbAdminPwd.isEnabled = true
        binding.tvTakeoverDesc.setTextColor(getColorExt(R.color.color1D2129))

        // Each branch sets the visible views, the title and the selected radio under
        // internalChanging; any other mode leaves everything hidden and selectedType unchanged.
        when (mode) {
            2 -> {
                // 已占用（可控制权申请）
                binding.tvOnlyTakeoverText.visibility = View.VISIBLE
                binding.tvTitle.text = getStringExt(R.string.access_control_device_occupied_short)
                binding.tvOnlyTakeoverText.text =
                    "${commonInfo.occupiedName} (${commonInfo.occupiedIp}) ${getStringExt(R.string.access_control_request_takeover_desc)}"
                selectedType = AccessType.REQUEST_TAKEOVER
                internalChanging = true
                binding.rbTakeover.isChecked = true
                binding.rbAdminPwd.isChecked = false
                internalChanging = false
            }

            3 -> {
                // 已占用（需要管理员密码登录）：只显示说明文字 + 密码框
                binding.tvOnlyTakeoverText.visibility = View.VISIBLE
                binding.tvTitle.text = getStringExt(R.string.access_control_enter_admin_password)
                binding.tvOnlyTakeoverText.text =
                    "${commonInfo.occupiedName} (${commonInfo.occupiedIp}) ${getStringExt(R.string.access_control_use_admin_password_desc)}"
                selectedType = AccessType.ADMIN_PASSWORD
                internalChanging = true
                binding.rbTakeover.isChecked = false
                binding.rbAdminPwd.isChecked = true
                internalChanging = false
                binding.tilPassword.visibility = View.VISIBLE
            }
            4 -> {
                // 已占用（可选择控制权申请或管理员密码）
                binding.llOptionTakeover.visibility = View.VISIBLE
                binding.llOptionAdminPwd.visibility = View.VISIBLE
                binding.tvTitle.text = getStringExt(R.string.access_control_device_occupied)
                selectedType = AccessType.REQUEST_TAKEOVER
                internalChanging = true
                binding.rbTakeover.isChecked = true
                binding.rbAdminPwd.isChecked = false
                internalChanging = false
                binding.tilPassword.visibility = View.GONE
            }
            6 -> {
                // 已占用（老版本客户端无法申请）
                binding.llOptionTakeover.visibility = View.VISIBLE
                binding.llOptionAdminPwd.visibility = View.VISIBLE
                binding.tvTitle.text = getStringExt(R.string.access_control_device_occupied)
                // Mode 6 shows both options but disables takeover and preselects the password
                // option with the field hidden.
                binding.rbTakeover.isEnabled = false
                binding.tvTakeoverDesc.setTextColor(getColorExt(R.color.colorF5A505))
                binding.tvTakeoverTitle.setTextColor(getColorExt(R.color.color86909C))
                binding.tvTakeoverDesc.text =
                    getStringExt(R.string.access_control_occupying_client_old_version)
                binding.tvTakeoverTitle.text =
                    getStringExt(R.string.access_control_request_takeover)

                selectedType = AccessType.ADMIN_PASSWORD
                internalChanging = true
                binding.rbTakeover.isChecked = false
                binding.rbAdminPwd.isChecked = true
                internalChanging = false
                binding.tilPassword.visibility = View.GONE
            }
        }

        restoreConfirmBtn()
        syncOptionEnabledState()
        // 模式切换后同步输入法（密码框可见则弹出聚焦，否则收起）
        syncImeWithPasswordVisibility()
    }

    /**
     * 模式 4/6 下确认「管理员密码」后，切换到模式 3 的密码输入步骤。
     */
    private fun goToAdminPasswordStep() {
        // Switches the popup to the mode 3 layout in place; accessMode becomes 3, so the next
        // confirm verifies the password instead of returning here.
        if (_binding == null) return
        // 进入输入密码步骤时，清掉可能残留的错误提示
        binding.tilPassword.isErrorEnabled = false
        binding.tilPassword.error = null
        applyAccessControlMode(3)
        updateConfirmEnabled()
        // 密码框切换时同步输入法
        syncImeWithPasswordVisibility()
    }

    /** 若正在申请中（轮询），调用 cancelOccupiedRequest 通知服务端取消 */
    private fun cancelServerOccupyIfPolling() {
        // Does nothing before initiate has returned a uuid, since the cached copy still carries an
        // empty one.
        if (!polling) return
        val occupy = cachedOccupyData ?: return
        if (occupy.uuid.isBlank()) return
        viewModel.cancelOccupiedRequest(deviceKey, requestId, occupy)
    }

    /**
     * Selects which confirm path runs and is reported to the host through onConfirm.
     */
    enum class AccessType { REQUEST_TAKEOVER, ADMIN_PASSWORD }

    // ───────── LiveData 观察用的生命周期宿主 ─────────
    private class PopupLifecycleOwner : LifecycleOwner {
        /**
         * The registry drives LiveData activity: observers receive values only while STARTED and
         * are removed on DESTROYED.
         */
        private val registry = LifecycleRegistry(this)
        override val lifecycle: Lifecycle get() = registry

        fun markCreated() {
            registry.currentState = Lifecycle.State.CREATED
        }

        fun markStarted() {
            registry.currentState = Lifecycle.State.STARTED
        }

        fun markDestroyed() {
            registry.currentState = Lifecycle.State.DESTROYED
        }
    }
}
