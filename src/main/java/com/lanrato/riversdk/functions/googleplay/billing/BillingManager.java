/*
 * Wraps the Play Billing client so callers can set up billing, query owned purchases and product
 * details, check subscription support, start a purchase and consume purchases, each answered
 * through a PurchaseCallback. Every request is wrapped in a tagged Task and sent through
 * executeServiceRequest. That method runs the task at once when the client is ready and connected,
 * or else opens a fresh connection whose setup callback runs the task later. When a library
 * callback returns a retryable code, retryTaskIfNeeded re-submits the same Task, limited by counts
 * kept per tag and response code. The purchase listener and the SKU being bought are kept in
 * fields so onPurchasesUpdated can check and deliver the purchase, and destroy clears this state
 * together with the retry counts.
 */
package com.lanrato.riversdk.functions.googleplay.billing;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseIntArray;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.ResourceUtils;
import com.lanrato.riversdk.common.utils.StringUtils;
import com.lanrato.riversdk.core.purchase.PurchaseHandler;
import com.lanrato.riversdk.core.purchase.failure.PurchaseCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handles all the interactions with Play Store (via Billing library), maintains connection to
 * it through BillingClient and caches temporary states/data if needed
 */
public class BillingManager implements PurchasesUpdatedListener {
    private static final String BILLING_MANAGER_TAG = "BillingManagerV3";

    /**
     * Application context used to build the client and look up error strings; public request
     * methods replace it with the application context of any non-null context they receive.
     */
    Context appContext;
    /**
     * Created lazily by initBillingClient, executeServiceRequest or areSubscriptionsSupported, and
     * set back to null only by destroy; each task that calls into it checks it for null first.
     */
    BillingClient billingClient;

    /**
     * Key used by validatePurchase; while it is empty, purchases are accepted without a signature
     * check, and destroy resets it to empty.
     */
    private String publicKey = "";

    /**
     * The single live connection listener; startServiceConnection invalidates the old one before
     * replacing it, so only the latest connection's setup result can run its task.
     */
    private BillingServiceConnection serviceConnection;
    /**
     * Last task handed to executeServiceRequest or startServiceConnection; onPurchasesUpdated
     * reads its tag to decide whether a failed purchase result may relaunch the flow.
     */
    private Task currentTask = null;

    /**
     * Set by launchPurchaseFlowWithIds and used by onPurchasesUpdated and handlePurchase; while it
     * is null, purchase updates are dropped.
     */
    PurchaseCallback<Purchase> purchaseListener;

    /**
     * Response code of INTERNAL_ERROR_RESULT; it has no entry in RETRY_LIMITS, so it falls back to
     * the default limit of one retry.
     */
    private static final int INTERNAL_ERROR_CODE = -101;
    private static final int DEFAULT_RETRY_COUNT = 1;

    /**
     * Maximum retries for each response code, read by shouldRetry with DEFAULT_RETRY_COUNT as the
     * fallback for codes that are not listed.
     */
    private static final SparseIntArray RETRY_LIMITS = new SparseIntArray();
    // We make the retry limit for SERVICE_DISCONNECTED twice larger than the others.
    static {
        RETRY_LIMITS.put(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, 2);
        RETRY_LIMITS.put(BillingClient.BillingResponseCode.SERVICE_TIMEOUT, DEFAULT_RETRY_COUNT);
    }

    /**
     * Task tags name the kind of request and form half of each retry-count key, so all requests of
     * one kind share one retry budget per response code.
     */
    private static final String INIT_TASK_TAG = "INIT_TASK";
    private static final String SUBS_SUPPORT_TASK_TAG = "SUBS_SUPPORT_TAG";
    private static final String QUERY_PURCHASE_TASK_TAG = "QUERY_PURCHASE_TASK";
    private static final String QUERY_PRODUCT_TASK_TAG = "QUERY_PRODUCT_TASK";
    private static final String QUERY_PRODUCT_LIST_TASK_TAG = "QUERY_PRODUCTLIST_TAG";
    private static final String LAUNCH_FLOW_TASK_TAG = "LAUNCH_FLOW_TASK";
    private static final String CONSUME_TASK_TAG = "CONSUME_TASK";

    /**
     * Result passed to onSkuDetailsFinished when queryProductList finds no client; its code counts
     * as retryable in isRetryableError.
     */
    private static final BillingResult INTERNAL_ERROR_RESULT = BillingResult.newBuilder()
            .setResponseCode(INTERNAL_ERROR_CODE)
            .setDebugMessage("An internal error occurred.")
            .build();

    /**
     * Retries already spent, keyed by task tag and response code; entries only grow and are
     * cleared only by destroy, so a spent budget stays spent for later requests with the same tag
     * and code.
     */
    private final Map<Pair<String, Integer>, Integer> retryCounts = new HashMap<>();

    private static final BillingResult DISCONNECTED_RESULT =BillingResult.newBuilder()
            .setResponseCode(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED)
            .setDebugMessage("Service connection is disconnected.")
            .build();

    /**
     * Product handed to the latest purchase flow; handlePurchase rejects any purchase whose SKU
     * differs from it.
     */
    private SkuDetails currentSkuDetails;

    /**
     * A request that runs now or after a connection is set up, and runs again on retry; the same
     * instance is re-submitted, so the arguments it captured are reused unchanged.
     */
    abstract class Task {
        /**
         * Fixed per instance; used in the retry key and in log lines.
         */
        private String tag;
        /**
         * Holds the BillingResult of the connection setup when the task is run from
         * onBillingSetupFinished; only the init task reads it, and it is not cleared between runs.
         */
        public Object    params;

        public Task(String tag) {
            this.tag = tag;
        }

        public String getTag() {
            return tag;
        }

        public void setParams(Object params) {
            this.params = params;
        }

        public abstract void run();
    }

    /**
     * Listener for one startConnection call that carries at most one pending task; once
     * invalidated, it drops that task instead of running it.
     */
    private  class BillingServiceConnection implements BillingClientStateListener {
        private static final String TAG = "BillingServiceConn";

        private final Object lock = new Object();
        /**
         * True only after a setup result with code OK; a failed setup or a disconnect sets it
         * false, and isServiceConnected reads it.
         */
        private volatile boolean connected;
        /**
         * Cleared by invalidate when a newer connection replaces this one or when destroy runs.
         */
        private volatile boolean valid = true;
        private Task            task;

        public BillingServiceConnection(Task task) {
            this.task = task;
        }

        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {
            LogHelper.d(TAG, this + " Setup finished. Response code: " + (billingResult == null ? "null" : billingResult.getResponseCode()));
            LogHelper.d(TAG, this + " Setup finished. Response debugMsg: " + (billingResult == null ? "null" : billingResult.getDebugMessage()));

            // A connection invalidated before its setup finished drops its task here instead of
            // running work for a request that has since been superseded.
            synchronized (lock) {
                if (!valid) {
                    task = null;
                    LogHelper.w(TAG, this + " curr connection is invalid!!!");
                    return;
                }
            }

            // connected records this setup's outcome either way; the task still runs after a
            // failed setup so it can report the failure or retry.
            if (isResultOk(billingResult)) {
                LogHelper.d(TAG, this + " Setup successful. Continue the next step.");
                connected   = true;
            } else {
                LogHelper.d(TAG, this + " Setup Failed.");
                connected  = false;
            }

            if (valid && task != null) {
                LogHelper.d(TAG, this + " notifySetupResult. the next task is " + task.getTag());
                // The task field is cleared before the run so a second setup callback on this
                // listener cannot run it twice, and the setup result is handed over as the task's
                // params.
                Task nextTask = task;
                task = null;
                nextTask.setParams(billingResult);
                nextTask.run();
            }
        }

        @Override
        public void onBillingServiceDisconnected() {
            LogHelper.w(TAG, this + " onBillingServiceDisconnected");
            // Only marks the connection down; the next executeServiceRequest sees
            // isServiceConnected as false and reconnects.
            connected = false;
        }

        void invalidate() {
            LogHelper.w(TAG, this + " markInvalid");
            synchronized (lock) {
                valid = false;
            }
        }
    }

    /**
     * Sets up a client and a connection unless a client exists, the latest connection reports
     * connected and the client is ready; in that case it reports success at once. The public key
     * is stored here for later signature checks, and the outcome arrives through the init task
     * once setup finishes.
     */
    public void initBillingClient(Context context, String publicKey, PurchaseCallback<Integer> callback) {
        // Set up the billing client and start setup.
        if (billingClient == null || !isServiceConnected() || !billingClient.isReady()) {
            LogHelper.d(BILLING_MANAGER_TAG, "Creating Billing client.");

            if (context == null) {
                final String msg = "init failed!!! context is null";
                LogHelper.e(BILLING_MANAGER_TAG, msg);
                // getResourceString with a null name returns its fixed fallback text rather than a
                // resource string.
                callback.onFailure(10003, getResourceString( null));
                return;
            }

            appContext = context.getApplicationContext();

            this.publicKey = publicKey;

            billingClient = BillingClient.newBuilder(appContext)
                    .enablePendingPurchases()
                    .setListener(this)
                    .build();

            LogHelper.d(BILLING_MANAGER_TAG, "Starting setup.");

            // Runs when setup finishes, with the setup result in params. With a retryable code
            // such as SERVICE_DISCONNECTED, it re-submits itself through retryTaskIfNeeded, which
            // reconnects, and it reports failure only after the budget for INIT_TASK and that code
            // is used up.
            Task task = new Task(INIT_TASK_TAG) {
                @Override
                public void run() {
                    if (params == null) {
                        final String msg = "startServiceConnection billingResult is null!!!";
                        LogHelper.e(BILLING_MANAGER_TAG, msg);
                        callback.onFailure(10003, getResourceString("r1_gp_init_exception"));
                        return;
                    }

                    BillingResult billingResult = (BillingResult)params;
                    if (isResultOk(billingResult)) {
                        LogHelper.e(BILLING_MANAGER_TAG, "startServiceConnection success!!!");
                        callback.onSuccess(PurchaseHandler.CODE_SUCCESS);
                    } else {
                        String msg = BillingError.messageFor(billingResult.getResponseCode());
                        // The message is prefixed with the code in brackets, for example "[2]:"
                        // followed by the text BillingError gives for code 2.
                        msg = "[" + billingResult.getResponseCode() + "]:" + msg;

                        LogHelper.e(BILLING_MANAGER_TAG, "startServiceConnection failed!!! msg=" + msg);
                        if (retryTaskIfNeeded(this, billingResult)) {
                            return;
                        }

                        callback.onFailure(10003, msg);
                    }
                }
            };

            // Connection setup is asynchronous; the callback is answered later, when
            // onBillingSetupFinished runs the task.
            startServiceConnection(task);
        } else {
            LogHelper.d(BILLING_MANAGER_TAG, "Already setup.");
            callback.onSuccess(PurchaseHandler.CODE_SUCCESS);
        }
    }

    /**
     * The task is recorded as current either way. With no client it runs at once and reports the
     * missing client through its own null check; otherwise it runs only when the new listener's
     * setup callback arrives.
     */
    private void startServiceConnection(Task task) {
        currentTask = task;
        if (billingClient == null) {
            // Run the task right away; it handles the missing client itself.
            LogHelper.d(BILLING_MANAGER_TAG, "startServiceConnection failed because the billClient is null!!!. the next task is " + task.getTag());
            if (currentTask != null) {
                currentTask.run();
            }
        } else {
            // The old listener must be invalidated first, or its late setup callback would also
            // run its task next to this one.
            endServiceConnection();
            serviceConnection = new BillingServiceConnection(task);
            billingClient.startConnection(serviceConnection);
        }
    }

    private void endServiceConnection() {
        if (serviceConnection != null) {
            serviceConnection.invalidate();
            serviceConnection = null;
        }
    }

    /**
     * True only while the latest listener has had a successful setup and no disconnect since;
     * callers check the client's own isReady separately.
     */
    private boolean isServiceConnected() {
        return serviceConnection != null && serviceConnection.connected;
    }

    /**
     * Handle a callback that purchases were updated from the Billing library
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        // Receives the outcome of each purchase flow launched by this client, and the checks run
        // in order. A null result fails, a failed launch-flow result may be retried, any other
        // failure is reported with its code, and an OK result with no purchases also fails. Each
        // purchase in a non-empty list goes to handlePurchase, so the listener may be called once
        // per purchase.
        LogHelper.d(BILLING_MANAGER_TAG, "Purchase Updated. Response code: " + (billingResult == null ? "null" : billingResult.getResponseCode()));
        LogHelper.d(BILLING_MANAGER_TAG, "Purchase Updated. Response msg: " + (billingResult == null ? "null" : billingResult.getDebugMessage()));
        LogHelper.d(BILLING_MANAGER_TAG, "Purchase Updated. purchases list: " + StringUtils.stringify(purchases));

        if (this.purchaseListener == null) {
            // There's absolutely nowhere to send the result, so ignore
            return;
        }

        if (billingResult == null) {
            final String msg = "Purchase Updated. billingResult is null!!!";
            LogHelper.w(BILLING_MANAGER_TAG, msg);
            purchaseListener.onFailure(10005, getResourceString("r1_gp_billing_exception"));
            return;
        }

        // A retry happens only while the most recent submitted task is still the launch flow; if
        // another request was submitted since, currentTask has a different tag and the failure is
        // reported instead. A retry relaunches the purchase screen with the same SKU and ids.
        if (currentTask != null
                && LAUNCH_FLOW_TASK_TAG.equals(currentTask.getTag())
                && retryTaskIfNeeded(currentTask, billingResult)) {
            return;
        }

        if (!isResultOk(billingResult)) {
            // The library's debug message is preferred; the BillingError text for the code is used
            // only when that message is empty.
            String msg = StringUtils.isNotEmpty(billingResult.getDebugMessage()) ? billingResult.getDebugMessage() : BillingError.messageFor(billingResult.getResponseCode());
            msg = "[" + billingResult.getResponseCode() + "]:" + msg;
            final String errorMsg = "Purchase Updated. billingResult is failed!!! msg=" + msg;

            LogHelper.w(BILLING_MANAGER_TAG, errorMsg);
            purchaseListener.onFailure(10005, msg);
            return;
        }

        if (purchases == null || purchases.size() == 0) {
            final String msg = "Purchase Updated. billingResult is failed!!! purchases list is empty!!!";
            LogHelper.w(BILLING_MANAGER_TAG, msg);
            purchaseListener.onFailure(10005, getResourceString("r1_gp_billing_exception"));
            return;
        }

        for (Purchase purchase : purchases) {
            handlePurchase(purchase);
        }
    }

    /**
     * Accepts a purchase only if its SKU matches the last launched SKU and its signature passes
     * validatePurchase; each path ends in exactly one listener call.
     */
    private void handlePurchase(Purchase purchase) {
        if (!purchase.getSku().equals(currentSkuDetails.getSku())) {
            final String errorMsg = "handlePurchase purchase reult purcaseSku not equals query sku!!!";
            LogHelper.w(BILLING_MANAGER_TAG, errorMsg);

            purchaseListener.onFailure(10005, BillingErrors.GENERIC_ERROR.getMessage());
            return;
        }

        if (!validatePurchase(purchase.getOriginalJson(), purchase.getSignature())) {
            String msg = "Got a purchase: " + purchase.toString() + "; but signature is bad; please rechecked your RSA_KEY!!!";
            LogHelper.w(BILLING_MANAGER_TAG, msg);

            purchaseListener.onFailure(10005, msg);
            return;
        }

        LogHelper.i(BILLING_MANAGER_TAG, "Purchase Updated. onSuccess!!!");
        purchaseListener.onSuccess(purchase);
    }

    /**
     * Both public purchase queries share queryPurchases and differ only in the SKU type passed to
     * the library.
     */
    public void queryInAppPurchases(Context context, final PurchaseCallback<List<Purchase>> callback) {
        queryPurchases(context, BillingClient.SkuType.INAPP, callback);
    }

    public void querySubscriptionPurchases(Context context, PurchaseCallback<List<Purchase>> callback) {
        queryPurchases(context, BillingClient.SkuType.SUBS, callback);
    }

    /**
     * Runs the library's blocking purchase query inside a QUERY_PURCHASE task, so the query
     * happens only once a connection is ready or being set up. The result goes to
     * onQueryPurchasesFinished together with the same task, so a retryable code can re-submit it.
     */
    private void queryPurchases(Context context, final String type, final PurchaseCallback<List<Purchase>> callback) {
        LogHelper.i(BILLING_MANAGER_TAG, context, type, callback);

        if (context != null) {
            appContext = context.getApplicationContext();
        }

        executeServiceRequest(context, new Task(QUERY_PURCHASE_TASK_TAG) {
            @Override
            public void run() {
                if (billingClient == null) {
                    LogHelper.e(BILLING_MANAGER_TAG, "queryPurchases billingClient is null!");
                    callback.onFailure(10004, getResourceString("r1_gp_query_exception"));
                    return;
                }

                // The elapsed time covers only the blocking queryPurchases call and is used just
                // for the log below.
                long beginTimeMillis = System.currentTimeMillis();

                Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(type);

                LogHelper.i(BILLING_MANAGER_TAG, "Querying purchases elapsed time: "
                        + (System.currentTimeMillis() - beginTimeMillis) + "ms");

                onQueryPurchasesFinished(appContext, this, purchasesResult, callback);
            }
        });
    }

    /**
     * Retryable codes are checked before the OK check, so a SERVICE_DISCONNECTED result is queried
     * again, up to twice per tag overall, before any failure reaches the callback. A null purchase
     * list on success becomes an empty list, so a successful callback always receives a non-null
     * list.
     */
    private void onQueryPurchasesFinished(final Context context,
                                          final Task task,
                                          Purchase.PurchasesResult purchasesResult,
                                          final PurchaseCallback<List<Purchase>> callback) {
        LogHelper.i(BILLING_MANAGER_TAG, "onQueryPurchasesFinished result=" + StringUtils.stringify(purchasesResult));

        if (purchasesResult == null || purchasesResult.getBillingResult() == null) {
            LogHelper.e(BILLING_MANAGER_TAG, "onQueryPurchasesFinished result is null!");
            callback.onFailure(10004, getResourceString("r1_gp_query_exception"));
            return;
        }

        LogHelper.d(BILLING_MANAGER_TAG, "Query Purchases Finished Response code:" + purchasesResult.getBillingResult().getResponseCode());
        LogHelper.d(BILLING_MANAGER_TAG, "Query Purchases Finished Response msg:" + purchasesResult.getBillingResult().getDebugMessage());
        LogHelper.d(BILLING_MANAGER_TAG, "Query Purchases Finished purchases:" + StringUtils.stringify(purchasesResult.getPurchasesList()));

        if (retryTaskIfNeeded(task, purchasesResult.getBillingResult())) {
            return;
        }

        if (!isResultOk(purchasesResult.getBillingResult())) {
            String msg = StringUtils.isNotEmpty(purchasesResult.getBillingResult().getDebugMessage()) ?
                    purchasesResult.getBillingResult().getDebugMessage() : BillingError.messageFor(purchasesResult.getBillingResult().getResponseCode());
            msg = "[" + purchasesResult.getBillingResult().getResponseCode() + "]:" + msg;
            LogHelper.w(BILLING_MANAGER_TAG, "onQueryPurchasesFinished failed!!!msg=" + msg);

            callback.onFailure(10004, msg);
            return;
        }

        LogHelper.d(BILLING_MANAGER_TAG, "Query purchases was successful.");

        List<Purchase> unconsumedPurchaseDataList = purchasesResult.getPurchasesList();
        LogHelper.d(BILLING_MANAGER_TAG, "query purchases finished unConsume purchaseDataList:" + StringUtils.stringify(unconsumedPurchaseDataList));
        if (unconsumedPurchaseDataList == null || unconsumedPurchaseDataList.size() <= 0) {
            callback.onSuccess(new ArrayList<Purchase>());
        } else {
            callback.onSuccess(unconsumedPurchaseDataList);
        }
    }

    public void queryInAppSkuDetails(Context context, List<String> productIdList, PurchaseCallback<List<SkuDetails>> callback) {
        querySkuDetails(context, productIdList, BillingClient.SkuType.INAPP, callback);
    }

    public void querySubsSkuDetails(Context context, List<String> productIdList, PurchaseCallback<List<SkuDetails>> callback) {
        querySkuDetails(context, productIdList, BillingClient.SkuType.SUBS, callback);
    }

    /**
     * Same path as queryProductList, but notifyFailure is false, so a missing client is reported
     * straight away instead of going through the retry logic.
     */
    private void querySkuDetails(Context context,
                                 final List<String> skuList,
                                 final String type,
                                 final PurchaseCallback<List<SkuDetails>> callback) {
        LogHelper.i(BILLING_MANAGER_TAG, context, skuList, type, callback);
        if (context != null) {
            appContext = context.getApplicationContext();
        }

        executeServiceRequest(context, new Task(QUERY_PRODUCT_TASK_TAG) {
            @Override
            public void run() {
                queryInventory(this, false, skuList, type, callback);
            }
        });
    }

    /**
     * Ends every product-details request. A null callback silences the result, a null result
     * fails, a retryable code re-submits the task, and a non-OK result fails with the
     * code-prefixed message. An OK result with a null or empty list fails with the
     * product-not-found string, so only a non-empty list reaches onSuccess.
     */
    private void onSkuDetailsFinished(final Context context,
                                      final Task task,
                                      final List<String> skuList,
                                      final String type,
                                      BillingResult billingResult,
                                      List<SkuDetails> skuDetailsList,
                                      PurchaseCallback<List<SkuDetails>> callback) {
        LogHelper.d(BILLING_MANAGER_TAG, "Query SkuDetails finished. Response code: " + (billingResult == null ? "null" : billingResult.getResponseCode()));
        LogHelper.d(BILLING_MANAGER_TAG, "Query SkuDetails finished. Response msg: " + (billingResult == null ? "null" : billingResult.getDebugMessage()));
        LogHelper.d(BILLING_MANAGER_TAG, "Query SkuDetails finished. skuDetailsList: " + (skuDetailsList == null ? "null" : skuDetailsList.toString()));

        if (callback == null) {
            return;
        }

        if (billingResult == null) {
            LogHelper.e(BILLING_MANAGER_TAG, "onSkuDetailsResponse result is null!");
            callback.onFailure(10004, getResourceString("r1_gp_query_exception"));
            return;
        }

        if (retryTaskIfNeeded(task, billingResult)) {
            return;
        }

        if (!isResultOk(billingResult)) {
            String msg = StringUtils.isNotEmpty(billingResult.getDebugMessage()) ?
                    billingResult.getDebugMessage() : BillingError.messageFor(billingResult.getResponseCode());
            msg = "[" + billingResult.getResponseCode() + "]:" + msg;
            LogHelper.e(BILLING_MANAGER_TAG, "querySkuDetails failed!!!msg=" + msg);
            callback.onFailure(10004, msg);
            return;
        }

        if (skuDetailsList == null || skuDetailsList.size() == 0) {
            String msg = getResourceString("r1_gp_product_id_not_exists");
            LogHelper.e(BILLING_MANAGER_TAG, "querySkuDetails success!! but not found the productIds！！！");
            LogHelper.e(BILLING_MANAGER_TAG, "querySkuDetails itemType=" + type);
            LogHelper.e(BILLING_MANAGER_TAG, "querySkuDetails skuList=" + StringUtils.stringify(skuList));

            callback.onFailure(10004, msg);
            return;
        }

        callback.onSuccess(skuDetailsList);
    }

    /**
     * Start a purchase flow
     */
    public void launchPurchaseFlow(final Activity activity,
                                   final SkuDetails skuDetails,
                                   final String orderId,
                                   final String accountId,
                                   final PurchaseCallback<Purchase> listener) {
        // Delegates with no previous SKU.
        launchPurchaseFlowWithIds(activity, skuDetails, null, orderId, accountId, listener);
    }

    /**
     * Start a purchase flow.
     */
    // "skuDetails": The product to purchase
    // "oldSku": only logged.
    public void launchPurchaseFlowWithIds(Activity activity,
                                          final SkuDetails skuDetails,
                                          final String oldSku,
                                          final String orderId,
                                          final String accountId,
                                          final PurchaseCallback<Purchase> listener) {
        // Stores the listener and SKU before submitting, so onPurchasesUpdated and handlePurchase
        // can use them. activity must be non-null because its application context is read first.
        LogHelper.d(BILLING_MANAGER_TAG, "Start launching in-app purchase flow.............");
        LogHelper.d(BILLING_MANAGER_TAG, "Launching in-app purchase flow. activity:" + activity);
        LogHelper.d(BILLING_MANAGER_TAG, "Launching in-app purchase flow. SkuDetails:" + StringUtils.stringify(skuDetails));
        LogHelper.d(BILLING_MANAGER_TAG, "Launching in-app purchase flow. oldSku:" + StringUtils.stringify(oldSku));
        LogHelper.d(BILLING_MANAGER_TAG, "Launching in-app purchase flow. orderId:" + StringUtils.stringify(orderId));
        LogHelper.d(BILLING_MANAGER_TAG, "Launching in-app purchase flow. accountId:" + StringUtils.stringify(accountId));
        LogHelper.d(BILLING_MANAGER_TAG, "Launching in-app purchase flow. listener:" + listener);

        // The task keeps the activity captured here, so a retry from onPurchasesUpdated relaunches
        // on the same activity.
        appContext = activity.getApplicationContext();
        this.purchaseListener = listener;
        this.currentSkuDetails = skuDetails;

        executeServiceRequest(appContext, new Task(LAUNCH_FLOW_TASK_TAG) {
            @Override
            public void run() {
                if (billingClient == null) {
                    LogHelper.e(BILLING_MANAGER_TAG, "launchPurchaseFlow billingClient is null!");
                    purchaseListener.onFailure(10005, getResourceString("r1_gp_billing_exception"));
                    return;
                }

                BillingFlowParams purchaseParams;
                LogHelper.d(BILLING_MANAGER_TAG, "Launching in-app purchase flow. Replace old SKU? "
                        + (oldSku != null));

                // orderId is set as the profile id and accountId as the account id of the flow.
                BillingFlowParams.Builder billFlowBuilder = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails)
                        .setObfuscatedAccountId(accountId)
                        .setObfuscatedProfileId(orderId);

                purchaseParams = billFlowBuilder.build();
                // The purchase outcome is delivered asynchronously to onPurchasesUpdated, not
                // returned here.
                billingClient.launchBillingFlow(activity, purchaseParams);
            }
        });
    }

    /**
     * Consume the given purchases one by one; the combined result is reported after the last one.
     */
    public void consumePurchases(final Context context,
                                 List<Purchase> purchases,
                                 final PurchaseCallback<Map<String, Object>> callback) {
        // Submits one consume per purchase, all sharing errorMap, successList and resultMap, and
        // marks only the final index as last, since only that completion reports. For three
        // purchases, the calls carry isLast false, false, true. An empty list submits nothing and
        // never calls the callback.
        LogHelper.i(BILLING_MANAGER_TAG, context, purchases, callback);

        if (context != null) {
            appContext = context.getApplicationContext();
        }

        final HashMap<Purchase, BillingError> errorMap = new HashMap<>();
        final ArrayList<Purchase> successList = new ArrayList<>();
        final HashMap<String, Object> resultMap = new HashMap<>();

        for (int i = 0; i < purchases.size(); i++) {
            Purchase purchase = purchases.get(i);
            boolean isLast = (i == purchases.size() - 1);
            consumePurchaseInBatch(context, purchase, errorMap, successList, resultMap, isLast, callback);
        }
    }

    /**
     * A null purchase skips the library and goes straight to onBatchConsumeFinished, which reports
     * only if that entry was the last. Otherwise the task consumes by purchase token and passes
     * its own instance on, so a retryable result re-submits the same consume.
     */
    private void consumePurchaseInBatch(final Context context,
                                        final Purchase purchase,
                                        final HashMap<Purchase, BillingError> errorMap,
                                        final ArrayList<Purchase> successList,
                                        final HashMap<String, Object> resultMap,
                                        final boolean isLast,
                                        final PurchaseCallback<Map<String, Object>> callback) {
        LogHelper.d(BILLING_MANAGER_TAG, "Start consume purchase flow.............");
        LogHelper.d(BILLING_MANAGER_TAG, "Consume purchase flow. purchase:" + StringUtils.stringify(purchase));

        if (purchase == null) {
            LogHelper.d(BILLING_MANAGER_TAG, "Consume purchase flow. purchase is null!!!!");

            onBatchConsumeFinished(null, null, null, errorMap, successList, resultMap, isLast, callback);
            return;
        }

        executeServiceRequest(context, new Task(CONSUME_TASK_TAG) {
            @Override
            public void run() {
                // A missing client fails the whole batch callback at once, not just this purchase.
                if (billingClient == null) {
                    LogHelper.e(BILLING_MANAGER_TAG, "consumeAsync billingClient is null!");
                    callback.onFailure(10006, getResourceString("r1_gp_consume_exception"));
                    return;
                }

                ConsumeParams consumeParams =
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();

                final Task consumeTask = this;
                billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                        LogHelper.d(BILLING_MANAGER_TAG, "Consume Purchase：" + purchase.getOriginalJson());
                        LogHelper.d(BILLING_MANAGER_TAG, "Consume Purchase finished. Response code: " + (billingResult == null? "null" : billingResult.getResponseCode()));
                        LogHelper.d(BILLING_MANAGER_TAG, "Consume Purchase finished. Response msg: " + (billingResult == null ? "null" : billingResult.getDebugMessage()));

                        onBatchConsumeFinished(billingResult, consumeTask, purchase, errorMap, successList, resultMap, isLast, callback);
                    }
                });
            }
        });
    }

    // Callback when a consume is finished
    final void onBatchConsumeFinished(BillingResult billingResult,
                                      Task task,
                                      Purchase purchase,
                                      HashMap<Purchase,BillingError> errorMap,
                                      ArrayList<Purchase> successList,
                                      HashMap<String, Object> resultMap,
                                      boolean isLast,
                                      PurchaseCallback<Map<String, Object>> callback) {
        // Folds one consume result into the shared collections. A retryable code returns early
        // without recording the purchase, because the re-submitted task will call back again. On
        // the last entry, both collections go into resultMap and are reported once through
        // onSuccess, even if every consume failed, so failures show up only in the map.
        LogHelper.i(BILLING_MANAGER_TAG, billingResult, purchase, errorMap, successList, resultMap, isLast, callback);

        if (purchase == null || billingResult == null) {
            LogHelper.e(BILLING_MANAGER_TAG, "Consume purchase failed!!!! the BillingResult or Purchase is null!!!");
            // A null purchase or result is recorded in neither collection, and when it is the last
            // one it produces a failure in place of the combined result.
            if (isLast) {
                callback.onFailure(10006, getResourceString("r1_gp_consume_exception"));
            }
            return;
        }

        if (retryTaskIfNeeded(task, billingResult)) {
            return;
        }

        if (isResultOk(billingResult)) {
            successList.add(purchase);
        } else {
            // Each failed purchase maps to the BillingError for its response code.
            errorMap.put(purchase, BillingError.fromResponseCode(billingResult.getResponseCode()));
        }

        if (isLast) {
            // only all of purchases have done, callback the final result;

            resultMap.put("consume_fail_map", errorMap);
            resultMap.put("consume_succ_list", successList);

            callback.onSuccess(resultMap);
        }
    }

    /**
     * Consumes one purchase by token and reports that purchase on success. A null purchase fails
     * with the generic error without touching the library, and a retryable result re-submits the
     * task before the callback sees anything.
     */
    public void consumeSinglePurchase(final Context context, final Purchase purchase, final PurchaseCallback<Purchase> callback) {
        LogHelper.d(BILLING_MANAGER_TAG, "Start consume purchase flow.............");
        LogHelper.d(BILLING_MANAGER_TAG, "Consume purchase flow. purchase:" + StringUtils.stringify(purchase));

        if (purchase == null) {
            LogHelper.d(BILLING_MANAGER_TAG, "Consume purchase flow. purchase is null!!!!");

            onSingleConsumeFinished(null, null, null, callback);
            return;
        }

        if (context != null) {
            appContext = context.getApplicationContext();
        }

        executeServiceRequest(context, new Task(CONSUME_TASK_TAG) {
            @Override
            public void run() {
                if (billingClient == null) {
                    LogHelper.e(BILLING_MANAGER_TAG, "consumeAsync billingClient is null!");
                    callback.onFailure(10006, getResourceString("r1_gp_consume_exception"));
                    return;
                }

                ConsumeParams consumeParams =
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();

                // The task instance is captured so onSingleConsumeFinished can hand it to
                // retryTaskIfNeeded.
                final Task consumeTask = this;
                billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                        LogHelper.d(BILLING_MANAGER_TAG, "Consume Purchase：" + purchase.getOriginalJson());
                        LogHelper.d(BILLING_MANAGER_TAG, "Consume Purchase finished. Response code: " + (billingResult == null ? "null" : billingResult.getResponseCode()));
                        LogHelper.d(BILLING_MANAGER_TAG, "Consume Purchase finished. Response msg: " + (billingResult == null ? "null" : billingResult.getDebugMessage()));

                        onSingleConsumeFinished(billingResult, consumeTask, purchase, callback);
                    }
                });
            }
        });
    }

    // Callback when a consume is finished
    private void onSingleConsumeFinished(BillingResult billingResult, Task task, Purchase purchase, PurchaseCallback<Purchase> callback) {
        // A null input yields GENERIC_ERROR's code and message; a non-OK code is converted to the
        // matching BillingError, whose code and message go to the callback.
        LogHelper.i(BILLING_MANAGER_TAG, billingResult, purchase, callback);

        if (purchase == null || billingResult == null) {
            LogHelper.e(BILLING_MANAGER_TAG, "Consume purchase failed!!!! the BillingResult or Purchase is null!!!");
            BillingError error = BillingErrors.GENERIC_ERROR;
            callback.onFailure(error.getCode(), error.getMessage());
            return;
        }

        if (retryTaskIfNeeded(task, billingResult)) {
            return;
        }

        if (isResultOk(billingResult)) {
            callback.onSuccess(purchase);
        } else {
            BillingError error = BillingError.fromResponseCode(billingResult.getResponseCode());
            callback.onFailure(error.getCode(), error.getMessage());
        }
    }

    /**
     * Checks synchronously whether subscriptions are supported, creating the billing client if needed.
     */
    @Deprecated
    private boolean areSubscriptionsSupported() {
        // When no client exists, builds one without starting a connection and then asks it
        // synchronously for subscription support; it returns false when no context has been stored
        // yet.
        if (billingClient == null) {
            if (appContext == null) {
                return false;
            } else {
                billingClient = BillingClient.newBuilder(appContext)
                        .enablePendingPurchases()
                        .setListener(this)
                        .build();
            }
        }

        BillingResult billingResult = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            LogHelper.w(BILLING_MANAGER_TAG, "areSubscriptionsSupported() got an error response: " + billingResult.getResponseCode());
        }
        return billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    /**
     * Runs the subscription feature check inside a task so it happens once a connection is
     * available. OK reports CODE_SUCCESS, a retryable code re-submits the check, and any other
     * code fails with a code-prefixed message.
     */
    public void checkSubscriptionsSupported(Context context, final PurchaseCallback<Integer> callback) {
        if (context != null) {
            appContext = context.getApplicationContext();
        }

        executeServiceRequest(context, new Task(SUBS_SUPPORT_TASK_TAG) {
            @Override
            public void run() {
                if (billingClient == null) {
                    LogHelper.e(BILLING_MANAGER_TAG, "isSubscriptionsSupported billingClient is null!");
                    callback.onFailure(10003, getResourceString("r1_gp_init_exception"));
                    return;
                }

                final BillingResult billingResult = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
                if (billingResult == null) {
                    final String msg = "isSubscriptionsSupported return billingResult is null!!!";
                    LogHelper.e(BILLING_MANAGER_TAG, msg);

                    callback.onFailure(10003, getResourceString("r1_gp_init_exception"));
                    return;
                }

                LogHelper.w(BILLING_MANAGER_TAG, "isSubscriptionsSupported response: " + billingResult.getResponseCode() + " msg:" + billingResult.getDebugMessage());

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    callback.onSuccess(PurchaseHandler.CODE_SUCCESS);
                } else {
                    String msg = BillingError.messageFor(billingResult.getResponseCode());
                    msg = "[" + billingResult.getResponseCode() + "]:" + msg;
                    LogHelper.e(BILLING_MANAGER_TAG, "isSubscriptionsSupported failed!!! msg=" + msg);

                    if (retryTaskIfNeeded(this, billingResult)) {
                        return;
                    }

                    callback.onFailure(10003, msg);
                }
            }
        });
    }

    /**
     * Same as querySkuDetails but with a caller-chosen type and notifyFailure true, so a missing
     * client becomes INTERNAL_ERROR_RESULT in onSkuDetailsFinished, which is retryable. The first
     * time, no count exists for this tag and code -101, so one retry runs. If the client is still
     * missing then, the count 1 is not below the default limit 1, and the failure reaches the
     * callback.
     */
    public void queryProductList(Context context, final String itemType, final List<String> skuList, final PurchaseCallback<List<SkuDetails>> callback) {
        if (context != null) {
            appContext = context.getApplicationContext();
        }

        executeServiceRequest(context, new Task(QUERY_PRODUCT_LIST_TASK_TAG) {
            @Override
            public void run() {
                queryInventory(this, true, skuList, itemType, callback);
            }
        });
    }

    /**
     * Every request enters here. It records the task as currentTask and runs it at once if the
     * client exists, is ready and the latest connection succeeded. Otherwise it creates a client
     * from the context when none exists and reconnects. With no client and a null context,
     * startServiceConnection runs the task directly, and the task reports the missing client.
     */
    private void executeServiceRequest(final Context context, final Task runnable) {
        LogHelper.i(BILLING_MANAGER_TAG, "executeServiceRequest" +
                " context = " + context +
                " isServiceConnected = " + isServiceConnected() +
                " billingClient.isReady = " + (billingClient == null ? "false" : billingClient.isReady()));

        LogHelper.i(BILLING_MANAGER_TAG, "executeServiceRequest runnable = " + (runnable == null ? "NULL" : runnable.getTag()));

        currentTask = runnable;

        if (billingClient != null && billingClient.isReady() && isServiceConnected()) {
            runnable.run();
        } else {
            if (billingClient == null && context != null) {
                // The client is built from the given context rather than appContext, so this
                // branch needs a non-null context.
                billingClient = BillingClient.newBuilder(context)
                        .enablePendingPurchases()
                        .setListener(this)
                        .build();
            }

            // (Re)connect; the runnable is saved to currentTask and started when onBillingSetupFinished is called.
            startServiceConnection(runnable);
        }
    }

    /**
     * Query Sku details of the given skuType subs/inapp and skuList.
     *
     * @param skuList  the product id list set when created the product in Play Console
     * @param itemType subs/inapp
     */
    private void queryInventory(final Task task,
                                boolean notifyFailure,
                                final List<String> skuList,
                                final String itemType,
                                final PurchaseCallback<List<SkuDetails>> callback) {
        // Starts the async details query for the given ids and type and hands every outcome to
        // onSkuDetailsFinished with the task, so a retry can re-run it. A missing client goes the
        // same way only when notifyFailure is true; otherwise it is reported directly with no
        // retry.
        if (billingClient == null) {
            LogHelper.e(BILLING_MANAGER_TAG, "queryInventory billingClient is null!");
            if (notifyFailure) {
                onSkuDetailsFinished(appContext, task, skuList, itemType, INTERNAL_ERROR_RESULT, null, callback);
            } else {
                callback.onFailure(10004, getResourceString("r1_gp_query_exception"));
            }
            return;
        }

        SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
        builder.setSkusList(skuList).setType(itemType);

        billingClient.querySkuDetailsAsync(builder.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                onSkuDetailsFinished(appContext, task, skuList, itemType, billingResult, skuDetailsList, callback);
            }
        });
    }

    /**
     * Verifies the purchase signature with the configured public key.
     */
    private boolean validatePurchase(String signedData, String signature) {
        if (StringUtils.isEmpty(publicKey)) {
            // No public key configured: skip signature verification.
            return true;
        }

        // An IOException from the verifier counts as a failed check, so handlePurchase reports a
        // bad signature.
        try {
            return PurchaseVerifier.verifyPurchase(publicKey, signedData, signature);
        } catch (IOException e) {
            e.printStackTrace();
            LogHelper.e(BILLING_MANAGER_TAG, "Got an exception trying to validate a purchase: " + e);
            return false;
        }
    }

    /**
     * Releases the billing client and clears all state.
     */
    public void destroy() {
        // The connection is invalidated before the client ends, so a pending setup callback drops
        // its task instead of running after the manager is cleared. Every field returns to its
        // initial state, so a later request starts from a new client and, until initBillingClient
        // runs again, from an empty public key.
        LogHelper.d(BILLING_MANAGER_TAG, "Destroying the manager.");
        retryCounts.clear();

        currentTask = null;
        

        endServiceConnection();

        publicKey = "";

        currentSkuDetails = null;

        purchaseListener = null;

        if (billingClient != null) {
            billingClient.endConnection();
        }
        billingClient = null;
        appContext = null;
    }

    /**
     * Returns the fallback text "Error during purchase" when the name is empty, no context is
     * stored, or the lookup throws; otherwise it returns the string resource with that name.
     */
    private String getResourceString(String name) {
        try {
            if (TextUtils.isEmpty(name) || appContext == null) {
                return "Error during purchase";
            }

            return ResourceUtils.getString(appContext, name);
        } catch (Exception e) {
            LogHelper.exception(BILLING_MANAGER_TAG, e);

            e.printStackTrace();
            return "Error during purchase";
        }
    }

    /**
     * A null result counts as not OK.
     */
    public boolean isResultOk(BillingResult billingResult) {
        return billingResult != null && billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    /**
     * 检查是否需要重试
     *
     * @param billingResult 支付调用回调结果
     * @return 是否需要重试
     */
    private boolean isRetryableError(BillingResult billingResult) {
        // Only the internal code and the library's timeout and disconnect codes qualify; every
        // other failure is final.
        if (billingResult != null) {
            int responseCode = billingResult.getResponseCode();
            return responseCode == INTERNAL_ERROR_CODE ||
                    responseCode == BillingClient.BillingResponseCode.SERVICE_TIMEOUT ||
                    responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED;
        }
        return false;
    }

    /**
     * 自增重试次数
     *
     * @param errorCode 支付返回码
     */
    private void incrementRetryCount(String tag, int errorCode) {
        // A new key starts at 1, so the stored value equals the retries already spent. Pair
        // compares both parts by value, so a fresh Pair for the same tag and code finds the same
        // entry.
        Pair key = Pair.create(tag, errorCode);
        if (!retryCounts.containsKey(key)) {
            retryCounts.put(key, 1);
        } else {
            int retryCount = retryCounts.get(key);
            retryCounts.put(key, retryCount + 1);
        }
    }

    /**
     * 判定是否需要重试
     *
     * @param billingResult 支付调用回调结果
     * @return 是否需要重试
     */
    private boolean shouldRetry(BillingResult billingResult, String key) {
        // SERVICE_DISCONNECTED has a limit of 2, so with the count absent, at 1 and at 2 the
        // answers are true, true, false. SERVICE_TIMEOUT and the internal code have a limit of 1,
        // giving true and then false.
        if (billingResult == null) {
            return false;
        }

        Pair pair = Pair.create(key, billingResult.getResponseCode());

        return isRetryableError(billingResult) &&
                (!retryCounts.containsKey(pair) ||
                        retryCounts.get(pair) < RETRY_LIMITS.get(billingResult.getResponseCode(), DEFAULT_RETRY_COUNT));
    }

    /**
     * 检查是否重试这个任务
     *
     * @param task          调用的任务
     * @param billingResult 支付调用回调结果
     * @return 是否要重试这个任务
     */
    private boolean retryTaskIfNeeded(Task task, BillingResult billingResult) {
        // Counts the retry, then re-submits the same task through executeServiceRequest with
        // appContext, which reconnects if needed. A true return means the re-run will answer the
        // callback, so the caller must return without reporting; a null task or a non-retryable
        // result returns false, and the caller reports the result itself.
        if (task == null) {
            return false;
        }

        if (!shouldRetry(billingResult, task.getTag())) {
            // 不需要重试
            return false;
        }

        incrementRetryCount(task.getTag(), billingResult.getResponseCode());

        // 重試这个任务
        LogHelper.w(BILLING_MANAGER_TAG, "[" + task.getTag() + "] meet " + billingResult.getDebugMessage() + " error! , retry 1 time.");
        // If appContext is null and there is no client, the re-run reports the missing client
        // instead of reconnecting.
        executeServiceRequest(appContext, task);
        return true;
    }
}
