/*
 * Runs a subscription checkout screen. On creation it loads the lock from the local database. It
 * then either reserves inventory and creates a new order, or rebuilds an existing order from the
 * navigation arguments, and publishes each step as UI state. payment() fetches provider parameters
 * for the current trade number and passes them to the Alipay delegate or the WeChat helper. Their
 * results come back through a collected flow or the listener callback. A success triggers a
 * delayed trade lookup whose purchase status picks the final state. mLock must be loaded before
 * any update that reads its name.
 */
package com.brabefen.luna.settings.subscriptions.vm

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Context

import androidx.annotation.VisibleForTesting
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.toRoute

import com.brabefen.luna.constants.Urls
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.User
import com.brabefen.luna.model.subscription.ConfirmPurchaseStatus
import com.brabefen.luna.model.subscription.PaymentRequest
import com.brabefen.luna.model.subscription.SubscriptionCreateOrder
import com.brabefen.luna.model.subscription.SubscriptionCreateOrderRequest
import com.brabefen.luna.model.subscription.SubscriptionReservationsRequest
import com.brabefen.luna.model.subscription.TradeInfo
import com.brabefen.luna.model.subscription.TradeInfoByTradeNoRequest
import com.brabefen.luna.network.http.BrandedUrlCreator
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.settings.subscriptions.SubscriptionRepository
import com.brabefen.luna.settings.subscriptions.model.AliPayResultType
import com.brabefen.luna.settings.subscriptions.model.WechatPayResultType
import com.brabefen.luna.settings.subscriptions.navigation.CheckoutPayment
import com.brabefen.luna.settings.subscriptions.pay.AliPayDelegate
import com.brabefen.luna.settings.subscriptions.ui.PaymentType
import com.brabefen.luna.settings.subscriptions.utils.WechatPaymentHelper
import com.brabefen.luna.settings.subscriptions.utils.WechatPaymentResponseListener
import com.brabefen.luna.utils.fold

import dagger.hilt.android.lifecycle.HiltViewModel

import javax.inject.Inject

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import org.slf4j.LoggerFactory

/**
 * Implements the WeChat response listener so it can add itself to the helper while a WeChat
 * payment is in progress.
 */
@HiltViewModel
class PaymentCheckoutScreenViewModel @Inject constructor(
    application: Application,
    savedStateHandle: SavedStateHandle,
    private val lockRepository: LockRepository,
    private val subscriptionRepository: SubscriptionRepository,
    private val aliPayDelegate: AliPayDelegate,
    private val wechatPaymentHelper: WechatPaymentHelper,
    val brandedUrlCreator: BrandedUrlCreator,
) : ViewModel(), WechatPaymentResponseListener {
    companion object {
        private val logger = LoggerFactory.getLogger(PaymentCheckoutScreenViewModel::class.simpleName)
    }
    /**
     * Stays empty until a reservation succeeds or an existing order supplies it from the route.
     */
    private var inventoryCode = ""
    /**
     * Assigned only in init when the lock is found. showNormalOrder and the success, failed and
     * canceled updates read mLock.name, so calling them before the lock loads throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mLock: Lock
    /**
     * Each of these fields decodes the CheckoutPayment route from the saved state again.
     */
    private val lockId: String = savedStateHandle.toRoute<CheckoutPayment>().lockId
    private val productCode: String = savedStateHandle.toRoute<CheckoutPayment>().productCode
    private val subscriptionConfigId: String = savedStateHandle.toRoute<CheckoutPayment>().subscriptionConfigId
    private val hasOrder: Boolean = savedStateHandle.toRoute<CheckoutPayment>().hasOrder
    private val fromDetail: Boolean = savedStateHandle.toRoute<CheckoutPayment>().fromDetail
    /**
     * Empty until an order is created or restored. Payment requests and trade lookups send
     * whatever value it holds.
     */
    private var tradeNo: String = ""
    private var amount = 0f
    private var amountType: String = ""
    /**
     * Set by payment() and kept only so onCleared can unregister the WeChat listener. It stays
     * null if no payment was started.
     */
    private var context: Context? = null

    /**
     * Starts as Loading carrying fromDetail, and stays there if the lock or user lookup in init
     * fails.
     */
    private val mutableUiState: MutableStateFlow<PaymentCheckoutUiState> =
        MutableStateFlow(PaymentCheckoutUiState.Loading(fromDetail))
    var uiState: StateFlow<PaymentCheckoutUiState> = mutableUiState.asStateFlow()
    /**
     * Used only for the WeChat install check, so no activity is needed for it.
     */
    @SuppressLint("StaticFieldLeak")
    private val applicationContext : Context = application.applicationContext

    init {
        viewModelScope.launch {
            // If the lock is missing, the coroutine returns early and no order is reserved or
            // shown.
            lockRepository.coLockFromDB(lockId)?.let { lock ->
                mLock = lock
            } ?: run {
                logger.error("lock is null")
                return@launch
            }
            // Without an existing order, a new one is reserved and created for the current user.
            // If there is no user, this is only logged and the state stays Loading.
            if (!hasOrder) {
                User.currentUser()?.let { user ->
                    reserveInventory(user.userID)
                } ?: run {
                    logger.error("user id is null")
                }
            } else {
                // Restores the order from the route. A null amountType or tradeNo becomes an empty
                // string, and the displayed order gets empty strings for its first two fields.
                amount = savedStateHandle.toRoute<CheckoutPayment>().amount
                amountType = savedStateHandle.toRoute<CheckoutPayment>().amountType ?: ""
                tradeNo = savedStateHandle.toRoute<CheckoutPayment>().tradeNo ?: ""
                inventoryCode = savedStateHandle.toRoute<CheckoutPayment>().inventoryCode
                showNormalOrder(SubscriptionCreateOrder("", "", tradeNo, amount, amountType))
            }
        }
    }

    @VisibleForTesting
    fun updateServerError(serverErrorType: ServerErrorType) {
        mutableUiState.value = PaymentCheckoutUiState.ServerError(serverErrorType)
    }

    @VisibleForTesting
    fun updatePaymentSuccess(tradeInfo: TradeInfo) {
        mutableUiState.value = PaymentCheckoutUiState.SuccessStatus(mLock.name, tradeInfo)
    }

    @VisibleForTesting
    fun updatePaymentFailed() {
        mutableUiState.value = PaymentCheckoutUiState.ErrorStatus(mLock.name, ErrorPaymentType.FAILED)
    }

    @VisibleForTesting
    fun updateCheckPaymentStatusLoading() {
        mutableUiState.value = PaymentCheckoutUiState.CheckPaymentStatusLoading
    }

    @VisibleForTesting
    fun updatePaymentCanceled() {
        mutableUiState.value = PaymentCheckoutUiState.ErrorStatus(mLock.name, ErrorPaymentType.CANCELED)
    }

    /**
     * 下单接口
     */
    private suspend fun reserveInventory(userId: String) {
        // Builds the request from the lock's house ID and serial plus the route's product code. A
        // failed reservation reports the same CREATE_ORDER_ERROR as a failed order.
        val request = SubscriptionReservationsRequest(mLock.houseID, mLock.serial, productCode)
        subscriptionRepository.reservations(request).fold({
            inventoryCode = it.inventoryCode
            // createOrder launches its own coroutine, so reserveInventory returns before the order
            // request finishes.
            createOrder(userId,  lockId, subscriptionConfigId, inventoryCode)
        }, {
            updateServerError(ServerErrorType.CREATE_ORDER_ERROR)
        })
    }

    /**
     * 下单
     */
    private fun createOrder(
        userId: String,
        lockId: String,
        subscriptionConfigId: String,
        inventoryCode: String,
    ) {
        viewModelScope.launch {
            subscriptionRepository.createOrder(
                SubscriptionCreateOrderRequest(userId, lockId, subscriptionConfigId, inventoryCode),
            ).fold({
                // Missing fields default to an empty string or 0f, so later payment requests may
                // send an empty trade number.
                tradeNo = it.tradeNo ?: ""
                amount = it.amount ?: 0f
                amountType = it.amountType ?: ""
                showNormalOrder(it)
            }, {
                logger.error("Create order error: $it")
                updateServerError(ServerErrorType.CREATE_ORDER_ERROR)
            })
        }
    }

    /**
     * 显示待支付订单
     */
    private fun showNormalOrder(subscriptionCreateOrder: SubscriptionCreateOrder) {
        // The same Normal state serves new orders, restored orders and the WeChat CHECKOUT return.
        mutableUiState.value = PaymentCheckoutUiState.Normal(subscriptionCreateOrder, mLock.name)
    }

    /**
     * 微信支付
     */
    private suspend fun requestWechatPayment(
        paymentEntranceType: PaymentEntranceType,
        context: Activity,
    ) {
        // Shows PaymentLoading before the parameter request. The listener is registered and this
        // instance added before the WeChat app is launched, so a response cannot arrive unheard.
        mutableUiState.value = PaymentCheckoutUiState.PaymentLoading
        wechatPaymentHelper.registerWechatPaymentListener(context)
        wechatPaymentHelper.addWechatPaymentListener(this)
        subscriptionRepository.wechatPayment(PaymentRequest(tradeNo)).fold(
            {wechatPayData ->
                wechatPaymentHelper.wechatPayment(
                    context,
                    wechatPayData.appId ?: "",
                    wechatPayData.partnerId ?: "",
                    wechatPayData.prepayId ?: "",
                    wechatPayData.packageValue ?: "",
                    wechatPayData.nonceStr ?: "",
                    wechatPayData.timeStamp ?: "",
                    wechatPayData.sign ?: "",
                )
                // 拉起微信支付后等待0.5s再更新界面
                delay(500)
                // After the delay, the entrance type alone picks the state shown, not the payment
                // outcome. For example, CANCELED shows the canceled state at once. A later
                // onWechatPaymentResponse call can replace it.
                when (paymentEntranceType) {
                    PaymentEntranceType.CHECKOUT -> {
                        showNormalOrder(SubscriptionCreateOrder("", "", tradeNo, amount, amountType))
                    }
                    PaymentEntranceType.CANCELED -> {
                        updatePaymentCanceled()
                    }
                    PaymentEntranceType.FAILED -> {
                        updatePaymentFailed()
                    }
                    PaymentEntranceType.GETPARAMSERROR -> {
                        updateServerError(ServerErrorType.GET_PAYMENT_PARAMS_ERROR)
                    }
                }
            },
            {
                updateServerError(ServerErrorType.GET_PAYMENT_PARAMS_ERROR)
            },
        )
    }

    override fun onWechatPaymentResponse(result: WechatPayResultType) {
        when(result) {
            // SUCCESS does not show success directly. It runs the server trade lookup, so the
            // recorded purchase status decides.
            WechatPayResultType.SUCCESS -> getTradeInfo()
            WechatPayResultType.FAILURE -> updatePaymentFailed()
            WechatPayResultType.CANCEL -> updatePaymentCanceled()
        }
    }

    /**
     * 支付宝内购
     */
    private fun startAliPay(context: Activity,
                            orderInfo: String) {
        // The delegate is started first, and its result flow is then collected in viewModelScope,
        // so results are mapped until the ViewModel is cleared.
        aliPayDelegate.aliPayV2(context, orderInfo)
        aliPayDelegate.aliPayResultFlow.onEach { aliPayResultType ->
            when (aliPayResultType) {
                AliPayResultType.SUCCESS -> getTradeInfo()
                AliPayResultType.FAILURE -> updatePaymentFailed()
                AliPayResultType.CANCEL -> updatePaymentCanceled()
            }
        }.launchIn(viewModelScope)
    }

    /**
     * 支付宝支付
     */
    private suspend fun requestAliPayment(context: Activity) {
        // Unlike the WeChat path, this sets no PaymentLoading state and ignores the entrance type.
        // A null orderInfo is still passed on as an empty string.
        subscriptionRepository.aliPayment(PaymentRequest(tradeNo)).fold(
            { aliPayData ->
                val orderInfo = aliPayData.orderInfo ?: ""
                startAliPay(context, orderInfo)
            },
            {
                updateServerError(ServerErrorType.GET_PAYMENT_PARAMS_ERROR)
            },
        )
    }

    /**
     * Rebuilt from the branded URL creator on every access.
     */
    val subscriptionPolicyUrl: String
        get() = brandedUrlCreator.getBrandedUri(Urls.SUBSCRIPTION_AGREEMENT).toString()

    /**
     * Retries the whole reserve-then-create chain. It needs the lock loaded and a current user,
     * and reports CREATE_ORDER_ERROR if either is missing.
     */
    fun tryAgainCreateOrder() {
        viewModelScope.launch {
            if (this@PaymentCheckoutScreenViewModel::mLock.isInitialized) {
                User.currentUser()?.let { user ->
                    mutableUiState.update {
                        PaymentCheckoutUiState.Loading(fromDetail)
                    }
                    reserveInventory(user.userID)
                } ?: run {
                    logger.error("user is null")
                    updateServerError(ServerErrorType.CREATE_ORDER_ERROR)
                }
            } else {
                logger.error("lock is not init")
                updateServerError(ServerErrorType.CREATE_ORDER_ERROR)
            }
        }
    }

    fun tryAgainCheckPaymentStatus() {
        getTradeInfo()
    }
    /**
     * Shows CheckPaymentStatusLoading and waits one second, then queries the single current trade
     * number. Only the first returned entry counts: PAID shows success, PENDING shows a check
     * error that tryAgainCheckPaymentStatus can retry, CANCELLED shows canceled, and UNKNOWN shows
     * failed. An empty list or a failed request also shows the check error. With no user, it logs
     * and leaves the state unchanged.
     */
    private fun getTradeInfo() {
        viewModelScope.launch {
            User.currentUser()?.let { user ->
                updateCheckPaymentStatusLoading()
                // 等待1秒后再查询支付结果
                delay(1000)
                subscriptionRepository.getTradeInfoByTradeNo(TradeInfoByTradeNoRequest(listOf(tradeNo), user.userID)).fold(
                    { data ->
                        if(data.isNotEmpty()) {
                            when (TradeInfo.confirmPurchaseStatus(data.first().purchaseStatus)) {
                                ConfirmPurchaseStatus.PAID -> {
                                    updatePaymentSuccess(data.first()) // 跳转到订阅成功
                                }
                                ConfirmPurchaseStatus.PENDING -> {
                                    updateServerError(ServerErrorType.CHECK_PAYMENT_STATUS_ERROR)
                                }
                                ConfirmPurchaseStatus.CANCELLED -> {
                                    updatePaymentCanceled()
                                }
                                ConfirmPurchaseStatus.UNKNOWN -> {
                                    updatePaymentFailed()
                                }
                            }
                        } else {
                            updateServerError(ServerErrorType.CHECK_PAYMENT_STATUS_ERROR)
                        }
                    },
                    {
                        updateServerError(ServerErrorType.CHECK_PAYMENT_STATUS_ERROR)
                    },
                )
            } ?: run {
                logger.error("user id is null")
            }
        }
    }

    /**
     * The WeChat listener is unregistered only when payment() stored an activity and the helper
     * still holds a listener. The Alipay delegate is cleared in every case.
     */
    override fun onCleared() {
        context?.let {
            if (wechatPaymentHelper.wechatPaymentListener != null) {
                wechatPaymentHelper.unRegisterWechatPaymentListener(it)
                wechatPaymentHelper.clearWechatPaymentListener()
            }
        }
        aliPayDelegate.clear()
        super.onCleared()
    }

    /**
     * 支付入口
     * @param paymentEntranceType 常规入口 取消订单 支付失败 参数获取错误
     * @param context activity
     * @param paymentType 支付方式
     *
     */
    fun payment(paymentEntranceType: PaymentEntranceType, context: Activity, paymentType: PaymentType) {
        viewModelScope.launch {
            // Stores the activity before dispatching, so onCleared can unregister with it later.
            // The entrance type is only used by the WeChat branch.
            this@PaymentCheckoutScreenViewModel.context = context
            when (paymentType) {
                PaymentType.ALIPAY -> {
                    requestAliPayment(context)
                }
                PaymentType.WECHATPAY -> {
                    requestWechatPayment(paymentEntranceType, context)
                }
            }
        }
    }

    fun isWechatInstalled(): Boolean {
        return wechatPaymentHelper.isWechatAppInstalled(applicationContext)
    }
}
