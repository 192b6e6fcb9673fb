/*
 * Bridges Google Play Billing to the Unity side of the game: it connects a BillingClient, caches
 * product details, launches purchases, records completed purchases as PurchaseItem entries and
 * consumes them on a worker thread, reporting each step through UnityPlayer.UnitySendMessage to
 * GlobalObject. Billing callbacks can arrive on other threads, so the item lists are guarded by
 * synchronizing on the lists themselves and the error fields by stateLock. A single
 * asyncInProgress flag serialises the purchase query and the product details request, and
 * finishAsync releases it and then runs any dispose or query that was deferred meanwhile. Products
 * must be registered with AddProductsIdentifier and loaded by RequestProductsInfo before
 * BuyProduct can find them, and a delivered transaction id is later passed to FinishTransaction to
 * consume it. Errors are not thrown to the caller but latched into fields that are polled with
 * isIAPError and the getters and reset with clearIAPError.
 */
package net.cynoro.chainchronicleTW;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesResponseListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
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
 * 課金処理を行うためのクラス
 */

public class IAPModule implements PurchasesUpdatedListener, ConsumeResponseListener, QueryPurchasesResponseListener {

    /**
     * The active client, replaced by connectBilling and set to null by disposeNowGoogle; methods
     * copy it into a local before use and treat null as disconnected.
     */
    private BillingClient billingClient;

    // Response Code

    // Success
    static public final int BILLING_RESPONSE_RESULT_OK = 0;
    // User pressed back or canceled a dialog
    static public final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    // Billing API version is not supported for the type requested
    static public final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    // Requested product is not available for purchase
    static public final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    // Invalid arguments provided to the API.
    // This error can also indicate that the application was not correctly signed or
    // properly set up for in-app billing in Google Play, or does not have the
    // necessary permissions in its manifest
    static public final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    // Fatal error during the API action
    static public final int BILLING_RESPONSE_RESULT_ERROR = 6;
    // Failure to purchase since item is already owned
    static public final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    // Failure to consume since item is not owned
    static public final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    // エラー情報の排他ロック
    private Object stateLock = new Object();

    // ストア情報列挙子
    private enum Store {
        kGoogle,
        kAmazon,
    }

    // ストアの種類
    private Store store = Store.kGoogle;

    // bool 変数
    boolean disposePending = false;  // 終了処理の保留
    /**
     * Set by beginAsync for a purchase query or a product details request and cleared only by
     * finishAsync; while it is set, disposal is deferred through disposePending and a new query
     * through queryPending.
     */
    boolean asyncInProgress = false; // 非同期の実行中ならtrue

    private final Object asyncLock = new Object(); // 非同期処理の排他ロック

    /**
     * Set when queryPurchases is called during a product details request, before any query has
     * been issued; finishAsync then runs queryPurchases once.
     */
    boolean queryPending = false;   // 問い合わせ処理の保留
    /**
     * True from the moment queryPurchasesAsync is issued until its response is handled;
     * queryPurchases uses it to drop a second query instead of deferring it.
     */
    volatile boolean initialized = false;

    // 価格リクエストの状態管理
    enum ProductsRequestState {
        Ready,       // 製品リクエスト準備完了状態
        NowRequest,  // 価格リクエストの最中
        Success,     // 価格リクエストが成功
        Invalid,     // 価格リクエストに失敗
    }

    // 価格リクエストの状態格納変数
    volatile ProductsRequestState productsRequestState = ProductsRequestState.Ready;

    // Storeで登録された商品IDのリスト
    ArrayList<String> productIdentifiers = new ArrayList<String>();

    // Google ストアからの商品リスト
    ArrayList<SkuDetails> skuDetailsList = new ArrayList<SkuDetails>();

    // 支払い保留中の購入アイテム
    private Map<String, Purchase> pendingPurchases = new LinkedHashMap<String, Purchase>();


    // コンテキスト
    Context context;
    String packageName;

    // エラー関連
    private volatile boolean errorFlag = false;
    /**
     * Written only by setError and clearIAPError under stateLock; nothing in this class sets
     * errorMessage to anything but the initial value.
     */
    private volatile String errorMessage = "";
    /**
     * Holds the code given to setError plus 100000, so 301 is stored as 100301; errorCodeResponse
     * keeps the Play Billing response code or 0, and errorTotal counts errors since the last
     * clear.
     */
    private volatile int errorCode = 0;
    private volatile int errorCodeResponse = 0;
    private volatile int errorTotal = 0;

    enum ConnectionState {
        Disconnected,
        Connected,
        InProcessing
    }

    /**
     * Changed by the billing callbacks and by calling threads without a lock; Connected is
     * required before a query, a details request, a purchase or starting the consume worker.
     */
    private ConnectionState connectionState = ConnectionState.Disconnected;

    // 購入アイテム
    ArrayList<PurchaseItem> purchaseItems = new ArrayList<PurchaseItem>();
    /**
     * Receives items from purchaseItems when a consume succeeds or reports ITEM_NOT_OWNED; cleared
     * at the start of each purchase flow and by ExecTransactionCommit.
     */
    ArrayList<PurchaseItem> consumedItems = new ArrayList<PurchaseItem>();

    // 購入した最後のアイテム
    PurchaseItem lastPurchase = null;

    // 消費処理の非同期実行キューと実行スレッド
    final BlockingQueue<PurchaseItem> consumeQueue = new LinkedBlockingQueue<PurchaseItem>();
    /**
     * Guards consumeThread so that at most one consume worker exists at a time.
     */
    final Object consumeLock = new Object();
    volatile Thread consumeThread = null;

    /* ---------------------------------------------------------------------- */

    // 購入アイテムを管理するクラス
    public class PurchaseItem {
        /**
         * The original JSON of the purchase; recordPurchase compares it to detect duplicates and
         * the consume worker parses the purchase token from it.
         */
        public String mPurchase;    // レシート
        public String mSignature;   // 署名
        /**
         * Falls back to the purchase token when orderId is missing or empty; this value is the key
         * for FinishTransaction and the transaction lookups.
         */
        public String mTransactionId; // トランザクションID（orderId を返す）
        public String mProductId;   // プロダクトID
        public String mUserID;      // 購入した時に設定したユーザーID
        public String mPurchaseToken; // 購入したトークン（Consume時に使用）
        /**
         * Set by onConsumeResponse when a consume fails; such items stay in purchaseItems but
         * GetPurchaseItemNum leaves them out of its count.
         */
        public boolean mIsConsumeError; // Consume に失敗したか
        public String mObfuscatedAccountId;
        public String mObfuscatedProfileId;

        PurchaseItem() {}
    }

    /* ---------------------------------------------------------------------- */

    // コンストラクタ
    public IAPModule(Activity activity, boolean initialConnect) {

        // コンテキスト取得
        this.context = activity.getApplicationContext();
        this.packageName = activity.getPackageName();

        // initBilling is the only path to connectBilling, so an instance built with false creates
        // no client here and its billing calls return early or report cancellation.
        if (initialConnect) {
            initBilling();
        }
    }

    /* ---------------------------------------------------------------------- */

    // 非同期処理のロック
    void beginAsync() {
        synchronized (asyncLock) {
            asyncInProgress = true;
        }
    }

    // 非同期処理のロック解除
    void finishAsync() {
        synchronized (asyncLock) {
            asyncInProgress = false;
            // The dispose runs with asyncLock still held; Java monitors are reentrant, so
            // disposeNowGoogle's own block on the same lock proceeds, and its in-progress check
            // passes because the flag was just cleared.
            if (disposePending) {
                disposeNowGoogle();
                return;
            }
        }
        // Runs after the lock is released; the flag is cleared first so a query that is itself
        // deferred can set it again.
        if (queryPending) {
            queryPending = false;
            queryPurchases();
        }
    }

    boolean isInProgress() {
        synchronized (asyncLock) {
            return asyncInProgress;
        }
    }

    /* ---------------------------------------------------------------------- */
    // 問い合わせ処理

    private void queryPurchases() {
        BillingClient billingClient = this.billingClient;
        // During another async call, a query that has already been issued makes this call a no-op;
        // otherwise a product details request is running and the query is deferred to finishAsync.
        if (isInProgress()) {
            if (initialized) {
                return;
            }
            queryPending = true;
            return;
        }
        if (billingClient == null) {
            return;
        }
        if (connectionState != ConnectionState.Connected) {
            return;
        }
        beginAsync();
        // Marked before the request is sent so IsInitialize reports true at once;
        // onQueryPurchasesResponse clears it together with the async flag in its finally block.
        initialized = true;
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, this);
    }

    private void handleQueryPurchases(BillingClient billingClient, List<Purchase> list) {
        try {
            if (null == list) {
                // A null list latches errorCode 100301 with response 6.
                setError(301, BILLING_RESPONSE_RESULT_ERROR);
                return;
            }

            // In the first pass, PURCHASED items go into the parallel lists and leave
            // pendingPurchases, PENDING items are stored there under getPurchaseKey, and items
            // with another state, no SKU or no key are skipped.
            ArrayList<String> skuList = new ArrayList<String>();
            ArrayList<String> purchaseList = new ArrayList<String>();
            ArrayList<String> signatureList = new ArrayList<String>();
            ArrayList<String> obfuscatedAccountIdList = new ArrayList<String>();
            ArrayList<String> obfuscatedProfileIdList = new ArrayList<String>();
            for(Purchase item : list) {
                ArrayList<String> skus = item.getSkus();
                if (null != skus && 0 != skus.size()) {
                    String sku = skus.get(0);
                    String orderId = getPurchaseKey(item);
                    if (null == orderId || orderId.isEmpty()) {
                        continue;
                    }

                    int purchaseState = item.getPurchaseState();
                    if (purchaseState == Purchase.PurchaseState.PURCHASED) {
                        synchronized (pendingPurchases) {
                            pendingPurchases.remove(orderId);
                        }
                        skuList.add(sku);
                        purchaseList.add(item.getOriginalJson());
                        signatureList.add(item.getSignature());
                        obfuscatedAccountIdList.add(item.getAccountIdentifiers().getObfuscatedAccountId());
                        obfuscatedProfileIdList.add(item.getAccountIdentifiers().getObfuscatedProfileId());
                    } else if (purchaseState == Purchase.PurchaseState.PENDING) {
                        synchronized (pendingPurchases) {
                            pendingPurchases.put(orderId, item);
                        }
                    }
                }
            }

            // In the second pass, each purchase is recorded and announced with SuccessPurchase and
            // its transaction id; recordPurchase ignores receipts it already holds, but the
            // message is still sent for them. A JSON parse failure latches 10300 and stops the
            // remaining notifications.
            for (int i = 0; i < skuList.size(); ++i) {
                recordPurchase(purchaseList.get(i), signatureList.get(i), obfuscatedAccountIdList.get(i), obfuscatedProfileIdList.get(i));
                // 通知
                try {
                    JSONObject jsonPurchase = new JSONObject(purchaseList.get(i));
                    String transactionId = IAPModule.getTransactionId(jsonPurchase);
                    UnityPlayer.UnitySendMessage("GlobalObject", "SuccessPurchase", transactionId);
                } catch (org.json.JSONException e) {
                    setError(10300, 0);
                    return;
                }
            }
        } catch (Exception e) {
            setError(20300, 0);
        }
    }

    /* ---------------------------------------------------------------------- */
    // 別スレッドから呼び出される可能性のある処理

    /**
     * PurchasesUpdatedListener Interface
     */
    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {

        int responseCode = result.getResponseCode();
        // A failure or a null list always ends with TransactionCancelled, but an error is latched
        // only when the user did not cancel: code 7 gives errorCode 100202 with response 7, code 1
        // latches nothing, and OK with a null list gives 100202 with response 0.
        if (responseCode != BILLING_RESPONSE_RESULT_OK || null == purchases) {
            if (responseCode != BILLING_RESPONSE_RESULT_USER_CANCELED) {
                setError(202, responseCode);
            }
            notifyCancelled();
            return;
        }

        // Each purchased item is recorded and announced separately with TransactionPurchased; the
        // transaction id is not in the message and can be read with GetPurchasedTransaction or the
        // lookups.
        for (Purchase item : purchases) {

            ArrayList<String> skus = item.getSkus();
            if (null == skus || 0 == skus.size()) {
                continue;
            }

            String sku = skus.get(0);

            String orderId = getPurchaseKey(item);
            if (null == orderId || orderId.isEmpty()) {
                continue;
            }

            int purchaseState = item.getPurchaseState();
            if (purchaseState == Purchase.PurchaseState.PURCHASED) {
                synchronized (pendingPurchases) {
                    pendingPurchases.remove(orderId);
                }
                String data = item.getOriginalJson();
                String signature = item.getSignature();
                recordPurchase(
                        data, signature, item.getAccountIdentifiers().getObfuscatedAccountId(), item.getAccountIdentifiers().getObfuscatedProfileId());
                UnityPlayer.UnitySendMessage("GlobalObject", "purchaseUpdatedTransactions", "TransactionPurchased");
            } else if (purchaseState == Purchase.PurchaseState.PENDING) {
                synchronized (pendingPurchases) {
                    pendingPurchases.put(orderId, item);
                }
            }
        }
    }

    // 消費
    public void consumePurchase(final BillingClient billingClient, final String purchaseToken) {
        // Only starts the consume; the result arrives in onConsumeResponse together with the same
        // token.
        billingClient.consumeAsync(
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build(),
                this
        );
    }

    // 消費アイテムをトークンに基づいて消費済みアイテムに移動します
    private void moveToConsumed(String purchaseToken) {
        // Locks purchaseItems before consumedItems, the same order ExecTransactionCommit uses, and
        // moves only the first item whose token matches.
        synchronized (purchaseItems) {
            for (int i = 0; i < purchaseItems.size(); ++i) {
                PurchaseItem item = purchaseItems.get(i);

                if (purchaseToken.equals(item.mPurchaseToken)) {
                    synchronized (consumedItems) {
                        consumedItems.add(item);
                    }
                    purchaseItems.remove(i);
                    break;
                }
            }
        }
    }

    @Override
    public void onConsumeResponse(BillingResult result, String outToken) {

        int responseCode = result.getResponseCode();
        if (BILLING_RESPONSE_RESULT_OK != responseCode) {
            Log.w("Unity", String.format("========== IAPModule onConsumeResponse: %s", result.getDebugMessage()));
        }

        // OK and ITEM_NOT_OWNED both count as consumed, USER_CANCELED returns without notifying,
        // and any other code flags the items with this token and latches errorCode 102001; every
        // case except cancel sends purchaseFinishCommit with the token.
        switch (responseCode) {
            case BILLING_RESPONSE_RESULT_OK:
                moveToConsumed(outToken);
                break;

            case BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED:
                moveToConsumed(outToken);
                break;

            case BILLING_RESPONSE_RESULT_USER_CANCELED:
                return;

            default:
                synchronized (purchaseItems) {
                    for (IAPModule.PurchaseItem item : purchaseItems) {
                        if (outToken.equals(item.mPurchaseToken)) {
                            item.mIsConsumeError = true;
                        }
                    }
                }
                setError(2001, responseCode);
                break;
        }
        UnityPlayer.UnitySendMessage("GlobalObject", "purchaseFinishCommit", outToken);
    }

    /**
     * QueryPurchasesResponseListener Interface
     */
    @Override
    public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
        BillingClient billingClient = this.billingClient;
        try {
            int responseCode = result.getResponseCode();
            // A failed query latches 2101 with the response code, and the purchase list is not
            // read.
            if (responseCode != BILLING_RESPONSE_RESULT_OK) {
                setError(2101, responseCode);
                return;
            }
            handleQueryPurchases(billingClient, purchases);
        } catch (Exception e) {
            setError(22100, 0);
        } finally {
            // Runs even on error or exception, releasing the async flag and the query marker;
            // releasing the flag may start a deferred dispose or query.
            finishAsync();
            initialized = false;
        }
    }

    /* ---------------------------------------------------------------------- */
    // メインスレッドから呼び出される可能性のある処理（DisconnectBilling を除く）

    // 購入アイテムの追加
    private void recordPurchase(String purchaseJSON, String signature, String obfuscatedAccountId, String obfuscatedProfileId) {
        synchronized (purchaseItems) {

            // 配列に同一receiptがないかチェック
            for (IAPModule.PurchaseItem item : purchaseItems) {
                if (purchaseJSON.equals(item.mPurchase) && signature.equals(item.mSignature) && TextUtils.equals(obfuscatedAccountId, item.mObfuscatedAccountId) && TextUtils.equals(obfuscatedProfileId, item.mObfuscatedProfileId)) {
                    return;
                }
            }

            try {
                JSONObject jsonPurchase = new JSONObject(purchaseJSON);
                IAPModule.PurchaseItem item = new IAPModule.PurchaseItem();
                lastPurchase = item;
                item.mPurchase = purchaseJSON;
                item.mSignature = signature;
                item.mTransactionId = IAPModule.getTransactionId(jsonPurchase);
                // getString throws when productId or purchaseToken is absent, which latches 11600
                // and keeps the item out of purchaseItems.
                item.mProductId = jsonPurchase.getString("productId");
                item.mPurchaseToken = jsonPurchase.getString("purchaseToken");
                item.mUserID = "";
                item.mObfuscatedAccountId = obfuscatedAccountId;
                item.mObfuscatedProfileId = obfuscatedProfileId;
                purchaseItems.add(item);
            } catch (org.json.JSONException e) {
                setError(11600, 0);
            }
        }
    }

    /**
     * With no orderId key, or an empty orderId, the purchaseToken is returned instead; if
     * purchaseToken is also absent, getString throws JSONException to the caller.
     */
    public static String getTransactionId(JSONObject jsonPurchase) throws JSONException {
        String transactionId = jsonPurchase.has("orderId") ? jsonPurchase.getString("orderId") : null;
        if (TextUtils.isEmpty(transactionId)) {
            transactionId = jsonPurchase.getString("purchaseToken");
        }
        return transactionId;
    }

    // エラーフラグのセット
    private void setError(int errCode, int errCodeResponse) {
        // For example, setError(1003, 6) sets the flag, stores errorCode 101003 and response 6,
        // and raises the total by one; a later error overwrites the code and response, so only the
        // latest is kept while the total keeps counting.
        synchronized (stateLock) {
            errorFlag = true;
            errorCode = errCode + 100000;
            errorCodeResponse = errCodeResponse;
            ++errorTotal;
        }
    }

    // 通知：キャンセルされたことをUnityに通知します
    private void notifyCancelled() {
        UnityPlayer.UnitySendMessage("GlobalObject", "purchaseUpdatedTransactions", "TransactionCancelled");
    }

    // 商品情報から product identifer に対応する内容を取り出します
    private String findProductContent(String productIdentifer) {
        // The search is linear with an exact comparison, so callers pass the normalised id; the
        // result is null until the product details have been loaded.
        synchronized (skuDetailsList) {
            for (SkuDetails details : skuDetailsList) {
                if (productIdentifer.equals(details.getSku())) {
                    return details.getDescription();
                }
            }
        }
        return null;
    }

    // 商品情報から product identifer に対応する price を取り出します
    private String findProductPrice(String productIdentifer) {
        synchronized (skuDetailsList) {
            for (SkuDetails details : skuDetailsList) {
                if (productIdentifer.equals(details.getSku())) {
                    return details.getPrice();
                }
            }
        }
        return null;
    }

    // 商品情報から product identifer に対応するタイトルを取り出します（括弧以降は除く）
    private String findProductTitle(String productIdentifer) {
        synchronized (skuDetailsList) {
            for (SkuDetails details : skuDetailsList) {
                if (productIdentifer.equals(details.getSku())) {
                    String title = details.getTitle();
                    // A title such as "Gem x100 (Game)" becomes "Gem x100 " with the trailing
                    // space kept; a title that starts with '(' has position 0 and is returned
                    // whole.
                    int position = title.indexOf('(');
                    if (position > 0) {
                      title = title.substring(0, position);
                    }
                    return title;
                }
            }
        }
        return null;
    }

    private String normalizeSku(String sku) {
        // Lower-cases with the device locale, so "Gem_100" becomes "gem_100"; lookups then compare
        // exactly against SkuDetails.getSku(), so store ids that contain upper case letters never
        // match.
        return sku.toLowerCase(Locale.getDefault());
    }

    // 商品の価格情報を要求します
    private void requestProductDetails() {

        BillingClient billingClient = this.billingClient;
        // A request that is already running is not repeated; its listener sets the final state.
        if (productsRequestState == ProductsRequestState.NowRequest) {
            return;
        }

        if (billingClient == null) {
            // Marks the request as failed so IsProductsRequestInvalid returns true instead of
            // waiting for a response that will never come.
            productsRequestState = ProductsRequestState.Invalid;
            connectionState = ConnectionState.Disconnected;
            return;
        }
        if (connectionState != ConnectionState.Connected) {
            productsRequestState = ProductsRequestState.Invalid;
            return;
        }

        // Blocks the calling thread, polling once a second until no purchase query holds the async
        // flag, and then claims the flag with beginAsync.
        for (int count = 0; count < 10; count++) {
            while (isInProgress()) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // Do nothing
                }
            }
        }

        beginAsync();

        // request start
        productsRequestState = ProductsRequestState.NowRequest;

        ArrayList<String> skuList = new ArrayList<String>();

        // SkuList を準備する
        int productCount = productIdentifiers.size();
        // Sends a copy of productIdentifiers, so ids added after this point are not part of the
        // request.
        skuList.clear();
        for (int i = 0; i < productCount; ++i) {
            skuList.add(productIdentifiers.get(i));
        }

        SkuDetailsParams.Builder builder = null;
        try {
            builder = SkuDetailsParams.newBuilder();
            builder.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        } catch (Exception e) {
            e.printStackTrace();
            setError(21000, 0);
            productsRequestState = ProductsRequestState.Invalid;
            finishAsync();
            return;
        }

        // On success the results are appended to the cache without clearing it first
        // (ClearProductsIdentifier empties it) and the state becomes Success; a failure latches
        // 1003 and sets Invalid. finishAsync runs in both cases.
        billingClient.querySkuDetailsAsync(
            builder.build(),
            new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
                    int responseCode = result.getResponseCode();
                    boolean hasError;
                    if (responseCode == BILLING_RESPONSE_RESULT_OK) {
                        hasError = false;
                        synchronized (IAPModule.this.skuDetailsList) {
                            for (SkuDetails skuDetails : skuDetailsList) {
                                IAPModule.this.skuDetailsList.add(skuDetails);
                            }
                        }
                    } else {
                        hasError = true;
                        setError(1003, responseCode);
                        productsRequestState = ProductsRequestState.Invalid;
                    }
                    if (!hasError) {
                        productsRequestState = ProductsRequestState.Success;
                    }
                    finishAsync();
                }
            }
        );
    }

    // 商品IDの追加（最初に指定して用意しておきます）
    public void AddProductsIdentifier(String identifier) {
        // Ids are stored lower-cased, so "Gem_100" and "gem_100" give the same value, but both
        // calls add an entry.
        productIdentifiers.add(normalizeSku(identifier));
    }

    // 商品IDをクリア
    public void ClearProductsIdentifier() {
        // The cached details are cleared as well, so lookups return null until RequestProductsInfo
        // completes again.
        productIdentifiers.clear();
        if (store == Store.kGoogle) {
            synchronized (skuDetailsList) {
                skuDetailsList.clear();
            }
        }
    }

    private void clearPurchaseItems() {
        synchronized (purchaseItems) {
            purchaseItems.clear();
        }
    }

    // 価格情報のリクエストを行う
    public void RequestProductsInfo() {
        if (store == Store.kGoogle) {
            requestProductDetails();
        }
    }

    // 指定された商品IDの内容を返します
    public String GetProductInfoContent(String productId) {
        if (store == Store.kGoogle) {
            return findProductContent(normalizeSku(productId));
        }
        return null;
    }

    // 指定された商品IDの価格を返します
    public String GetProductInfoPrice(String productId) {
        if (store == Store.kGoogle) {
            return findProductPrice(normalizeSku(productId));
        }
        return null;
    }

    // 指定された商品IDのタイトルを返します
    public String GetProductInfoTitle(String productId) {
        if (store == Store.kGoogle) {
            return findProductTitle(normalizeSku(productId));
        }
        return null;
    }

    // 指定された商品IDの購入処理を行います
    public void BuyProduct(Activity activity, String productId, String userId) {
        if (store == Store.kGoogle) {
            launchPurchaseFlow(activity, productId, userId);
        }
    }

    private void launchPurchaseFlow(Activity act, String productId, String userId)
    {
        final BillingClient billingClient = this.billingClient;

        // Cleared at the start of each purchase, so GetPurchaseItemConsumedProductIds lists only
        // items consumed since then.
        synchronized (consumedItems) {
            consumedItems.clear();
        }

        if (null == billingClient) {
            connectionState = ConnectionState.Disconnected;
            notifyCancelled();
            return;
        }
        if (connectionState != ConnectionState.Connected) {
            notifyCancelled();
            return;
        }
        productId = normalizeSku(productId);

        try {
            SkuDetails skuDetails = null;
            synchronized (skuDetailsList) {
                for (SkuDetails details : skuDetailsList) {
                    if (productId.equals(details.getSku())) {
                        skuDetails = details;
                        break;
                    }
                }
            }

            // A product whose details were not loaded by RequestProductsInfo cannot be bought; it
            // is reported as cancelled without latching an error.
            if (null == skuDetails) {
                notifyCancelled();
                return;
            }

            BillingResult billingResult = billingClient.launchBillingFlow(
                act,
                BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .setObfuscatedAccountId(userId)
                    .build()
                );

            int responseCode = billingResult.getResponseCode();
            // OK only means the purchase dialog was launched; the outcome arrives later in
            // onPurchasesUpdated.
            if (responseCode == BILLING_RESPONSE_RESULT_OK) {
                return;
            }
            if (responseCode == BILLING_RESPONSE_RESULT_USER_CANCELED) {
                setError(101, responseCode);
                notifyCancelled();
            } else if (responseCode == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
                setError(101, responseCode);
                notifyCancelled();
                clearPurchaseItems();
                queryPurchases();  // 購入アイテムを再生成
            } else {
                setError(101, responseCode);
                notifyCancelled();
            }
        } catch (Exception e) {
            setError(20100, 0);
            notifyCancelled();
        }
    }

    // 購入履歴を請求するリクエストを行う
    public void GetPurchases() {
        if (store == Store.kGoogle) {
            queryPurchases();
        }
    }

    // 非同期でトランザクションを処理 #1
    private void enqueueConsume(PurchaseItem purchaseItem) {
        // The client captured here is the one the new worker thread uses for all its consumes.
        final BillingClient billingClient = this.billingClient;

        try {
            // The item is queued before the connection checks, so while disconnected it waits in
            // the queue and the next worker that starts consumes it.
            consumeQueue.put(purchaseItem);
        } catch (InterruptedException e) {
            // 常に返ってこない、はず
            Log.w("Unity", "", e);
        }

        if (null == billingClient) {
            connectionState = ConnectionState.Disconnected;
            return;
        }
        if (connectionState != ConnectionState.Connected) {
            return;
        }

        synchronized (consumeLock) {
            // A running worker will take the new item from the queue.
            if (null != consumeThread) {
                return;
            }

            consumeThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        PurchaseItem purchaseItem = null;
                        try {
                            purchaseItem = consumeQueue.take();
                        } catch (InterruptedException e) {
                            // 常に返ってこない
                            Log.w("Unity", "", e);
                        }
                        // An interrupted take leaves the item null, which ends the worker and
                        // clears consumeThread so the next enqueueConsume starts a fresh one.
                        if (purchaseItem == null) {
                            synchronized (consumeLock) {
                                consumeThread = null;
                            }
                            return;
                        }

                        try {
                            JSONObject jsonPurchase = new JSONObject(purchaseItem.mPurchase);

                            String productId = jsonPurchase.getString("productId");
                            String consumeToken = jsonPurchase.getString("purchaseToken");

                            // The item stays in purchaseItems until onConsumeResponse reports the
                            // consume as done.
                            consumePurchase(billingClient, consumeToken);

                        } catch (org.json.JSONException e) {
                            setError(10400, 0);
                        }
                    }
                }
            });

            consumeThread.start();
        }
    }

    // 非同期でトランザクションを処理 #2
    public void FinishTransaction(String transactionId) {
        // Matches on mTransactionId, so the caller passes the orderId or, when there is none, the
        // purchase token; for Google only the first match is queued because of the break.
        ArrayList<PurchaseItem> itemsMatchingTransactionId = new ArrayList<PurchaseItem>();
        synchronized (purchaseItems) {
            for (PurchaseItem item : purchaseItems) {
                if (transactionId.equals(item.mTransactionId)) {
                    itemsMatchingTransactionId.add(item);
                }
            }
        }
        for (PurchaseItem item : itemsMatchingTransactionId) {
            if (store == Store.kGoogle) {
                // メモ：非同期にしたためスレッドを利用
                enqueueConsume(item);
                break;
            }
            if (store == Store.kAmazon) {
                break;
            }
        }

        if (store == Store.kAmazon) {
            moveToConsumed(transactionId);
            UnityPlayer.UnitySendMessage("GlobalObject", "purchaseFinishCommit", transactionId);
        }
    }

    // 保留トランザクションをすべて処理 情報なし > [0],[1],[2],[3],[4],[5]...
    public int ExecTransactionCommit() {

        int result = 0;

        // Drops the consumed list and every queued consume that the worker has not taken, then
        // announces each held purchase with purchaseCommitTransaction and returns the count, so
        // two held items give two messages and a result of 2.
        synchronized (purchaseItems) {
            synchronized (consumedItems) {
                consumedItems.clear();
            }

            synchronized (consumeQueue) {
                consumeQueue.clear();
            }

            for (int i = 0; i < purchaseItems.size(); ++i) {
                // 通知
                UnityPlayer.UnitySendMessage("GlobalObject", "purchaseCommitTransaction", purchaseItems.get(i).mTransactionId);
                ++result;
            }
        }
        return result;
    }

    // エラーチェック
    public boolean isIAPError() {
        synchronized (stateLock) {
            return errorFlag;
        }
    }

    // エラー取得
    public String getIAPErrorMessage() {
        synchronized (stateLock) {
            return errorMessage;
        }
    }

    public int getIAPErrorCode() {
        synchronized (stateLock) {
            return errorCode;
        }
    }

    public int getIAPErrorCodeResponse() {
        synchronized (stateLock) {
            return errorCodeResponse;
        }
    }

    public int getIAPErrorTotal() {
        synchronized (stateLock) {
            return errorTotal;
        }
    }

    // エラーの解除
    public void clearIAPError() {
        // Also resets errorTotal, so the count starts again from zero.
        synchronized (stateLock) {
            errorFlag = false;
            errorMessage = "";
            errorCode = 0;
            errorCodeResponse = 0;
            errorTotal = 0;
        }
    }

    /* ---------------------------------------------------------------------- */

    // orderId、なければ purchaseToken を購入アイテムのキーとして返す
    private String getPurchaseKey(Purchase purchase) {
        // This key indexes pendingPurchases; a null result makes both callers skip the purchase.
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

    // 最後に購入したアイテムのトランザクションを返す
    public String GetPurchasedTransaction() {
        synchronized (purchaseItems) {
            // lastPurchase is the most recently recorded item, and it is still returned after that
            // item has been consumed and moved out of purchaseItems.
            if (lastPurchase != null) {
                return lastPurchase.mTransactionId;
            }
            return null;
        }
    }

    // 指定されたトランザクションの商品IDを返す
    public String GetProductIdentifier(String transactionId) {
        synchronized (purchaseItems) {
            for (PurchaseItem item : purchaseItems) {
                if (transactionId.equals(item.mTransactionId)) {
                    return item.mProductId;
                }
            }
            return null;
        }
    }

    // 指定されたトランザクションのレシートを返す
    public String GetTransactionReceipt(String transactionId) {
        synchronized (purchaseItems) {
            for (PurchaseItem item : purchaseItems) {
                if (transactionId.equals(item.mTransactionId)) {
                    return item.mPurchase;
                }
            }
            return null;
        }
    }

    // 指定されたトランザクションの署名を返す
    public String GetTransactionSignature(String transactionId) {
        synchronized (purchaseItems) {
            for (PurchaseItem item : purchaseItems) {
                if (transactionId.equals(item.mTransactionId)) {
                    return item.mSignature;
                }
            }
            // Unlike the product id and receipt lookups, the signature and user id lookups return
            // "" rather than null when nothing matches.
            return "";
        }
    }

    // 指定されたトランザクションのユーザーIDを返す
    public String GetTransactionUserID(String transactionId) {
        synchronized (purchaseItems) {
            for (PurchaseItem item : purchaseItems) {
                if (transactionId.equals(item.mTransactionId)) {
                    return item.mUserID;
                }
            }
            return "";
        }
    }

    // Consume に失敗していない購入アイテムの数を返す
    public int GetPurchaseItemNum() {
        synchronized (purchaseItems) {
            // For example, three held items with one consume failure give 2.
            int size = purchaseItems.size();
            int errorCount = 0;
            for (PurchaseItem item : purchaseItems) {
                if (item.mIsConsumeError) {
                    errorCount++;
                }
            }
            return size - errorCount;
        }
    }

    // 購入アイテムの商品IDの一覧を返す
    public String[] GetPurchaseItemProductIds() {
        ArrayList<String> productIds = new ArrayList<String>();
        synchronized (purchaseItems) {
            for (PurchaseItem item : purchaseItems) {
                if (item == null) {
                    continue;
                }
                productIds.add(item.mProductId);
            }
        }
        return productIds.toArray(new String[productIds.size()]);
    }

    // 消費済みアイテムの商品IDの一覧を返す
    public String[] GetPurchaseItemConsumedProductIds() {
        ArrayList<String> productIds = new ArrayList<String>();
        synchronized (consumedItems) {
            for (PurchaseItem item : consumedItems) {
                if (item == null) {
                    continue;
                }
                productIds.add(item.mProductId);
            }
        }
        return productIds.toArray(new String[productIds.size()]);
    }

    // Returns true while a purchase history query is running
    public boolean IsInitialize() {
        return initialized;
    }

    // Returns true if value from the RequestProductsInfo call is available
    public boolean IsProductsRequestCompleted() {
         return IAPModule.this.productsRequestState == ProductsRequestState.Success;
    }

    // Returns true if value from the RequestProductsInfo call is invalid
    public boolean IsProductsRequestInvalid() {
        return IAPModule.this.productsRequestState == ProductsRequestState.Invalid;
    }

    // マネージャの解放
    public void dispose() {
        disposeGoogle();
    }

    public void disposeGoogle() {
        synchronized (asyncLock) {
            // Disposal is deferred while an async call runs, and finishAsync performs it once the
            // flag is released.
            if (asyncInProgress) {
                disposePending = true;
            } else {
                disposeNowGoogle();
            }
        }
    }

    // 可能なら直ちにマネージャを解放
    public void disposeNowGoogle() {
        synchronized (asyncLock) {
            if (asyncInProgress) {
                // Calling this during an async call throws; disposeGoogle and finishAsync check
                // the flag before calling it.
                throw new RuntimeException("!!mInProgressAsync is true!!");
            }
        }

        BillingClient billingClient = this.billingClient;
        if (null != billingClient) {
            billingClient.endConnection();
            this.billingClient = null;
        }
        // The consumer thread ends on interrupt, so it does not keep the ended client.
        synchronized (consumeLock) {
            if (null != consumeThread) {
                consumeThread.interrupt();
            }
        }

        // Resets deferred work so a later finishAsync neither disposes again nor starts a query.
        disposePending = false;
        queryPending = false;
    }

    /* ---------------------------------------------------------------------- */
    // 起動時に GoogleBillingインスタンスを生成し、接続をします

    private void initBilling() {
        this.store = Store.kGoogle;

        // 接続を行う
        IAPModule.this.connectBilling();
    }

    // 接続状態を検証し、接続されていなければ再生成して接続をします
    private void connectBilling() {
        // A connection that is already up or in progress is left alone; a failed or lost
        // connection is not retried here.
        if (connectionState == ConnectionState.InProcessing || connectionState == ConnectionState.Connected) {
            return;
        }

        if (null != billingClient) {
            // A client that is not ready is ended and discarded so that a new one is built below.
            if (!billingClient.isReady()) {
                billingClient.endConnection();
                billingClient = null;
            }
        }

        if (null == billingClient) {
            // Set before the client is built, so a re-entrant call returns at the first check.
            connectionState = ConnectionState.InProcessing; // 接続中フラグのセット

            // インスタンスの生成
            billingClient = BillingClient.newBuilder(MainActivity.getInstance())
                    .setListener(this)
                    .enablePendingPurchases()
                    .build();

            // 接続の開始
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult result) {
                    // On success the pending map is cleared and purchases are queried again, which
                    // refills the map and records owned purchases that have not been consumed.
                    if (result.getResponseCode() == BILLING_RESPONSE_RESULT_OK) {
                        connectionState = ConnectionState.Connected;
                        synchronized (pendingPurchases) {
                            pendingPurchases.clear();
                        }
                        queryPurchases(); // 購入アイテムの再検証
                    } else {
                        // リトライはせず、必要なら次の機会に再接続を試みる
                        connectionState = ConnectionState.Disconnected;
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // リトライはせず、必要なら次の機会に再接続を試みる
                    connectionState = ConnectionState.Disconnected;
                }
            });
        }
    }

}
