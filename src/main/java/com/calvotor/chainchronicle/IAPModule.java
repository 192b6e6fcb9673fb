/*
 * Bridges Google Play Billing to a Unity game, which drives it through public methods and hears
 * results through UnityPlayer.UnitySendMessage calls to "GlobalObject". The constructor opens the
 * billing connection, and on success it queries owned purchases. Product details are loaded by
 * AddProductsIdentifier then RequestProductsInfo, and BuyProduct needs them. Completed purchases
 * become PurchaseItem entries. Unity reads them by transaction id, then FinishTransaction queues a
 * consume on a worker thread, and onConsumeResponse moves the item to the consumed list. A shared
 * in-progress flag lets only one product or purchase query run at a time, and disposal or a
 * purchase query that arrives while one runs is deferred until it ends.
 */
package com.calvotor.chainchronicle;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance is the listener for purchase updates from launched billing flows, for consume
 * results and for purchase query results, so all three callbacks share this object's state. Their
 * threads are chosen by the billing library, which is why the shared lists are guarded by their
 * own monitors.
 */
public class IAPModule implements PurchasesUpdatedListener, ConsumeResponseListener, PurchasesResponseListener {



    /**
     * setIAPError adds this base to every error code. The JSON and remote exception offsets are
     * then added to a function code, and a small index is added after that. Example:
     * IAP_ERROR_REMOTE_EXEPTION + IAP_ERROR_FUNC_BuyProduct + 0 is 20100, which is stored as
     * 120100.
     */
    private static final int IAP_ERROR_BASE = 100000;
    private static final int IAP_ERROR_JSON_EXEPTION = 10000;
    private static final int IAP_ERROR_REMOTE_EXEPTION = 20000;

    /**
     * Per-method bands, 100 apart, so the hundreds digits of a stored code show which method
     * recorded it and the low digits show which branch.
     */
    private static final int IAP_ERROR_FUNC_BuyProduct                = 100;
    private static final int IAP_ERROR_FUNC_onPurchasesUpdated        = 200;
    private static final int IAP_ERROR_FUNC_GetPurchasesGoogle        = 300;
    private static final int IAP_ERROR_FUNC_ConsumePurchaseGoogle     = 400;
    private static final int IAP_ERROR_FUNC_ExecTransactionCommit     = 500;
    private static final int IAP_ERROR_FUNC_RemovePurchaseItem        = 600;
    private static final int IAP_ERROR_FUNC_GetTransactionReceipt     = 700;
    private static final int IAP_ERROR_FUNC_GetTransactionSignature   = 800;
    private static final int IAP_ERROR_FUNC_FinishTransaction         = 900;
    private static final int IAP_ERROR_FUNC_RequestProductsInfo       = 1000;
    private static final int IAP_ERROR_FUNC_GetProductInfoPrice       = 1100;
    private static final int IAP_ERROR_FUNC_GetProductInfoTitle       = 1200;
    private static final int IAP_ERROR_FUNC_GetProductInfoContent     = 1300;
    private static final int IAP_ERROR_FUNC_GetPurchasedTransaction   = 1400;
    private static final int IAP_ERROR_FUNC_GetProductIdentifier      = 1500;
    private static final int IAP_ERROR_FUNC_AddPurchaseItemGoogle     = 1600;
    private static final int IAP_ERROR_FUNC_onProductDataResponse     = 1700;
    private static final int IAP_ERROR_FUNC_onPurchaseResponse        = 1800;
    private static final int IAP_ERROR_FUNC_onPurchaseUpdatesResponse = 1900;
    private static final int IAP_ERROR_FUNC_onConsumeResponse         = 2000;
    private static final int IAP_ERROR_FUNC_onQueryPurchasesResponse  = 2100;

    private static final int IAP_ERROR_RESPONSE_TYPE_BILLING_RESPONSE_RESULT = 1;
    private static final int IAP_ERROR_RESPONSE_TYPE_PurchasesUpdated_resultCode = 2;
    private static final int IAP_ERROR_RESPONSE_TYPE_RequestProductsInfo_Result  = 3;
    private static final int IAP_ERROR_RESPONSE_TYPE_PurchaseUpdatesResponse_RequestStatus = 4;
    private static final int IAP_ERROR_RESPONSE_TYPE_PurchaseResponse_RequestStatus = 5;
    private static final int IAP_ERROR_RESPONSE_TYPE_ProductDataResponse_RequestStatus = 6;

    /**
     * Numeric billing response codes as public constants, in the same numbering as
     * BillingClient.BillingResponseCode. The literal 6 that GetPurchasesGoogleListProcess records
     * equals BILLING_RESPONSE_RESULT_ERROR.
     */
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    public static final int BILLING_RESPONSE_RESULT_OK = 0;

    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;

    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;

    /**
     * Only kGoogle is ever assigned in this class, so every public wrapper takes its Google
     * branch. The kAmazon branches are empty, apart from the extra step in FinishTransaction.
     */
    private enum IAPMode {
        kGoogle,
        kAmazon
    }

    /**
     * Monitor for the five error fields, so that a reader sees a flag, message, code and count
     * that were written together.
     */
    private Object mErorLockObj = new Object();

    private IAPMode mIAPMode = IAPMode.kGoogle;

    /**
     * Set when disposal is requested while a query is running. setAsyncProgressEnd then performs
     * the disposal instead of running a deferred purchase query.
     */
    boolean      mNeedDisposeDelay     = false;
    boolean      mInProgressAsync      = false;
    private final Object mInProgressAsyncLock = new Object();

    /**
     * Set when GetPurchasesGoogle is refused because another query holds the in-progress flag.
     * setAsyncProgressEnd clears it and runs the purchase query once.
     */
    boolean mNeedTaskGetPurchases = false;

    /**
     * True only while a purchase query started by GetPurchasesGoogle is outstanding. It lets a
     * repeated request be dropped instead of deferred.
     */
    volatile boolean                             mInitialize = false;

    /**
     * Lifecycle of the product details request: Ready before any request, NowRequest while the
     * query runs, then Success or Invalid. Unity polls the last two through
     * IsProductsRequestCompleted and IsProductsRequestInvalid.
     */
    enum eRequestStatus {
        Ready,
        NowRequest,
        Success,
        Invalid
    }
    
    volatile eRequestStatus                      mRequestStatus = eRequestStatus.Ready;
    
    /**
     * Product ids queued by AddProductsIdentifier, already lowercased. RequestProductsInfoGoogle
     * turns every entry into one INAPP product of the query.
     */
    ArrayList<String>                            mSkuList = new ArrayList<String>();
    /**
     * Details appended by each successful product query and read by the price, title and content
     * getters and by BuyProductGoogle. Only ClearProductsIdentifier empties it, so repeated
     * requests add duplicate entries, and each lookup takes the first match.
     */
    ArrayList<ProductDetails>                    mProductDetailsList = new ArrayList<ProductDetails>();

    Context       mContextApp;
    String        mActivityPackageName;

    /**
     * PENDING purchases keyed by transaction id (order id, else purchase token), in insertion
     * order. An entry is removed when the same id arrives as PURCHASED, and the map is emptied on
     * each successful connection.
     */
    private Map<String, Purchase> mPendingPurchases = new LinkedHashMap<String, Purchase>();

    private volatile boolean mbErorMessage = false;
    private volatile String mstrErrorMessage = "";
    private volatile int mIAPLastError = 0;
    private volatile int mIAPLastResopnse = 0;
    private volatile int mErrorTotal = 0;

    /**
     * Callers check this before setAsyncProgressStart, because that method marks the flag without
     * refusing when it is already set.
     */
    boolean isAsyncProgress() {
        synchronized(mInProgressAsyncLock) {
            return mInProgressAsync;
        }
    }
    void setAsyncProgressStart() {
        synchronized(mInProgressAsyncLock) {
            mInProgressAsync = true;
        }
    }

    /**
     * The monitor is reentrant, so disposeNowGoogle can take it again here, and it sees the flag
     * already cleared and does not throw. When disposal runs, the deferred purchase query is
     * skipped, because disposeNowGoogle clears that request as well.
     */
    void setAsyncProgressEnd() {
        synchronized(mInProgressAsyncLock) {
            mInProgressAsync = false;

            if (mNeedDisposeDelay) {
                disposeNowGoogle( );
                return;
            }
        }

        // This runs outside the lock, so GetPurchasesGoogle can take the flag again through
        // isAsyncProgress and setAsyncProgressStart.
        if (mNeedTaskGetPurchases) {
            mNeedTaskGetPurchases = false;
            GetPurchasesGoogle();
        }
    }

    public boolean isIAPError() {
        synchronized(mErorLockObj) {
            return mbErorMessage;
        }
    }
    public String getIAPErrorMessage() {
        synchronized(mErorLockObj) {
            return mstrErrorMessage;
        }
    }
    public int getIAPErrorCode() {
        synchronized(mErorLockObj) {
            return mIAPLastError;
        }
    }

    public int getIAPErrorCodeResponse() {
        synchronized(mErorLockObj) {
            return mIAPLastResopnse;
        }
    }

    public int getIAPErrorTotal() {
        synchronized(mErorLockObj) {
            return mErrorTotal;
        }
    }

    /**
     * Resets all five fields at once, so the running count in getIAPErrorTotal starts again from
     * zero.
     */
    public void clearIAPError() {
        synchronized(mErorLockObj) {
            mbErorMessage = false;
            mstrErrorMessage = "";
            mIAPLastError = 0;
            mIAPLastResopnse = 0;
            mErrorTotal = 0;
        }
    }
    /**
     * Keeps only the latest code and billing response, but counts every call. Example: two
     * failures in a row leave the second code and a total of 2.
     */
    private void setIAPError(int nIAPErrorCode, int nGoogleErrorCode) {
        synchronized(mErorLockObj) {
            mbErorMessage = true;
            mIAPLastError = IAP_ERROR_BASE+nIAPErrorCode;
            mIAPLastResopnse = nGoogleErrorCode;
            mErrorTotal++;
        }
    }

    /**
     * Appends one XML-like line per call to mstrErrorMessage, so the message grows until
     * clearIAPError. Field values are concatenated without escaping.
     */
    private void addIAPErrorMessage(String strFunction, String strItem, String strError) {
        synchronized(mErorLockObj) {
            mbErorMessage = true;
            mstrErrorMessage += ("<IAPError func=\"" + strFunction + "\" item=\"" + strItem + "\" message=\"" + strError + "\" />\n");
        }
    }
    private void addIAPErrorMessage(String strFunction, String strError) {
        synchronized(mErorLockObj) {
            mbErorMessage = true;
            mstrErrorMessage += ("<IAPError func=\"" + strFunction + "\" message=\"" + strError + "\" />\n");
        }
    }
    /**
     * Log lines share the error buffer but leave mbErorMessage unchanged, so they are only seen
     * together with an error or by reading the message directly.
     */
    private void addIAPLogMessage(String strFunction, String strItem, String strMessage) {
        synchronized(mErorLockObj) {
            mstrErrorMessage += ("<IAPLog func=\"" + strFunction + "\" item=\"" + strItem + "\" message=\"" + strMessage + "\" />\n");
        }
    }
    private void addIAPLogMessage(String strFunction, String strMessage) {
        synchronized(mErorLockObj) {
            mstrErrorMessage += ("<IAPLog func=\"" + strFunction + "\" message=\"" + strMessage + "\" />\n");
        }
    }



    private BillingClient mBillingClient;

    /**
     * Connection state kept alongside the client. Every billing call checks that it is Connected
     * before use, and InProcessing blocks a second startConnection while one is pending.
     */
    enum eServiceConnectionStatus {
        Disconnected,
        Connected,
        InProcessing
    }
    private eServiceConnectionStatus         mServiceConnectionStatus = eServiceConnectionStatus.Disconnected;

    /**
     * Only the application context and package name are kept, not the Activity. When bIsGooglePlay
     * is false no client is created, and every Google method then returns early on the null
     * client.
     */
    public IAPModule(Activity activity, boolean bIsGooglePlay) {
        mContextApp         = activity.getApplicationContext();
        mActivityPackageName	= activity.getPackageName();
        if (bIsGooglePlay)
            setupGoogle();
    }
    private void setupGoogle() {
        mIAPMode = IAPMode.kGoogle;

        startBillingConnection();
    }

    /**
     * Safe to call again: it returns while a connection is pending or established. A client that
     * exists but is not ready is ended and replaced.
     */
    private void startBillingConnection() {
        if (mServiceConnectionStatus == eServiceConnectionStatus.InProcessing || mServiceConnectionStatus == eServiceConnectionStatus.Connected)
        {
            return;
        }





        if (mBillingClient != null && !mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
        // A remaining non-null client is ready, so no new client is needed.
        if(mBillingClient != null)
            return;
        mServiceConnectionStatus = eServiceConnectionStatus.InProcessing;
        // Pending purchases are enabled, so query results and updates can carry PENDING purchases,
        // which the handlers track in mPendingPurchases.
        mBillingClient = BillingClient.newBuilder(MainActivity.getInstance())
                .setListener(this)
                .enablePendingPurchases()
                .build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult)
            {
                // On success the pending map is reset before the owned-purchase query, because
                // that query refills it from the current state.
                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    mServiceConnectionStatus = eServiceConnectionStatus.Connected;
                    synchronized(mPendingPurchases) {
                        mPendingPurchases.clear();
                    }
                    GetPurchasesGoogle();
                } else {
                    mServiceConnectionStatus = eServiceConnectionStatus.Disconnected;
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // After a disconnect, every billing call fails its Connected check until a new
                // connection is made.
                mServiceConnectionStatus = eServiceConnectionStatus.Disconnected;
            }
        });


    }

    public void dispose() {
        disposeGoogle();
    }

    /**
     * Disposing while a query runs would end the client under its callback, so the request is only
     * recorded and setAsyncProgressEnd completes it.
     */
    public void disposeGoogle()
    {
        synchronized(mInProgressAsyncLock) {
            if (mInProgressAsync) {
                mNeedDisposeDelay = true;
            } else {
                disposeNowGoogle( );
            }
        }
    }
    /**
     * Precondition: no query may be in progress, otherwise this throws. Outside callers should go
     * through dispose or disposeGoogle, which defer instead.
     */
    public void disposeNowGoogle()
    {
        synchronized(mInProgressAsyncLock) {
            if (mInProgressAsync) {
                throw new RuntimeException("!!mInProgressAsync is true!!");
            }
        }

        if(mBillingClient != null)
        {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
        // The consume worker ends on interrupt, so it does not keep the ended client.
        synchronized(mConsumeThreadLock)
        {
            if(mConsumeThread != null)
                mConsumeThread.interrupt();
        }
        mNeedDisposeDelay = false;

        mNeedTaskGetPurchases = false;
    }

    /**
     * All product ids are lowercased with the default locale, both when queued and when looked up,
     * so caller case does not matter as long as both sides use this method.
     */
    private String ConvertProductName(String strProductName) {
        return strProductName.toLowerCase(Locale.getDefault());
    }

    /**
     * Emptying the details here is the only way to stop a later RequestProductsInfo from appending
     * duplicates.
     */
    public void ClearProductsIdentifier() {
        mSkuList.clear();
        if (mIAPMode == IAPMode.kGoogle) {
            synchronized (mProductDetailsList) {
                mProductDetailsList.clear();
            }
        }
    }

    public void AddProductsIdentifier(String strProductName) {
        mSkuList.add(ConvertProductName(strProductName));
    }

    public void RequestProductsInfo() {





        if (mIAPMode == IAPMode.kGoogle) {
            RequestProductsInfoGoogle();
        }
        else if (mIAPMode == IAPMode.kAmazon) {
        }
    }

    /**
     * Fills mProductDetailsList asynchronously and reports through mRequestStatus rather than a
     * return value. Unity polls IsProductsRequestCompleted or IsProductsRequestInvalid afterwards.
     */
    private void RequestProductsInfoGoogle() {
        BillingClient aBillingClientNo = mBillingClient;
        // A request already running is left alone. Its eventual Success or Invalid answers the new
        // caller as well.
        if (mRequestStatus == eRequestStatus.NowRequest) {
            return;
        }

        // A missing client also resets the connection state, so later calls fail the Connected
        // check too.
        if(aBillingClientNo == null)
        {
            mRequestStatus     = eRequestStatus.Invalid;
            mServiceConnectionStatus = eServiceConnectionStatus.Disconnected;
            return;
        }
        
        if(mServiceConnectionStatus != eServiceConnectionStatus.Connected) {




            mRequestStatus     = eRequestStatus.Invalid;
            return;
        }
        // This blocks the calling thread. Each of the ten passes sleeps in one-second steps for as
        // long as another query holds the flag, and interrupts are swallowed, so the wait cannot
        // be cut short.
        int nWaitLoop = 0;
        for (nWaitLoop = 0; nWaitLoop < 10; ++nWaitLoop) {
            while (isAsyncProgress()) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                }
            }
        }

        // The flag is taken before NowRequest is set, and every exit below releases it through
        // setAsyncProgressEnd.
        setAsyncProgressStart();
        mRequestStatus = eRequestStatus.NowRequest;
        ArrayList<QueryProductDetailsParams.Product> skuList = new ArrayList<QueryProductDetailsParams.Product>();
        int nSkuNum = mSkuList.size();
        int i;
        skuList.clear();
        QueryProductDetailsParams.Builder aQueryProductDetailsParamsBuilder;
        try {
            // Each queued id becomes an INAPP product. An empty mSkuList gives an empty product
            // list, which the builder may reject, landing in the catch below.
            for (i = 0; i < nSkuNum; i++) {
                skuList.add(
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(mSkuList.get(i))
                                .setProductType(BillingClient.ProductType.INAPP)
                                .build());
            }

            aQueryProductDetailsParamsBuilder = QueryProductDetailsParams.newBuilder();
            aQueryProductDetailsParamsBuilder.setProductList(skuList);
        } catch(Exception e)
        {
            e.printStackTrace();
            // 20000 + 1000 + 0, stored as 121000.
            setIAPError(IAP_ERROR_REMOTE_EXEPTION + IAP_ERROR_FUNC_RequestProductsInfo + 0, 0);
            mRequestStatus     = eRequestStatus.Invalid;
            setAsyncProgressEnd();
            return;
        }

        aBillingClientNo.queryProductDetailsAsync(
                aQueryProductDetailsParamsBuilder.build(),
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult,
                                                     List<ProductDetails> productDetailsList) {
                        boolean aIsQueryException = false;
                        int aResopnseCode = billingResult.getResponseCode();
                        // On OK the returned details are appended under the list's monitor. Any
                        // other response records 1003, stored as 101003, with the billing response
                        // code, and marks the request Invalid.
                        if (aResopnseCode == BillingClient.BillingResponseCode.OK) {
                            {
                                synchronized (mProductDetailsList) {
                                    for (ProductDetails aProductDetailsNo : productDetailsList) {
                                        mProductDetailsList.add(aProductDetailsNo);
                                    }
                                }
                            }
                        }
                        else {
                            aIsQueryException = true;
                            setIAPError(IAP_ERROR_FUNC_RequestProductsInfo + 3, aResopnseCode);
                            mRequestStatus = eRequestStatus.Invalid;
                        }

                        if (aIsQueryException == false) {
                            mRequestStatus = eRequestStatus.Success;
                        } else {
                        }
                        setAsyncProgressEnd();
                    }
                });
    }

    public boolean IsProductsRequestCompleted() {
        return (mRequestStatus == eRequestStatus.Success);
    }

    public boolean IsProductsRequestInvalid() {
        return (mRequestStatus == eRequestStatus.Invalid);
    }

    /**
     * Returns null when no loaded details match, and also when details were never requested.
     */
    public String GetProductInfoPrice(String strProductName) {
        String strPrice = null;
        if (mIAPMode == IAPMode.kGoogle) {
            strPrice = GetProductInfoPriceGoogle( ConvertProductName(strProductName) );
        }
        else if (mIAPMode == IAPMode.kAmazon) {
        }
        return strPrice;
    }

    private String GetProductInfoPriceGoogle(String strProductId) {
        String strPrice = null;
        synchronized(mProductDetailsList)
        {
            for (ProductDetails aProductDetailsNo : mProductDetailsList) {
                if (strProductId.equals(aProductDetailsNo.getProductId())) {
                    // Uses the one-time offer's formatted price, which suits the INAPP type
                    // requested in RequestProductsInfoGoogle.
                    strPrice = aProductDetailsNo.getOneTimePurchaseOfferDetails().getFormattedPrice();
                    break;
                }
            }
        }
        return strPrice;
    }

    public String GetProductInfoTitle(String strProductName) {
        String strTitle = null;
        if (mIAPMode == IAPMode.kGoogle) {
            strTitle = GetProductInfoTitleGoogle( ConvertProductName(strProductName) );
        }
        else if (mIAPMode == IAPMode.kAmazon) {
        }
        return strTitle;
    }

    /**
     * Returns the store title cut at the first '(' when that is not the first character. Example:
     * "Gem Pack (Game)" becomes "Gem Pack " with the trailing space kept, while "(Gem)" stays
     * whole.
     */
    private String GetProductInfoTitleGoogle(String strProductId) {
        String strTitle = null;
        synchronized(mProductDetailsList)
        {
            for (ProductDetails aProductDetailsNo : mProductDetailsList) {
                if (strProductId.equals(aProductDetailsNo.getProductId())) {
                    strTitle = aProductDetailsNo.getTitle();
                    int nIndex = strTitle.indexOf('(');
                    if (nIndex > 0) {
                        strTitle = strTitle.substring(0, nIndex);
                    }
                    break;
                }
            }
        }
        return strTitle;
    }

    public String GetProductInfoContent(String strProductName) {
        String strContent = null;
        if (mIAPMode == IAPMode.kGoogle) {
            strContent = GetProductInfoContentGoogle( ConvertProductName(strProductName) );
        }
        else if (mIAPMode == IAPMode.kAmazon) {
        }
        return strContent;
    }

    private String GetProductInfoContentGoogle(String strProductId) {
        String strContent = null;
        synchronized(mProductDetailsList)
        {
            for (ProductDetails aProductDetailsNo : mProductDetailsList) {
                if (strProductId.equals(aProductDetailsNo.getProductId())) {
                    strContent = aProductDetailsNo.getDescription();
                    break;
                }
            }
        }
        return strContent;
    }

    /**
     * Prefers orderId and falls back to purchaseToken when orderId is absent or empty. Example:
     * {"orderId":"","purchaseToken":"t"} gives "t". A missing purchaseToken then throws
     * JSONException.
     */
    public static String getTransactionId(JSONObject aPurchaseObject) throws JSONException {
        String transactionId = null;
        if (aPurchaseObject.has("orderId")) {
            transactionId = aPurchaseObject.getString("orderId");
        }
        if (TextUtils.isEmpty(transactionId)) {
            transactionId = aPurchaseObject.getString("purchaseToken");
        }
        return transactionId;
    }
    /**
     * Same preference as the JSON version but never throws, returning null when both are empty.
     * The two must agree, because items are stored under the JSON-derived id while the pending map
     * uses this one.
     */
    private String getTransactionId(Purchase purchase) {
        String orderId = purchase.getOrderId();
        if (orderId != null && !orderId.isEmpty()) {
            return orderId;
        }
        String purchaseToken = purchase.getPurchaseToken();
        if (purchaseToken != null && !purchaseToken.isEmpty()) {
            return purchaseToken;
        }
        return null;
    }
        
        public void BuyProduct(Activity activity, String strProductName, String strUserID) {
        if (mIAPMode == IAPMode.kGoogle) {
            BuyProductGoogle(activity, strProductName, strUserID);
        }
        else if (mIAPMode == IAPMode.kAmazon) {
        }
    }

    /**
     * Starts a purchase for a product whose details were loaded earlier. Every failure path sends
     * "TransactionCancelled" to Unity through FailedPurchase, and success is reported later
     * through onPurchasesUpdated.
     */
    private void BuyProductGoogle(Activity activity, String strProductName, String strUserID) {
        BillingClient aBillingClientNo = mBillingClient;

        // The consumed list only describes consumes since the latest purchase attempt, so it is
        // emptied before anything else.
        synchronized(mPurchaseItemConsumedList) {
            mPurchaseItemConsumedList.clear();
        }


        if(aBillingClientNo == null)
        {
            mServiceConnectionStatus = eServiceConnectionStatus.Disconnected;
            FailedPurchase();
            return;
        }
        if(mServiceConnectionStatus != eServiceConnectionStatus.Connected) {
            FailedPurchase();
            return;
        }

        String product = ConvertProductName(strProductName);

        try
        {
            List<BillingFlowParams.ProductDetailsParams> offerParams = new ArrayList<>();
            // Collects every loaded details entry for the product. Duplicates from repeated
            // requests would all be added, and none found means RequestProductsInfo has not loaded
            // this id.
            synchronized (mProductDetailsList) {
                for (ProductDetails aProductDetailsNo : mProductDetailsList) {
                    if (aProductDetailsNo.getProductId().equals(product)) {
                        offerParams.add(BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(aProductDetailsNo)
                                .build());
                    }
                }
            }

            if (offerParams.isEmpty()) {
                FailedPurchase();
                return;
            }


            // strUserID is attached to the flow as the account identifier. It comes back in the
            // purchase's AccountIdentifiers and is stored on the PurchaseItem.
            BillingResult aResult = aBillingClientNo.launchBillingFlow(
                    activity,
                    BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(offerParams)
                            .setObfuscatedAccountId(strUserID)
                            .build()
            );

            int aResopnseCode = aResult.getResponseCode();
            // Every non-OK launch records 101, stored as 100101, with the billing response code,
            // so only mIAPLastResopnse tells the cases apart.
            if (aResopnseCode != BillingClient.BillingResponseCode.OK) {
                if (aResopnseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                    setIAPError(IAP_ERROR_FUNC_BuyProduct + 1, aResopnseCode);
                    FailedPurchase();
                } else if (aResopnseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    setIAPError(IAP_ERROR_FUNC_BuyProduct + 1, aResopnseCode);
                    FailedPurchase();
                    ResetPurchaseItem();
                    GetPurchasesGoogle();
                } else {
                    setIAPError(IAP_ERROR_FUNC_BuyProduct + 1, aResopnseCode);
                    FailedPurchase();
                }
            }
        }
        catch(Exception ex)
        {
            // 20000 + 100 + 0, stored as 120100.
            setIAPError(IAP_ERROR_REMOTE_EXEPTION + IAP_ERROR_FUNC_BuyProduct + 0, 0 );
            FailedPurchase();
        }
    }

	/**
	 * Receives results of flows started by BuyProductGoogle. Each PURCHASED purchase is stored and
	 * announced with "TransactionPurchased", and PENDING ones are only tracked until a later
	 * update or query reports them PURCHASED.
	 */
	@Override
    public void onPurchasesUpdated(BillingResult aResult, List<Purchase> list) {
        int aResopnseCode = aResult.getResponseCode();
        // Purchases with no product or no transaction id are skipped. Only the first product of a
        // purchase is looked at.
        if (aResopnseCode == BillingClient.BillingResponseCode.OK && list != null) {
            for (Purchase aPurchaseNo : list) {
                List<String> aListProducts = aPurchaseNo.getProducts();
                if ((aListProducts == null) || (aListProducts.size() == 0)) { continue; }

                String aProductID = aListProducts.get(0);

                String aTransactionID = getTransactionId(aPurchaseNo);
                if (aTransactionID == null || aTransactionID.isEmpty()) {
                    continue;
                }

                int aPurchaseState = aPurchaseNo.getPurchaseState();
                if (aPurchaseState == Purchase.PurchaseState.PURCHASED) {
                    synchronized (mPendingPurchases) {
                        mPendingPurchases.remove(aTransactionID);
                    }
                    String aPurchase = aPurchaseNo.getOriginalJson();

                    String aSignature = aPurchaseNo.getSignature();
                    AccountIdentifiers aAccountIdentifiers = aPurchaseNo.getAccountIdentifiers();
                    // AddPurchaseItemGoogle ignores a purchase that is already stored, but Unity
                    // is still sent "TransactionPurchased" for it.
                    AddPurchaseItemGoogle(aPurchase, aSignature, aAccountIdentifiers.getObfuscatedAccountId(),aAccountIdentifiers.getObfuscatedProfileId());
                    UnityPlayer.UnitySendMessage("GlobalObject", "purchaseUpdatedTransactions", "TransactionPurchased");
                } else if (aPurchaseState == Purchase.PurchaseState.PENDING) {
                    synchronized (mPendingPurchases) {
                        mPendingPurchases.put(aTransactionID, aPurchaseNo);
                    }
                }
            }


        } else if (aResopnseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            // A cancel is not recorded as an error. Unity only gets "TransactionCancelled".
            FailedPurchase();
        } else {
            // 202, stored as 100202, with the billing response code.
            setIAPError(IAP_ERROR_FUNC_onPurchasesUpdated + 2, aResopnseCode);
            FailedPurchase();
        }
    }

    public void GetPurchases() {
        if (mIAPMode == IAPMode.kGoogle) {
            GetPurchasesGoogle();
        }
        else if (mIAPMode == IAPMode.kAmazon) {
        }
    }

    /**
     * Starts an asynchronous query of owned INAPP purchases, and onQueryPurchasesResponse delivers
     * the result. While another query holds the flag, a purchase query already in flight makes
     * this a no-op, and otherwise one rerun is scheduled through mNeedTaskGetPurchases.
     */
    private void GetPurchasesGoogle() {
        BillingClient aBillingClientNo = mBillingClient;
        if (isAsyncProgress()) {
            if (mInitialize) {
                return;
            }

            mNeedTaskGetPurchases = true;
            return;
        }

        if (aBillingClientNo == null) {
            return;
        }

        if (mServiceConnectionStatus != eServiceConnectionStatus.Connected) {
            return;
        }

        // Flag and mInitialize are both released in the finally block of onQueryPurchasesResponse.
        setAsyncProgressStart();
        mInitialize = true;


        aBillingClientNo.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP).build(), this);

    }

    /**
     * Two passes. The first sorts purchases, tracking PENDING ones and gathering the fields of
     * PURCHASED ones into parallel lists at the same index. The second stores each item and sends
     * Unity "SuccessPurchase" with its transaction id.
     */
    private void GetPurchasesGoogleListProcess(BillingClient aBillingClientNo, List<Purchase> purchases )
    {
        try {

            // Recorded as 301, stored as 100301, with response 6.
            if( purchases == null )
            {
                setIAPError(IAP_ERROR_FUNC_GetPurchasesGoogle + 1, 6);
                return;
            }
            ArrayList<String> aPurchaseList     = new ArrayList<String>();
            ArrayList<String> aPurchaseList2    = new ArrayList<String>();
            ArrayList<String> aPurchaseList3    = new ArrayList<String>();
            ArrayList<String> aPurchaseList4    = new ArrayList<String>();
            ArrayList<String> aPurchaseList5    = new ArrayList<String>();
            for (Purchase aPurchaseNo : purchases )
            {
                List<String> aListProducts = aPurchaseNo.getProducts();
                if ((aListProducts == null) || (aListProducts.size() == 0)) { continue; }

                String aProductID = aListProducts.get(0);

                String aTransactionID = getTransactionId(aPurchaseNo);
                if (aTransactionID == null || aTransactionID.isEmpty()) {
                    continue;
                }

                int aPurchaseState = aPurchaseNo.getPurchaseState();
                if (aPurchaseState == Purchase.PurchaseState.PURCHASED) {
                    synchronized (mPendingPurchases) {
                        mPendingPurchases.remove(aTransactionID);
                    }
                    String aPurchase               = aPurchaseNo.getOriginalJson();
                    String aSignature              = aPurchaseNo.getSignature();
                    String aObfuscatedAccountId = aPurchaseNo.getAccountIdentifiers().getObfuscatedAccountId();
                    String aObfuscatedProfileId = aPurchaseNo.getAccountIdentifiers().getObfuscatedProfileId();
                    aPurchaseList.add(aPurchase);
                    aPurchaseList2.add(aSignature);
                    aPurchaseList3.add(aObfuscatedAccountId);
                    aPurchaseList4.add(aObfuscatedProfileId);
                    aPurchaseList5.add(aProductID);
                } else if (aPurchaseState == Purchase.PurchaseState.PENDING) {
                    synchronized (mPendingPurchases) {
                        mPendingPurchases.put(aTransactionID, aPurchaseNo);
                    }
                }
            }
            // The lists were filled together, so index i refers to one purchase in each of them.
            for (int i = 0; i < aPurchaseList.size(); ++i) {
                String aPurchase = aPurchaseList.get(i);
                String aSignature = aPurchaseList2.get(i);
                String aObfuscatedAccountId = aPurchaseList3.get(i);
                String aObfuscatedProfileId = aPurchaseList4.get(i);
                AddPurchaseItemGoogle(aPurchase, aSignature, aObfuscatedAccountId, aObfuscatedProfileId);
                try {
                    JSONObject purchase = new JSONObject(aPurchaseList.get(i));
                    String transactionId = getTransactionId(purchase);
                    UnityPlayer.UnitySendMessage("GlobalObject", "SuccessPurchase", transactionId);
                } catch (JSONException e) {
                    // 10000 + 300 + 0, stored as 110300. The return skips the remaining purchases,
                    // although those already stored stay in mPurchaseItemList.
                    setIAPError(IAP_ERROR_JSON_EXEPTION + IAP_ERROR_FUNC_GetPurchasesGoogle + 0, 0);
                    return;
                }
            }

        } catch(Exception ex)
        {
            setIAPError(IAP_ERROR_REMOTE_EXEPTION + IAP_ERROR_FUNC_GetPurchasesGoogle + 0, 0);
        }
    }

    /**
     * The finally block always releases the in-progress flag and clears mInitialize, even when
     * processing throws, so a deferred dispose or purchase query can still run.
     */
    @Override
    public void onQueryPurchasesResponse(BillingResult result, List<Purchase> list) {
        BillingClient aBillingClientNo = mBillingClient;
        try {
            int resultCode = result.getResponseCode();
            if (resultCode == BillingClient.BillingResponseCode.OK) {

                GetPurchasesGoogleListProcess(aBillingClientNo, list);

            } else {
                // 2101, stored as 102101, with the billing response code.
                setIAPError(IAP_ERROR_FUNC_onQueryPurchasesResponse + 1, resultCode);
            }

        } catch (Exception ex) {
            setIAPError(IAP_ERROR_REMOTE_EXEPTION + IAP_ERROR_FUNC_onQueryPurchasesResponse + 0, 0);
        } finally {
            setAsyncProgressEnd();
            mInitialize = false;
        }
    }


    /**
     * Queues the item before any checks, so it stays queued when the client is missing or
     * disconnected. A later call that finds a connection starts the worker, and the worker then
     * consumes it along with the rest of the queue.
     */
    private void ConsumePurchaseGoogle(final PurchaseItem aPurchaseItem) {
        final BillingClient aBillingClientNo = mBillingClient;

        try {   mConsumePurchaseItemList.put(aPurchaseItem);
        } catch (InterruptedException e) {  Log.w("Unity","", e); }

        if(aBillingClientNo == null)
        {
            mServiceConnectionStatus = eServiceConnectionStatus.Disconnected;
            return;
        }
        if(mServiceConnectionStatus != eServiceConnectionStatus.Connected) {
            return;
        }

        // At most one worker exists. It keeps using the client captured here for every consume it
        // sends.
        synchronized(mConsumeThreadLock)
        {
            if(mConsumeThread != null)
                return;
            mConsumeThread = new Thread(new Runnable() {

                @Override
                public void run()
                {
                    // Keep consuming queued items until taking from the queue is interrupted
                    while (true)
                    {
                        PurchaseItem task = null;
                        try { task = mConsumePurchaseItemList.take(); } catch (InterruptedException e) { Log.w("Unity","", e); }
                        if(task == null)
                        {
                            synchronized (mConsumeThreadLock) { mConsumeThread = null;  }
                            return;
                        }
                        try
                        {
                            // The token is taken from the stored receipt JSON. A parse failure
                            // records 2400 (10000 + 400), stored as 112400, and the worker moves
                            // on to the next item.
                            JSONObject purchase = new JSONObject(task.mPurchase);
                            String aProduct_id = purchase.getString("productId");
                            String aPurchaseToken = purchase.getString("purchaseToken");

                            // Only starts the consume. The worker does not wait, so several
                            // consumes can be outstanding at once, and onConsumeResponse finishes
                            // each one.
                            consumePurchase(aBillingClientNo, aPurchaseToken);

                        }
                        catch (JSONException e) { setIAPError(IAP_ERROR_JSON_EXEPTION + IAP_ERROR_FUNC_ConsumePurchaseGoogle + 0, 0); }
                    }
                }
            });
            mConsumeThread.start();
        }
    }

    /**
     * Results arrive in onConsumeResponse on this instance, identified by the purchase token.
     */
    public void consumePurchase(BillingClient aBillingClientNo, String aPurchaseToken) {
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(aPurchaseToken)
                .build();
        aBillingClientNo.consumeAsync(consumeParams, this);
    }

    /**
     * Unity gets "purchaseFinishCommit" with the purchase token on every outcome except
     * USER_CANCELED. OK and ITEM_NOT_OWNED both count as consumed, and the item moves to the
     * consumed list.
     */
    @Override
    public void onConsumeResponse(BillingResult aResult, String aToken) {
        int aResopnseCode = aResult.getResponseCode();
        if( aResopnseCode != BillingClient.BillingResponseCode.OK )
        {
            Log.w("Unity",String.format("========== IAPModule onConsumeResponse: %s", aResult.getDebugMessage()));
        }

        if (aResopnseCode == BillingClient.BillingResponseCode.OK) {
            RemovePurchaseItem(aToken);
            UnityPlayer.UnitySendMessage("GlobalObject", "purchaseFinishCommit", aToken);
        } else if(aResopnseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
        } else if(aResopnseCode == BillingClient.BillingResponseCode.ITEM_NOT_OWNED) {
            RemovePurchaseItem(aToken);
            UnityPlayer.UnitySendMessage("GlobalObject", "purchaseFinishCommit", aToken);
        } else {
            // Other failures leave the item stored but flagged, so GetPurchaseItemNum stops
            // counting it while lookups by transaction id still find it.
            synchronized (mPurchaseItemList) {
                for (PurchaseItem aPurchaseItemNo : mPurchaseItemList) {
                    if (aToken.equals(aPurchaseItemNo.mPurchaseToken)) {
                        aPurchaseItemNo.mIsConsumeError = true;
                    }
                }
            }

            // 2001, stored as 102001, with the billing response code.
            setIAPError(IAP_ERROR_FUNC_onConsumeResponse + 1, aResopnseCode);
            UnityPlayer.UnitySendMessage("GlobalObject", "purchaseFinishCommit", aToken);
        }
    }

    /**
     * One stored purchase: raw receipt JSON, signature, ids parsed from the receipt, and the
     * account and profile identifiers. mIsConsumeError is set when a consume fails with an
     * unexpected response.
     */
    public class PurchaseItem {

        PurchaseItem() {
            mIsConsumeError = false;
        }
        PurchaseItem(String aPurchase, String aSignature) {
            this();
            mPurchase = aPurchase;
            mSignature = aSignature;
        }
        public String mPurchase;
        public String mSignature;
        public String mTransactionId;
        public String mProductId;
        public String mPurchaseToken;
        public String mObfuscatedAccountId;
        public String mObfuscatedProfileId;
        public String mUserID;
        public boolean mIsConsumeError;
    }
    /**
     * Purchases waiting to be consumed. Items leave it only through RemovePurchaseItem, after a
     * successful consume, or ResetPurchaseItem.
     */
    ArrayList<PurchaseItem>         mPurchaseItemList = new ArrayList<PurchaseItem>();
    /**
     * Items consumed since the latest BuyProductGoogle or ExecTransactionCommit, which both empty
     * it.
     */
    ArrayList<PurchaseItem>         mPurchaseItemConsumedList = new ArrayList<PurchaseItem>();
    /**
     * Last item created by AddPurchaseItemGoogle, read by GetPurchasedTransaction. A duplicate
     * purchase does not replace it.
     */
    PurchaseItem                    mCurrentPurchaseItem = null;
        
        /**
         * Consume work shared by FinishTransaction's callers and the worker thread. take blocks
         * the worker while the queue is empty.
         */
        final BlockingQueue<PurchaseItem> mConsumePurchaseItemList = new LinkedBlockingQueue<PurchaseItem>();
        /**
         * Guards creation and clearing of mConsumeThread, so two FinishTransaction calls cannot
         * start two workers.
         */
        final Object                    mConsumeThreadLock = new Object();
        volatile Thread                    mConsumeThread = null;


    private void FailedPurchase() {
        UnityPlayer.UnitySendMessage("GlobalObject", "purchaseUpdatedTransactions", "TransactionCancelled");
    }


    public boolean IsInitialize() {
        return mInitialize;
    }

    /**
     * Counts items still waiting, minus those flagged with a consume error. Example: three items
     * with one flagged gives 2.
     */
    public int GetPurchaseItemNum() {
        synchronized(mPurchaseItemList) {
            int aSize = mPurchaseItemList.size();

            int aConsumeErrorCount = 0;
            for(PurchaseItem aPurchaseItemNo : mPurchaseItemList)
            {
                if(aPurchaseItemNo.mIsConsumeError)
                {
                    aConsumeErrorCount++;
                }
            }
            return aSize - aConsumeErrorCount;
        }
    }

    /**
     * Returns ids of all stored items, including those flagged with a consume error, unlike
     * GetPurchaseItemNum.
     */
    public String[] GetPurchaseItemProductIds() {
        String[] aResultList;
        ArrayList<String>	aTempResultList = new ArrayList<String>();
        synchronized(mPurchaseItemList) 
        {
            for(PurchaseItem aPurchaseItemNo : mPurchaseItemList)
            {
                if(aPurchaseItemNo == null) { continue; }
                aTempResultList.add(aPurchaseItemNo.mProductId);
            }
        }
        aResultList = aTempResultList.toArray(new String[aTempResultList.size()]);
        return aResultList;
    }

    public String[] GetPurchaseItemConsumedProductIds() {
        String[] aResultList;
        ArrayList<String>     aTempResultList = new ArrayList<String>();
        synchronized(mPurchaseItemConsumedList)
        {
            for(PurchaseItem aPurchaseItemNo : mPurchaseItemConsumedList)
            {
                if(aPurchaseItemNo == null) { continue; }
                aTempResultList.add(aPurchaseItemNo.mProductId);
            }
        }
        aResultList = aTempResultList.toArray(new String[aTempResultList.size()]);
        return aResultList;
    }

    /**
     * Empties the consumed list and drops consumes that are queued but not yet taken. Then it
     * sends "purchaseCommitTransaction" for every stored item and returns how many were sent.
     * mPurchaseItemList is always locked before mPurchaseItemConsumedList here and in
     * RemovePurchaseItem, and keeping that order avoids a deadlock between them.
     */
    public int ExecTransactionCommit() {
        synchronized(mPurchaseItemList) {
            synchronized (mPurchaseItemConsumedList) {
                mPurchaseItemConsumedList.clear();
            }

            int aRetSuccessCount = 0;

            synchronized(mConsumePurchaseItemList) {
                mConsumePurchaseItemList.clear();
            }
            int size = mPurchaseItemList.size();
            for (int i = 0; i < size; ++i) {
                UnityPlayer.UnitySendMessage("GlobalObject", "purchaseCommitTransaction", mPurchaseItemList.get(i).mTransactionId);
                ++aRetSuccessCount;
            }
            return aRetSuccessCount;
        }
    }

    private void ResetPurchaseItem() {
        synchronized(mPurchaseItemList)
        {
            mPurchaseItemList.clear();
        }
    }

    /**
     * A purchase equal to a stored one in receipt, signature and both identifiers is ignored, and
     * TextUtils.equals treats two nulls as equal. Otherwise the receipt is parsed and the new item
     * becomes mCurrentPurchaseItem.
     */
    private void AddPurchaseItemGoogle(String aPurchase, String aSignature, String aObfuscatedAccountId, String aObfuscatedProfileId ) {
        synchronized(mPurchaseItemList)
        {
            for(PurchaseItem aPurchaseItemNo : mPurchaseItemList)
            {
                if( aPurchase.equals(aPurchaseItemNo.mPurchase) == true &&
                    aSignature.equals(aPurchaseItemNo.mSignature) == true &&
                    TextUtils.equals(aObfuscatedAccountId, aPurchaseItemNo.mObfuscatedAccountId) &&
                    TextUtils.equals(aObfuscatedProfileId, aPurchaseItemNo.mObfuscatedProfileId)
                )
                {
                    return;
                }
            }

            try {
                JSONObject aJsonPurchase = new JSONObject(aPurchase);
                mCurrentPurchaseItem = new PurchaseItem();
                mCurrentPurchaseItem.mPurchase = aPurchase;
                mCurrentPurchaseItem.mSignature = aSignature;
                mCurrentPurchaseItem.mTransactionId = getTransactionId(aJsonPurchase);
                mCurrentPurchaseItem.mProductId = aJsonPurchase.getString("productId");
                mCurrentPurchaseItem.mPurchaseToken = aJsonPurchase.getString("purchaseToken");
                // The user id is always stored empty, so GetTransactionUserID returns "" for
                // stored items.
                mCurrentPurchaseItem.mUserID = "";
                mCurrentPurchaseItem.mObfuscatedAccountId = aObfuscatedAccountId;
                mCurrentPurchaseItem.mObfuscatedProfileId = aObfuscatedProfileId;

                mPurchaseItemList.add(mCurrentPurchaseItem);

            } catch (JSONException e) {
                // 10000 + 1600 + 0, stored as 111600. Nothing is added.
                setIAPError(IAP_ERROR_JSON_EXEPTION + IAP_ERROR_FUNC_AddPurchaseItemGoogle + 0, 0);
            }
        }
    }

    /**
     * Matches by purchase token and moves only the first match to the consumed list. With no
     * match, nothing changes.
     */
    private void RemovePurchaseItem(String aPurchaseToken) {
        synchronized(mPurchaseItemList) {
            for (int i = 0; i < mPurchaseItemList.size(); ++i) {
                PurchaseItem aPurchaseItemNo = mPurchaseItemList.get(i);

                if (aPurchaseToken.equals(aPurchaseItemNo.mPurchaseToken)) {
                    synchronized (mPurchaseItemConsumedList) {
                        mPurchaseItemConsumedList.add(aPurchaseItemNo);
                    }
                    mPurchaseItemList.remove(i);
                    return;
                }
            }
        }
    }
    
    /**
     * Returns the id of the most recently added purchase, or null before any was added. The item
     * may already have been consumed.
     */
    public String GetPurchasedTransaction() {
        synchronized(mPurchaseItemList)
        {
            if(mCurrentPurchaseItem != null)
            {
                return mCurrentPurchaseItem.mTransactionId;
            }
            return null;
        }
    }
    
    public String GetProductIdentifier(String strTransID) {
        synchronized(mPurchaseItemList)
        {
            String strProductId = null;
            for(PurchaseItem aPurchaseItemNo : mPurchaseItemList)
            {
                if(strTransID.equals(aPurchaseItemNo.mTransactionId))
                {
                    strProductId = aPurchaseItemNo.mProductId;
                    break;
                }
            }
            return strProductId;
        }
    }

    /**
     * Lookups by transaction id: the receipt getter returns null when nothing matches, while the
     * signature and user-id getters return an empty string.
     */
    public String GetTransactionReceipt(String strTransID) {
        synchronized(mPurchaseItemList)
        {
            String strReceipt = null;
            for(PurchaseItem aPurchaseItemNo : mPurchaseItemList)
            {
                if(strTransID.equals(aPurchaseItemNo.mTransactionId))
                {
                    strReceipt = aPurchaseItemNo.mPurchase;
                    break;
                }
            }
            return strReceipt;
        }
    }

    public String GetTransactionSignature(String strTransID) {
        synchronized(mPurchaseItemList)
        {
            String strSignature = "";
            for(PurchaseItem aPurchaseItemNo : mPurchaseItemList)
            {
                if(strTransID.equals(aPurchaseItemNo.mTransactionId))
                {
                    strSignature = aPurchaseItemNo.mSignature;
                    break;
                }
            }
            return strSignature;
        }
    }

    public String GetTransactionUserID(String strTransID) {
        synchronized(mPurchaseItemList)
        {
            String strUserID = "";
            for(PurchaseItem aPurchaseItemNo : mPurchaseItemList)
            {
                if(strTransID.equals(aPurchaseItemNo.mTransactionId))
                {
                    strUserID = aPurchaseItemNo.mUserID;
                    break;
                }
            }
            return strUserID;
        }
    }

    /**
     * Matching happens under the lock, but the consume is queued outside it. Only the first match
     * is consumed, and the item stays in mPurchaseItemList until onConsumeResponse removes it.
     */
    public void FinishTransaction(String strTransID) {
        ArrayList<PurchaseItem> aPurchaseItemArray = new ArrayList<PurchaseItem>();
        synchronized(mPurchaseItemList)
        {
            for(PurchaseItem aPurchaseItemNo : mPurchaseItemList)
            {
                if(strTransID.equals(aPurchaseItemNo.mTransactionId))
                {
                    aPurchaseItemArray.add(aPurchaseItemNo);
                }
            }
        }


        for(PurchaseItem aPurchaseItemNo : aPurchaseItemArray)
        {
            if (mIAPMode == IAPMode.kGoogle) {
                ConsumePurchaseGoogle(aPurchaseItemArray.get(0));
                break;
            }
            else if (mIAPMode == IAPMode.kAmazon) {
                break;
            }
        }

        // Never reached, because mIAPMode is always kGoogle.
        if (mIAPMode == IAPMode.kAmazon) {
            RemovePurchaseItem(strTransID);
            UnityPlayer.UnitySendMessage("GlobalObject", "purchaseFinishCommit", strTransID);
        }
    }
}
