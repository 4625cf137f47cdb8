/*
 * Keeps store purchases and the SDK's order records in memory and in ResupplyStorage, and replays
 * unfinished purchases as delivery tasks until the server confirms them. A lazily created
 * singleton holds two concurrent maps: purchase data keyed by store order id, and order info keyed
 * by transaction id, which is the string a purchase carries as its developer payload. It also
 * holds a deque of pending DeliverTasks and a queue of the ones executing. init must run first,
 * because it creates the storage and then, on TaskExecutor, loads both maps, queues stored
 * purchases and trims stored orders. Most public methods hand work to TaskExecutor and call
 * private *Sync methods that change memory and storage together, while dispatchTask drains the
 * deque one task at a time.
 */
package com.lanrato.riversdk.core.resupply.deliver;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.lanrato.riversdk.annotation.method.ApiMarker;
import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.StringUtils;
import com.lanrato.riversdk.common.utils.TaskExecutor;
import com.lanrato.riversdk.core.purchase.PurchaseFlow;
import com.lanrato.riversdk.core.purchase.business.PayloadValidator;
import com.lanrato.riversdk.core.purchase.business.PurchaseBusinessFactory;
import com.lanrato.riversdk.core.purchase.model.StorePurchaseData;
import com.lanrato.riversdk.core.purchase.model.OrderInfo;
import com.lanrato.riversdk.core.resupply.listener.DialogListener;
import com.lanrato.riversdk.core.resupply.listener.ResupplyCallback;
import com.lanrato.riversdk.core.resupply.listener.ResupplyListener;
import com.lanrato.riversdk.core.resupply.storage.ResupplyStorage;
import com.lanrato.riversdk.core.resupply.cache.ResupplyCache;
import com.lanrato.riversdk.core.resupply.model.ResupplyInfo;
import com.lanrato.riversdk.core.resupply.model.ResupplyResult;
import com.lanrato.riversdk.core.resupply.task.DeliverTask;
import com.lanrato.riversdk.core.resupply.task.RetryTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingDeque;

import org.json.JSONObject;

/**
 * Resupply入口
 * 主要提供业务层Api,数据管理,流程控制等功能.
 */
public class ResupplyPlugin {
    private static final String TAG = "ResupplyPlugin";

    /**
     * Retry cap compared with DeliverTask.getResupplyTime() in executeTask; a failed task that
     * asks for a retry is re-queued only while that count is 0 or 1.
     */
    private static final int MAX_RETRY_TIMES = 2;
    /**
     * Limit passed to ResupplyStorage.queryOrderInfos when init warms orderInfoCache; other stored
     * orders are read lazily through getOrderInfoByTransId.
     */
    private static final int MAX_LOAD_COUNT = 15;
    /**
     * Serves as two caps: the in-memory size at which putOrderInfoInMemory starts evicting, and
     * the stored order count that trimStorageCount cuts back to.
     */
    private static final int MAX_ORDER_CACHE_SIZE = 20;
    /**
     * Most STATUS_NONE entries removed by one eviction pass.
     */
    private static final int MAX_EVICT_COUNT = 10;

    /**
     * Pending tasks. Normal and re-queued tasks go to the tail, dialog-confirmed RetryTasks to the
     * head, and dispatchTask always takes from the head; the contains() checks rely on DeliverTask
     * equality.
     */
    private final Deque<DeliverTask> deliverQueue;
    /**
     * Holds each task between runningTasks.add and remove in executeTask; dispatchTask consults it
     * so a task equal to one in flight is not executed twice.
     */
    private final Queue<DeliverTask> runningTasks;
    /**
     * Order records keyed by transaction id, the same string a purchase stores as its developer
     * payload; filled from storage on init and on lookup misses.
     */
    private final Map<String, OrderInfo> orderInfoCache;
    /**
     * Store purchase records keyed by store order id; enqueuePendingOrders considers every
     * purchase held here.
     */
    private final Map<String, StorePurchaseData> purchaseDataCache;

    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed
     * instance.
     */
    private volatile static ResupplyPlugin instance = null;
    /**
     * Set by init; until then every ResupplyCache call receives a null storage.
     */
    private ResupplyStorage storage;

    private ResupplyPlugin() {
        deliverQueue = new LinkedBlockingDeque<>();
        runningTasks = new ConcurrentLinkedQueue<>();
        // Initial capacity of 32 sits above MAX_ORDER_CACHE_SIZE, the size at which eviction
        // begins.
        orderInfoCache = new ConcurrentHashMap<>(MAX_ORDER_CACHE_SIZE + 12);
        purchaseDataCache = new ConcurrentHashMap<>();
    }

    /**
     * The first check keeps later calls free of the lock; the second check, inside the lock, stops
     * two threads that both saw null from each building an instance.
     */
    public static ResupplyPlugin getInstance() {
        if (instance == null) {
            synchronized (ResupplyPlugin.class) {
                if (instance == null) {
                    instance = new ResupplyPlugin();
                }
            }
        }
        return instance;
    }


    /**
     * 根据PurchaseMode获取对应的购买业务
     */
    public PurchaseFlow getPurchaseFlow(String purchaseMode) {
        // executeTask passes the flow returned here to DeliverTask.execute.
        return PurchaseBusinessFactory.getBusinessByMode(purchaseMode);
    }

    private boolean isDeveloperPayloadValid(String developerPayload) {
        return PayloadValidator.isValid(developerPayload);
    }

    /**
     * Must be called before anything that touches storage. Storage is assigned on the caller's
     * thread, so it is set before the background job starts; the job fills purchaseDataCache
     * before orderInfoCache, then queues tasks, then trims stored orders.
     */
    @ApiMarker
    public void init(Context context) {
        LogHelper.d(TAG, "init context=" + context);

        storage = new ResupplyStorage(context);
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                loadStorePurchaseData();
                loadOrderInfos();
                // Runs after both loads because it resolves each purchase's order through memory
                // first; it only queues tasks and does not dispatch them, so they wait for
                // handleEnterServer or a later dispatch.
                enqueuePendingOrders();
                trimStorageCount();
            }
        });
    }

    /*初始化相关*/

    @WorkerThread
    private void loadStorePurchaseData() {
        // Does nothing before init; a null or empty result leaves the map unchanged, and duplicate
        // order ids keep the record that comes last in the list.
        if (storage != null) {
            List<StorePurchaseData> storePurchaseDataList = storage.queryPurchaseDataList();
            if (storePurchaseDataList == null || storePurchaseDataList.size() == 0) {
                return;
            }
            for (StorePurchaseData storePurchaseData : storePurchaseDataList) {
                purchaseDataCache.put(storePurchaseData.getOrderId(), storePurchaseData);
            }
        }

    }

    @WorkerThread
    private void loadOrderInfos() {
        if (storage != null) {
            // Puts at most MAX_LOAD_COUNT (15) records straight into the map, bypassing the
            // eviction check in putOrderInfoInMemory.
            List<OrderInfo> orderInfos = storage.queryOrderInfos(MAX_LOAD_COUNT);
            if (orderInfos == null || orderInfos.size() == 0) {
                return;
            }
            for (OrderInfo orderInfo : orderInfos) {
                orderInfoCache.put(orderInfo.getTransId(), orderInfo);
            }
        }

    }

    /**
     * 加入待处理的任务
     */
    private void enqueuePendingOrders() {
        // Removes consumed and delivered pairs first so that addDeliverTask builds no tasks for
        // them; addDeliverTask itself also skips duplicates and delivered orders.
        clearConsumedOrders();

        if (purchaseDataCache.size() > 0) {
            for (Map.Entry<String, StorePurchaseData> entry : purchaseDataCache.entrySet()) {
                addDeliverTask(entry.getValue());
            }
        }
    }

    private void trimStorageCount() {
        // Example: 27 stored orders exceed MAX_ORDER_CACHE_SIZE (20), so deleteOrderInfos is asked
        // to drop 27 - 20 = 7; at 20 or fewer nothing is deleted. The -1 argument is passed
        // unchanged to both calls.
        int totalCount = (int) (storage.countOrderInfos(-1));
        if (totalCount > MAX_ORDER_CACHE_SIZE) {
            storage.deleteOrderInfos(-1, totalCount - MAX_ORDER_CACHE_SIZE);
        }
    }

    /**
     * 清除已消耗,但是没有完成流程的订单
     */
    private void clearConsumedOrders() {
        if (purchaseDataCache.size() == 0) {
            return;
        }
        // ConcurrentHashMap iteration is weakly consistent, so removing entries while looping here
        // raises no ConcurrentModificationException.
        for (Map.Entry<String, StorePurchaseData> entry : purchaseDataCache.entrySet()) {
            StorePurchaseData purchaseData = entry.getValue();
            String developerPayload = purchaseData.getDeveloperPayload();

            // Looks up the order by developer payload; a miss in memory falls back to storage and
            // caches the hit.
            OrderInfo orderInfo = getOrderInfoByTransId(developerPayload);
            // Both conditions must hold. A consumed purchase whose order is undelivered, or a
            // delivered order whose purchase is unconsumed, is kept for later processing.
            if (orderInfo != null && orderInfo.getStatus() >= 1 &&
                    purchaseData.getConsumeStatus() == 1) {
                //当订单消耗并发货一次后,清除无效信息
                removeOrderAndPurDataSync(developerPayload, entry.getKey());
            }
        }
    }

    /**
     * 获取未发货的订单信息,并将对应的购买数据重新加入任务
     */
    @WorkerThread
    public List<OrderInfo> getUndeliveredOrderInfos() {
        // Reads only orderInfoCache, so a purchase whose order is stored but not in memory is
        // skipped just like one with no order.
        List<OrderInfo> orderInfos = new ArrayList<>();
        List<StorePurchaseData> storePurchaseDataList = new ArrayList<>();
        if (purchaseDataCache.size() == 0) {
            return orderInfos;
        }

        for (Map.Entry<String, StorePurchaseData> entry : purchaseDataCache.entrySet()) {
            StorePurchaseData purchaseData = entry.getValue();
            String developerPayload = purchaseData.getDeveloperPayload();
            OrderInfo order = orderInfoCache.get(developerPayload);

            if (order == null || order.getStatus() >= 1) {
                //缺失订单信息,或已发货
                continue;
            }
            storePurchaseDataList.add(purchaseData);
            orderInfos.add(order);
        }
        // Each purchase here came from purchaseDataCache, so the background job saves nothing new;
        // it re-runs enqueuePendingOrders and dispatches. The list returned below is built before
        // that job runs.
        if (storePurchaseDataList.size() > 0) {
            addTasks(storePurchaseDataList);
        }
        return orderInfos;
    }


    /**
     * 添加任务
     * Resupply任务遵循无数据不受理原则
     * 核心逻辑: 根据StorePurchaseData与OrderInfo两项,处理是否生成Task
     */
    @ApiMarker
    private void addDeliverTask(StorePurchaseData storePurchaseData) {
        LogHelper.d(TAG, "addDeliverTask storePurchaseData=" + storePurchaseData);
        if (storePurchaseData == null) {
            return;
        }
        String developerPayload = storePurchaseData.getDeveloperPayload();
        String orderId = storePurchaseData.getOrderId();
        OrderInfo orderInfo = null;
        // With a payload the order is looked up by transaction id. Without one,
        // fixMissingDevPayload matches by product id and time and on success writes the order id
        // into the purchase, so the payload is read again afterwards.
        if (StringUtils.isNotEmpty(developerPayload)) {
            orderInfo = getOrderInfoByTransId(developerPayload);
        } else {
            orderInfo = fixMissingDevPayload(storePurchaseData);
            developerPayload = storePurchaseData.getDeveloperPayload();
        }

        if (!isOrderInfoValid(orderInfo) && StringUtils.isNotEmpty(storePurchaseData.getDeveloperPayload())) {
            //紧急容错,TransId存在,但无订单数据
            orderInfo = new OrderInfo();
            // The placeholder takes the payload as its order id, so it passes isOrderInfoValid and
            // saveOrderInfoSync stores it.
            orderInfo.setOrderId(storePurchaseData.getDeveloperPayload());
            orderInfo.setTimestamp(storePurchaseData.getTimestamp());
            saveOrderInfoSync(orderInfo);
        }

        // Tasks are identified by the store order id; DeliverTask equality drives both the
        // duplicate check below and the runningTasks check in dispatchTask.
        DeliverTask task = new DeliverTask(storePurchaseData.getOrderId(), new ResupplyInfo(orderInfo, storePurchaseData));
        LogHelper.e(TAG, "DeliverTask:" + StringUtils.toJson(task));
        // Only the pending deque is checked, so a task equal to one currently executing can still
        // be queued and is then caught by the runningTasks check in dispatchTask.
        if (deliverQueue.contains(task)) {
            LogHelper.e(TAG, "DeliverTask already in queue!!!");
            return;
        }
        // This class treats status >= 1 as delivered. Such a purchase gets no task and is removed
        // with its order only once consumed; otherwise it stays until a later consume update.
        if (orderInfo != null && orderInfo.getStatus() >= 1) {
            LogHelper.e(TAG, "order already deliver!!!");
            LogHelper.e(TAG, "resupplyInfo:" + StringUtils.toJson(task.getResupplyInfo()));
            if (storePurchaseData.getConsumeStatus() == 1) {
                //已消耗并已发货,清除无效数据
                LogHelper.d(TAG, "clear invalid info!!!");
                removeOrderAndPurDataSync(developerPayload, orderId);
            }
            return;
        }
        // Makes sure a stored copy exists before queueing: a first sighting writes the whole
        // purchase, while a known purchase only has its payload refreshed in memory and storage.
        if (ResupplyCache.getPurchaseData(storage, orderId) == null) {
            ResupplyCache.putPurchaseData(storage, storePurchaseData);
        } else if (StringUtils.isNotEmpty(developerPayload)) {
            //购买数据已存在,更新DeveloperPayload
            updateDeveloperPayload(orderId, developerPayload);
        }
        deliverQueue.offer(task);
    }


    /**
     * 添加任务
     * Resupply任务遵循无数据不受理原则
     * 已存在的购买数据不重复添加
     */
    @ApiMarker
    public void addPurchaseTask(final StorePurchaseData storePurchaseData) {
        LogHelper.d(TAG, "addTask storePurchaseData=" + storePurchaseData);
        if (storePurchaseData == null) {
            return;
        }

        Runnable task = new Runnable() {
            @Override
            public void run() {
                // A purchase already in memory is ignored, dispatch included; only a new order id
                // triggers a save, a full re-scan of purchaseDataCache and a dispatch.
                if (purchaseDataCache.containsKey(storePurchaseData.getOrderId())) {
                    return;
                }
                saveStorePurchaseDataSync(storePurchaseData);
                enqueuePendingOrders();
                dispatchTask();
            }
        };
        TaskExecutor.getInstance().execute(task);
    }

    /**
     * 刷新Undelivered信息
     */
    public void refreshUndelivered() {
        // The list computed by getUndeliveredOrderInfos is discarded here; only its re-queuing and
        // dispatch take effect.
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                getUndeliveredOrderInfos();
            }
        });
    }

    /**
     * Always dispatches after queueing.
     */
    public void addTasks(final List<StorePurchaseData> storePurchaseDataList) {
        addTasksAndDispatch(storePurchaseDataList, true);
    }

    /**
     * 批量添加任务
     * Resupply任务遵循无数据不受理原则
     */
    @ApiMarker
    public void addTasksAndDispatch(final List<StorePurchaseData> storePurchaseDataList, final boolean dispatch) {
        LogHelper.d(TAG, "addTaskBatch storePurchaseDataList=" + storePurchaseDataList +
                " dispatch=" + (dispatch ? 1 : 0));
        if (storePurchaseDataList == null || storePurchaseDataList.size() == 0) {
            return;
        }
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // Walks the list from last to first, so when two entries share an order id the one
                // nearest the end is saved and the earlier one is skipped as already cached.
                for (int i = storePurchaseDataList.size() - 1; i >= 0; i--) {
                    StorePurchaseData storePurchaseData = storePurchaseDataList.get(i);
                    if (purchaseDataCache.containsKey(storePurchaseData.getOrderId())) {
                        continue;
                    }
                    saveStorePurchaseDataSync(storePurchaseData);
                }

                // Runs even when every entry was already known, so the whole cache is
                // re-evaluated; with dispatch false the queued tasks wait for handleEnterServer or
                // a later dispatch.
                enqueuePendingOrders();
                if (dispatch) {
                    dispatchTask();
                }
            }
        };
        TaskExecutor.getInstance().execute(task);
    }


    /* OrderInfo管理 */

    /**
     * 储存OrderInfo,并放入内存缓存
     */
    @ApiMarker
    public void saveOrderInfo(final OrderInfo orderInfo) {
        LogHelper.d(TAG, "saveOrderInfo orderInfo=" + orderInfo);
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                saveOrderInfoSync(orderInfo);
            }
        });
    }


    /**
     * 保存OrderInfo到内存与数据库
     */
    @WorkerThread
    @ApiMarker
    private void saveOrderInfoSync(OrderInfo orderInfo) {
        // An order without an order id is dropped without writing to memory or storage.
        if (!isOrderInfoValid(orderInfo)) {
            return;
        }
        // Memory is updated first, keyed by transaction id, then storage through ResupplyCache.
        putOrderInfoInMemory(orderInfo);
        ResupplyCache.putOrderInfo(storage, orderInfo);
    }

    /**
     * 异步更新transId对应的sdk订单号
     */
    @ApiMarker
    public void updateSdkOrderId(final String transId, final String orderId) {
        LogHelper.d(TAG, "updateSDKOrderIdAsync transId=" + transId + " orderId=" + orderId);
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Writes through ResupplyCache only; the OrderInfo held in orderInfoCache is not
                // touched here.
                ResupplyCache.putSdkOrderId(storage, transId, orderId);
            }
        });
    }

    private boolean hasValidPrice(OrderInfo orderInfo) {
        // True only when product details exist and report themselves valid through isVaild.
        return orderInfo.getProductDetails() != null && orderInfo.getProductDetails().isVaild();
    }

    /**
     * 异步更新产品信息
     */
    @ApiMarker
    public void updateProductDetails(final String transactionId, final String productId, final String priceMicros, final String currencyCode) {
        LogHelper.d(TAG, "updateProductDetetailsAsync transId=" + transactionId + " productId=" + productId +
                " localMoney=" + priceMicros + " localCurrency=" + currencyCode);

        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Writes through ResupplyCache only; orderInfoCache is left as it is.
                ResupplyCache.putProductDetails(storage, transactionId, productId, priceMicros, currencyCode);
            }
        });
    }

    /**
     * 删除order相关数据
     */
    @ApiMarker
    public void removeOrderInfo(final String transId) {
        LogHelper.d(TAG, "removeOrderInfo transId=" + transId);
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                removeOrderInfoSync(transId);
            }
        });
    }

    @ApiMarker
    private void removeOrderInfoSync(String transId) {
        LogHelper.d(TAG, "removeOrderInfoSync transId=" + transId);
        // Empty ids are ignored; otherwise memory is cleared before storage.
        if (StringUtils.isEmpty(transId)) {
            return;
        }
        orderInfoCache.remove(transId);
        ResupplyCache.removeOrderInfo(storage, transId);
    }

    @ApiMarker
    private void putOrderInfoInMemory(OrderInfo orderInfo) {
        LogHelper.d(TAG, "putOrderInfoInMemory orderInfo=" + orderInfo);
        if (!isOrderInfoValid(orderInfo)) {
            return;
        }
        // Eviction runs whenever the size has reached the cap, also after a run that found no
        // status -1 entry let it pass the cap. It removes only status -1 entries, at most
        // MAX_EVICT_COUNT (10) per run.
        if (orderInfoCache.size() >= MAX_ORDER_CACHE_SIZE) {
            // The lock only serialises eviction passes among callers; the put below and all other
            // map writes go through ConcurrentHashMap without it.
            synchronized (orderInfoCache) {
                evictOrderInfos();
            }
        }
        orderInfoCache.put(orderInfo.getTransId(), orderInfo);
    }

    /**
     * 从内存缓存中清理失败的订单信息
     */
    private void evictOrderInfos() {
        List<OrderInfo> list = new ArrayList<>();
        // Takes a snapshot of the values so that sorting and removal do not iterate the live map.
        list.addAll(orderInfoCache.values());

        // Sorts by OrderInfo's natural ordering and scans from the end, so the entries that sort
        // last go first, and statuses other than STATUS_NONE are never removed. Example: with 20
        // entries of which 12 are STATUS_NONE, the 10 of those that sort last are evicted and 2
        // remain.
        Collections.sort(list);
        int count = 0;
        for (int i = list.size() - 1; i >= 0; i--) {
            if (count == MAX_EVICT_COUNT) {
                break;
            }
            OrderInfo orderInfo = list.get(i);
            if (orderInfo.getStatus() == OrderInfo.STATUS_NONE) {
                orderInfoCache.remove(orderInfo.getTransId());
                count++;
            }
        }
    }

    /**
     * 根据sdkOrderId获取OrderInfo
     */
    @ApiMarker
    public OrderInfo getOrderInfoByTransId(String transId) {
        LogHelper.d(TAG, "getOrderInfoByTransId transId=" + transId);
        // Empty ids return null without touching storage.
        if (StringUtils.isEmpty(transId)) {
            return null;
        }
        if (orderInfoCache.get(transId) != null) {
            return orderInfoCache.get(transId);
        } else {
            // A miss in storage returns null. putOrderInfoInMemory ignores null or id-less orders,
            // so nothing is cached for them and the next lookup reads storage again.
            OrderInfo orderInfo = ResupplyCache.getOrderInfo(storage, transId);
            putOrderInfoInMemory(orderInfo);
            return orderInfo;
        }
    }

    /**
     * 更新任务最新状态
     */
    @ApiMarker
    public void updateOrderStatusOrInsert(final OrderInfo orderInfo) {
        LogHelper.d(TAG, "updateOrderStatusOrInsert orderInfo=" + orderInfo);
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (orderInfo == null) {
                    return;
                }
                // Compares against the stored record, not orderInfoCache. A new order is saved
                // whole; an existing one gains product details only when it had no valid price and
                // the incoming one has, and then takes the incoming status.
                OrderInfo memCache = ResupplyCache.getOrderInfo(storage, orderInfo.getTransId());
                if (memCache == null) {
                    saveOrderInfoSync(orderInfo);
                } else {
                    if (!hasValidPrice(memCache) && hasValidPrice(orderInfo)) {
                        ResupplyCache.putProductDetails(storage, orderInfo.getTransId(), orderInfo.getProductId(),
                                orderInfo.getProductDetails().getPriceMicros(), orderInfo.getProductDetails().getCurrencyCode());
                    }
                    updateOrderStatusSync(orderInfo.getTransId(), orderInfo.getStatus());
                }
            }
        });
    }

    @ApiMarker
    public void updateOrderStatus(final String transId, final int status) {
        LogHelper.d(TAG, "updateOrderStatus transId=" + transId + " status=" + status);

        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                updateOrderStatusSync(transId, status);
            }
        });
    }

    @WorkerThread
    @ApiMarker
    private void updateOrderStatusSync(String transId, int status) {
        // Accepts statuses -1 through 2 only. The -100 that handleResupplyResult uses for a
        // missing order fails this check, so nothing is written in that case.
        if (StringUtils.isEmpty(transId) || status < -1 || status > 2) {
            return;
        }

        if (orderInfoCache.get(transId) != null) {
            // Mutates the cached instance in place, so objects obtained from
            // getOrderInfoByTransId, such as the orders inside queued ResupplyInfo, see the new
            // status.
            OrderInfo orderInfo = orderInfoCache.get(transId);
            orderInfo.setStatus(status);
        }
        ResupplyCache.putOrderStatus(storage, transId, status);

    }

    /*OrderInfo与StorePurchaseData关联*/

    /**
     * 修复缺失的DeveloperPayload
     */
    @ApiMarker
    public boolean setDeveloperPayload(StorePurchaseData storePurchaseData) {
        LogHelper.d(TAG, "setDeveloperPayload storePurchaseData=" + storePurchaseData);
        // Returns false for null or for a purchase that already has a payload; otherwise it
        // reports whether the lookup in fixMissingDevPayload returned an order.
        if (storePurchaseData == null ||
                StringUtils.isNotEmpty(storePurchaseData.getDeveloperPayload())) {
            return false;
        }
        OrderInfo orderInfo = fixMissingDevPayload(storePurchaseData);
        return orderInfo != null;
    }


    @ApiMarker
    private OrderInfo fixMissingDevPayload(StorePurchaseData storePurchaseData) {
        LogHelper.d(TAG, "fixMissingDevPayload storePurchaseData=" + storePurchaseData);
        OrderInfo orderInfo = null;
        if (StringUtils.isEmpty(storePurchaseData.getDeveloperPayload())) {
            String itemId = storePurchaseData.getProductId();
            // The match key is the purchase's timestamp, or its purchase time when the timestamp
            // is empty.
            String key = storePurchaseData.getTimestamp();
            if (StringUtils.isEmpty(key)) {
                key = storePurchaseData.getPurchaseTime();
            }

            orderInfo = ResupplyCache.getOrderInfoByKey(storage, itemId, key);
            if (isOrderInfoValid(orderInfo)) {
                storePurchaseData.setDeveloperPayload(orderInfo.getOrderId());
                putOrderInfoInMemory(orderInfo);
                // containsValue compares by equals across all cached purchases; on a hit, the
                // cached purchase under the same order id also receives a payload.
                if (purchaseDataCache.containsValue(storePurchaseData)) {
                    purchaseDataCache.get(storePurchaseData.getOrderId())
                            .setDeveloperPayload(orderInfo.getTransId());
                }
            }
        }
        // Returns the looked-up order whether or not it was valid, and null when the purchase
        // already had a payload.
        return orderInfo;
    }

    /**
     * 更新内存与数据库中的developerPayload
     */
    public void updateDeveloperPayload(String orderId, final String developerPayload) {
        // The memory copy is updated only if cached; storage is always asked to update.
        if (purchaseDataCache.get(orderId) != null) {
            purchaseDataCache.get(orderId).setDeveloperPayload(developerPayload);
        }
        ResupplyCache.updateOrderPayload(storage, orderId, developerPayload);
    }

    /* StorePurchaseData管理 */

    /**
     * 保存充值信息,并放入内存缓存
     */
    @ApiMarker
    public void saveStorePurchaseData(final StorePurchaseData storePurchaseData) {
        LogHelper.d(TAG, "saveStorePurchaseData storePurchaseData=" + storePurchaseData);
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                saveStorePurchaseDataSync(storePurchaseData);
            }
        });
    }


    @WorkerThread
    @ApiMarker
    private void saveStorePurchaseDataSync(StorePurchaseData storePurchaseData) {
        // Purchases without a store order id are rejected because that id is the key in
        // purchaseDataCache; a save replaces any cached purchase with the same id.
        if (storePurchaseData == null || StringUtils.isEmpty(storePurchaseData.getOrderId())) {
            return;
        }

        purchaseDataCache.put(storePurchaseData.getOrderId(), storePurchaseData);
        ResupplyCache.putPurchaseData(storage, storePurchaseData);
    }

    /**
     * 移除充值数据
     */
    @ApiMarker
    private void removeStorePurchaseDataSync(String googleOrderId) {
        LogHelper.d(TAG, "removeStorePurchaseDataSync googleOrderId=" + googleOrderId);
        if (StringUtils.isEmpty(googleOrderId)) {
            return;
        }
        // Empty ids are ignored; otherwise memory is cleared before storage.
        purchaseDataCache.remove(googleOrderId);
        ResupplyCache.removePurchaseData(storage, googleOrderId);
    }

    /**
     * 更新消耗状态
     */
    @ApiMarker
    public void updateConsumeStatus(final StorePurchaseData storePurchaseData) {
        LogHelper.d(TAG, "updateConsumeStatus storePurchaseData=" + storePurchaseData);
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                updateConsumeStatusSync(storePurchaseData);
            }
        });
    }

    @WorkerThread
    @ApiMarker
    private void updateConsumeStatusSync(StorePurchaseData storePurchaseData) {
        if (storePurchaseData == null || StringUtils.isEmpty(storePurchaseData.getOrderId())) {
            return;
        }

        // An unknown purchase is saved whole, which stores its consume status too; a known
        // purchase only has its status field changed.
        if (purchaseDataCache.get(storePurchaseData.getOrderId()) == null) {
            saveStorePurchaseDataSync(storePurchaseData);
        } else {
            applyConsumeStatus(storePurchaseData.getOrderId(), storePurchaseData.getConsumeStatus());
        }
    }


    @WorkerThread
    @ApiMarker
    private void applyConsumeStatus(String orderId, int consumeStatus) {
        if (StringUtils.isEmpty(orderId)) {
            return;
        }
        if (purchaseDataCache.get(orderId) != null) {
            StorePurchaseData storePurchaseData = purchaseDataCache.get(orderId);
            storePurchaseData.setConsumeStatus(consumeStatus);
        }
        ResupplyCache.updateConsumeStatus(storage, orderId, consumeStatus);
    }

    /**
     * 批量更新消耗状态
     */
    @ApiMarker
    public void updateConsumeStatusBatch(final List<StorePurchaseData> storePurchaseDataList) {
        LogHelper.d(TAG, "updateConsumeStatusBatch storePurchaseDataList=" + storePurchaseDataList);
        if (storePurchaseDataList == null || storePurchaseDataList.size() == 0) {
            return;
        }
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                applyConsumeStatusBatch(storePurchaseDataList);
            }
        });
    }

    @WorkerThread
    @ApiMarker
    private void applyConsumeStatusBatch(List<StorePurchaseData> storePurchaseDataList) {
        if (storePurchaseDataList == null || storePurchaseDataList.size() == 0) {
            return;
        }
        for (StorePurchaseData storePurchaseData : storePurchaseDataList) {
            // Unlike the single update, purchases missing from memory are skipped rather than
            // saved.
            if (purchaseDataCache.get(storePurchaseData.getOrderId()) != null) {
                applyConsumeStatus(storePurchaseData.getOrderId(), storePurchaseData.getConsumeStatus());
            }
        }
    }

    /**
     * 删除order相关数据
     */
    @ApiMarker
    public void removeOrderAndPurData(final String developerPayload, final String gpOrderId) {
        LogHelper.d(TAG, "removeOrderAndPurData developerPayload=" + developerPayload + " gpOrderId=" + gpOrderId);
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                removeOrderAndPurDataSync(developerPayload, gpOrderId);
            }
        });
    }

    @ApiMarker
    private void removeOrderAndPurDataSync(final String developerPayload, final String gpOrderId) {
        LogHelper.d(TAG, "removeOrderAndDataSync developerPayload=" + developerPayload + " gpOrderId=" + gpOrderId);
        // The two ids key different records: the payload (transaction id) keys the order and the
        // store order id keys the purchase. Each removal ignores an empty id on its own.
        removeOrderInfoSync(developerPayload);
        removeStorePurchaseDataSync(gpOrderId);
    }


    /*业务逻辑相关*/

    /**
     * 待补单队列不为空时:
     * 1、弹出游戏内Resupply界面
     * 2、确认后开始执行任务
     * 3、补单结果回调弹框不会弹出,也不会回调补单结果
     */
    @ApiMarker
    public void handleEnterServer(Activity activity) {
        LogHelper.d(TAG, "handleEnterServer activity=" + activity);
        // Checked on the calling thread; the dialog appears only when at least one task is
        // pending.
        if (isTaskQueueEmpty()) {
            return;
        }

        ResupplyDialogs.showInGameResupply(activity, new DialogListener() {
            @Override
            public void onConfirm() {
                // Dispatch is handed to TaskExecutor.executeDelayed instead of running inside the
                // dialog callback.
                dispatchTasksDelayed();
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
            }
        });
    }

    private boolean isOrderInfoValid(OrderInfo orderInfo) {
        // An order counts as valid when it is non-null with a non-empty order id; its transaction
        // id is not checked.
        return orderInfo != null && StringUtils.isNotEmpty(orderInfo.getOrderId());
    }

    private boolean isTaskQueueEmpty() {
        return deliverQueue.isEmpty();
    }

    /**
     * 延迟dispatch
     */
    private void dispatchTasksDelayed() {
        TaskExecutor.getInstance().executeDelayed(new Runnable() {
            @Override
            public void run() {
                dispatchTask();
            }
        });
    }


    /**
     * 依次发起补单请求
     * 若任务正在执行中,则不重复执行
     * 如果补单失败,任务需要重试且重试次数小于2次,将会添加进待补单队尾,重新执行
     */
    @WorkerThread
    @ApiMarker
    private void dispatchTask() {
        LogHelper.d(TAG, "dispatchTask");
        LogHelper.e(TAG, "dispatchTask remain size:" + deliverQueue.size());

        // Takes from the head, so dialog-confirmed RetryTasks, which are offered at the front, run
        // before the rest.
        DeliverTask deliverTask = deliverQueue.pollFirst();
        if (deliverTask == null) {
            return;
        }
        // Stops when the head task equals one already executing; that polled task is not offered
        // back to the deque.
        if (runningTasks.contains(deliverTask)) {
            LogHelper.e(TAG, "DeliverTask is running!!!");
            LogHelper.e(TAG, "deliverTask:" + StringUtils.toJson(deliverTask));
            return;
        }
        // executeTask ends by calling dispatchTask, so one call drains the deque task by task on
        // the current thread.
        executeTask(deliverTask);
    }

    /**
     * 执行PurchaseTask
     */
    @ApiMarker
    private void executeTask(DeliverTask task) {
        LogHelper.d(TAG, "reDeliver task=" + task);
        String purchaseMode = "";
        // The purchase mode comes from the task's order; with no order or an empty mode, the
        // fallback below applies.
        if (task != null && task.getResupplyInfo() != null && task.getResupplyInfo().getOrderInfo() != null) {
            purchaseMode = task.getResupplyInfo().getOrderInfo().getPurchaseMode();
        }
        //获取不到PurchaseMode且developerPayload有效时,使用模式"2"
        purchaseMode = StringUtils.isEmpty(purchaseMode) && isDeveloperPayloadValid(task.getResupplyInfo().getStorePurchaseData().getDeveloperPayload()) ?
                "2" : purchaseMode;

        // Execution runs synchronously on the calling thread; runningTasks marks the task only
        // while execute runs.
        runningTasks.add(task);
        final ResupplyResult serverResult = task.execute(getPurchaseFlow(purchaseMode));
        runningTasks.remove(task);

        boolean requeued = false;
        // hasData decides success; handleResupplyResult then updates or removes the stored
        // records.
        if (serverResult.hasData()) { // 补单成功
            handleResupplyResult(serverResult, task.getResupplyInfo());
        } else { // 补单失败
            // A failed task goes back to the tail only while getResupplyTime() is below
            // MAX_RETRY_TIMES (2), and its callback waits for the retry's outcome. Otherwise it is
            // dropped, and the callback below reports the failure.
            if (task.needRetry() && task.getResupplyTime() < MAX_RETRY_TIMES) {
                deliverQueue.offerLast(task);
                requeued = true;
            }
        }
        //补单回调
        if (task.getCallback() != null && !requeued) {
            final ResupplyListener<JSONObject> callback = task.getCallback();
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    if (serverResult.hasData()) {
                        callback.onResupplySuccess(serverResult.getData());
                    } else {
                        callback.onResupplyFailure(serverResult.getMessage());
                    }
                }
            };
            TaskExecutor.getInstance().runOnUiThread(r);
        }
        // Moves on to the next task, including one just re-queued at the tail.
        dispatchTask();
    }

    @ApiMarker
    private void handleResupplyResult(ResupplyResult serverResult, ResupplyInfo resupplyInfo) {
        LogHelper.d(TAG, "resupplySuccess serverResult=" + serverResult +
                " resupplyInfo=" + resupplyInfo);
        if (resupplyInfo == null || resupplyInfo.getStorePurchaseData() == null) {
            return;
        }

        // Sets the order's status in memory from the result code before the next line reads it.
        updateOrderStatusByResult(serverResult, resupplyInfo.getOrderInfo());

        // 缺少订单信息时状态记为-100
        int status = resupplyInfo.getOrderInfo() == null ? -100 : resupplyInfo.getOrderInfo().getStatus();
        StorePurchaseData storePurchaseData = resupplyInfo.getStorePurchaseData();

        // Example: with consumeStatus 1 and CODE_SUCCESS, the status becomes STATUS_DONE and the
        // pair is removed if that is at least 1. With consumeStatus 0, the status is written
        // through updateOrderStatusSync under the payload instead.
        if (storePurchaseData.getConsumeStatus() == 1
                && (status >= 1 || status == -100)) {
            //补单成功,清除无效信息
            removeOrderAndPurDataSync(storePurchaseData.getDeveloperPayload(), storePurchaseData.getOrderId());
        } else {
            updateOrderStatusSync(storePurchaseData.getDeveloperPayload(), status);
        }
    }

    private void updateOrderStatusByResult(ResupplyResult serverResult, OrderInfo orderInfo) {
        if (orderInfo == null) {
            return;
        }
        // Three codes map to specific statuses; any other code resets the order to STATUS_NONE,
        // which makes it eligible for memory eviction.
        switch (serverResult.getCode()) {
            case ResupplyResult.CODE_SUCCESS:
                orderInfo.setStatus(OrderInfo.STATUS_DONE);
                break;
            case ResupplyResult.CODE_EMPTY_PARAMS:
                orderInfo.setStatus(OrderInfo.STATUS_FAILED);
                break;
            case ResupplyResult.CODE_REQUEST_ERROR:
                orderInfo.setStatus(OrderInfo.STATUS_PENDING);
                break;
            default:
                orderInfo.setStatus(OrderInfo.STATUS_NONE);
                break;
        }
    }

    @ApiMarker
    public void showResupplyDialog(final Activity activity, final StorePurchaseData data, final ResupplyCallback<JSONObject> callback) {
        LogHelper.d(TAG, "showResupplyDialog activity=" + activity +
                " storePurchaseData=" + data + " contactServiceAction=" + callback);
        // Without purchase data the caller gets a cancel and no dialog is shown.
        if (data == null) {
            if (callback != null) {
                callback.onResupplyCancel();
            }
            return;
        }

        ResupplyDialogs.showPurchaseResupply(activity, new DialogListener() {
            @Override
            public void onConfirm() {
                // Only a confirmed dialog creates the task; cancel and dialog errors go straight
                // to the callback.
                addResupplyTask(activity, data, callback);
            }

            @Override
            public void onCancel() {
                if (callback != null) {
                    callback.onResupplyCancel();
                }
            }

            @Override
            public void onError(Exception e) {
                if (callback != null) {
                    callback.onResupplyFailure(e.getMessage());
                }
            }
        });
    }

    /**
     * 添加任务并执行Task(dispatchTask)
     */
    @ApiMarker
    private void addResupplyTask(final Activity activity, final StorePurchaseData data,
                                 final ResupplyCallback<JSONObject> callback) {
        LogHelper.d(TAG, "addResupplyTask activity=" + activity + " storePurchaseData=" + data
                + " contactServiceAction=" + callback);
        // The Activity is held weakly because the queued task may outlive it;
        // DialogResupplyCallback checks it before showing a follow-up dialog.
        final WeakReference<Activity> activityRef = new WeakReference<>(activity);

        Runnable task = new Runnable() {
            @Override
            public void run() {
                String developerPayload = data.getDeveloperPayload();
                String orderId = data.getOrderId();
                OrderInfo orderInfo = null;

                // Resolves the order the same way as addDeliverTask, but with no placeholder order
                // and no delivered or duplicate check, so the task is queued whatever the order's
                // status.
                if (TextUtils.isEmpty(developerPayload)) {
                    orderInfo = fixMissingDevPayload(data);
                    developerPayload = data.getDeveloperPayload();
                } else {
                    orderInfo = getOrderInfoByTransId(data.getDeveloperPayload());
                }

                if (ResupplyCache.getPurchaseData(storage, orderId) == null) {
                    saveStorePurchaseDataSync(data);
                } else if (StringUtils.isNotEmpty(developerPayload)) {
                    updateDeveloperPayload(orderId, developerPayload);
                }

                // The RetryTask with its dialog-aware callback goes to the head of the deque and
                // the dispatch right after runs it ahead of every pending task.
                DeliverTask deliverTask = new RetryTask(data.getOrderId(), new ResupplyInfo(orderInfo, data));
                deliverTask.setCallback(new DialogResupplyCallback(activityRef, callback));
                deliverQueue.offerFirst(deliverTask);
                dispatchTask();
            }
        };
        TaskExecutor.getInstance().execute(task);
    }


    @ApiMarker
    private void showRemindDialog(final Activity activity, final String originalError, final ResupplyCallback<JSONObject> callback) {
        LogHelper.d(TAG, "showRemindDialog activity=" + activity + " originalError=" + originalError
                + " contactServiceAction=" + callback);

        // Confirm asks the caller to contact service, cancel reports a cancel, and a dialog error
        // reports the original resupply error rather than the dialog's exception.
        ResupplyDialogs.showContactService(activity, new DialogListener() {
            @Override
            public void onConfirm() {
                if (callback != null) {
                    callback.onContactService();
                }
            }

            @Override
            public void onCancel() {
                if (callback != null) {
                    callback.onResupplyCancel();
                }
            }

            @Override
            public void onError(Exception e) {
                if (callback != null) {
                    callback.onResupplyFailure(originalError);
                }
            }
        });
    }


    /*Callback相关*/

    /**
     * 补单回调中转 为注册的弹框双按钮提供支持
     */
    private class DialogResupplyCallback implements ResupplyListener<JSONObject> {
        /**
         * Listener given to RetryTasks. Success passes straight through; failure opens the
         * contact-service dialog while the Activity is reachable and otherwise reports a cancel.
         * executeTask calls it on the UI thread.
         */
        private ResupplyCallback<JSONObject> callback;
        private WeakReference<Activity> activityRef;

        public DialogResupplyCallback(WeakReference<Activity> activityRef, ResupplyCallback<JSONObject> callback) {
            this.callback = callback;
            this.activityRef = activityRef;
        }

        @Override
        public void onResupplySuccess(JSONObject serverResult) {
            if (callback != null) {
                callback.onResupplySuccess(serverResult);
            }
        }

        @Override
        public void onResupplyFailure(String msg) {
            if (activityRef.get() != null) {
                showRemindDialog(activityRef.get(), msg, callback);
            } else {
                // With the Activity gone, the failure reaches the caller as a cancel and the
                // failure message is not passed on.
                onResupplyCancel();
            }
        }

        @Override
        public void onResupplyCancel() {
            if (callback != null) {
                callback.onResupplyCancel();
            }
        }
    }
}
