/*
 * Keeps two SQLite tables for resupply. The orders table has trans_id as its primary key and
 * copies product_id, a numeric timestamp and status out of the object so rows can be filtered and
 * sorted. The purchases table is keyed by the store order id. Each row stores the whole object as
 * Gson JSON, and reads deserialize only that column. Every update method reads a row, changes the
 * object and writes it back with replace-on-conflict inside one synchronized method, so callers
 * sharing an instance cannot interleave a read-modify-write.
 */
package com.lanrato.riversdk.core.resupply.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lanrato.riversdk.common.utils.JsonUtils;
import com.lanrato.riversdk.core.purchase.model.OrderInfo;
import com.lanrato.riversdk.core.purchase.model.PurchaseProductDetails;
import com.lanrato.riversdk.core.purchase.model.StorePurchaseData;

import java.util.ArrayList;
import java.util.List;

/**
 * Local database of the resupply data: SDK orders keyed by trans id and store purchases keyed by
 * store order id, each kept as JSON. Called on worker threads.
 */
public class ResupplyStorage extends SQLiteOpenHelper {

    private static final String DB_NAME = "river_resupply.db";
    private static final String ORDERS = "orders";
    private static final String PURCHASES = "purchases";

    public ResupplyStorage(Context context) {
        // Uses the application context, so the helper does not hold on to an activity. The schema
        // version is 1.
        super(context.getApplicationContext(), DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // timestamp is an INTEGER parsed from the order's string timestamp, so range filters and
        // ORDER BY compare numbers rather than text.
        db.execSQL("CREATE TABLE " + ORDERS + " (trans_id TEXT PRIMARY KEY, product_id TEXT, timestamp INTEGER, status INTEGER, json TEXT)");
        db.execSQL("CREATE TABLE " + PURCHASES + " (order_id TEXT PRIMARY KEY, json TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /* orders */

    public synchronized void saveOrderInfo(OrderInfo orderInfo) {
        ContentValues values = new ContentValues();
        values.put("trans_id", orderInfo.getTransId());
        values.put("product_id", orderInfo.getProductId());
        values.put("timestamp", parseTime(orderInfo.getTimestamp()));
        values.put("status", orderInfo.getStatus());
        values.put("json", JsonUtils.getGson().toJson(orderInfo));
        // CONFLICT_REPLACE overwrites the whole row when the trans_id already exists, so this
        // method both inserts and updates.
        getWritableDatabase().insertWithOnConflict(ORDERS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized OrderInfo getOrderInfo(String transId) {
        List<OrderInfo> list = queryOrders("trans_id = ?", new String[]{transId}, null, "1");
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * The latest order for the product made at or before the given time (milliseconds).
     */
    public synchronized OrderInfo getOrderInfoByKey(String productId, String time) {
        // Both sides go through parseTime. For example, with orders at 100 and 300 and time "250",
        // the order at 100 is returned. An unparsable time becomes 0 and then matches only orders
        // whose stored timestamp is 0 or below.
        List<OrderInfo> list = queryOrders("product_id = ? AND timestamp <= ?",
                new String[]{productId, String.valueOf(parseTime(time))}, "timestamp DESC", "1");
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * The newest orders first.
     */
    public synchronized List<OrderInfo> queryOrderInfos(int limit) {
        return queryOrders(null, null, "timestamp DESC", String.valueOf(limit));
    }

    /**
     * @param status the order status to count, -1 for every order
     */
    public synchronized long countOrderInfos(int status) {
        // -1 drops the WHERE clause and counts every row; otherwise the status is bound as a query
        // argument.
        Cursor cursor = status == -1 ? getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + ORDERS, null)
                : getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + ORDERS + " WHERE status = ?", new String[]{String.valueOf(status)});
        try {
            // COUNT(*) always yields one row; the 0 fallback only covers an empty cursor.
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Deletes the count oldest orders of the status, -1 for any status.
     */
    public synchronized void deleteOrderInfos(int status, int count) {
        // The argument array must follow the placeholder order. For status 2 and count 5 the args
        // are ["2","5"], binding status then LIMIT; for -1 only the limit is bound.
        String where = status == -1 ? "" : " WHERE status = ?";
        String[] args = status == -1 ? new String[]{String.valueOf(count)} : new String[]{String.valueOf(status), String.valueOf(count)};
        // The subquery picks the oldest trans ids first, so orders whose timestamp parsed to 0 are
        // deleted before any others.
        getWritableDatabase().execSQL("DELETE FROM " + ORDERS + " WHERE trans_id IN (SELECT trans_id FROM " + ORDERS
                + where + " ORDER BY timestamp ASC LIMIT ?)", args);
    }

    /**
     * Records the product and its price on the order.
     */
    public synchronized void saveProductDetails(String transId, String productId, String priceMicros, String currencyCode) {
        OrderInfo order = getOrderInfo(transId);
        if (order == null) {
            return;
        }
        // Existing details are reused so their other fields survive; new details take the order's
        // platform.
        PurchaseProductDetails details = order.getProductDetails() != null ? order.getProductDetails()
                : new PurchaseProductDetails(order.getPlatform());
        details.setProductId(productId);
        details.setPriceMicros(priceMicros);
        details.setCurrencyCode(currencyCode);
        // The order's productId is updated as well, because saveOrderInfo copies it into the
        // product_id column that getOrderInfoByKey filters on.
        order.setProductId(productId);
        order.setProductDetails(details);
        saveOrderInfo(order);
    }

    /**
     * Records the SDK order id the server gave the order.
     */
    public synchronized void saveSdkOrderId(String transId, String sdkOrderId) {
        OrderInfo order = getOrderInfo(transId);
        if (order != null) {
            order.setOrderId(sdkOrderId);
            saveOrderInfo(order);
        }
    }

    /**
     * Records the order (delivery) status.
     */
    public synchronized void putOrderStatus(String transId, int status) {
        OrderInfo order = getOrderInfo(transId);
        if (order != null) {
            order.setStatus(status);
            saveOrderInfo(order);
        }
    }

    public synchronized void removeOrderInfo(String transId) {
        getWritableDatabase().delete(ORDERS, "trans_id = ?", new String[]{transId});
    }

    /* store purchases */

    public synchronized void savePurchaseData(StorePurchaseData data) {
        ContentValues values = new ContentValues();
        // The store order id is the primary key, so saving the same id again replaces the earlier
        // JSON.
        values.put("order_id", data.getOrderId());
        values.put("json", JsonUtils.getGson().toJson(data));
        getWritableDatabase().insertWithOnConflict(PURCHASES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized StorePurchaseData getPurchaseData(String orderId) {
        List<StorePurchaseData> list = queryPurchases("order_id = ?", new String[]{orderId});
        return list.isEmpty() ? null : list.get(0);
    }

    public synchronized List<StorePurchaseData> queryPurchaseDataList() {
        return queryPurchases(null, null);
    }

    public synchronized void updateOrderPayload(String orderId, String developerPayload) {
        // Same read-modify-write as the order updates; a purchase that is not stored is left
        // alone.
        StorePurchaseData data = getPurchaseData(orderId);
        if (data != null) {
            data.setDeveloperPayload(developerPayload);
            savePurchaseData(data);
        }
    }

    /**
     * Records the consume status of the purchase.
     */
    public synchronized void updateConsumeStatus(String orderId, int consumeStatus) {
        StorePurchaseData data = getPurchaseData(orderId);
        if (data != null) {
            data.setConsumeStatus(consumeStatus);
            savePurchaseData(data);
        }
    }

    public synchronized void removePurchaseData(String orderId) {
        getWritableDatabase().delete(PURCHASES, "order_id = ?", new String[]{orderId});
    }

    private List<OrderInfo> queryOrders(String where, String[] args, String orderBy, String limit) {
        return query(ORDERS, OrderInfo.class, where, args, orderBy, limit);
    }

    private List<StorePurchaseData> queryPurchases(String where, String[] args) {
        return query(PURCHASES, StorePurchaseData.class, where, args, null, null);
    }

    private <T> List<T> query(String table, Class<T> type, String where, String[] args, String orderBy, String limit) {
        List<T> list = new ArrayList<>();
        // Only the json column is read. The copied columns serve filtering and sorting alone, so
        // the returned objects reflect the JSON.
        Cursor cursor = getReadableDatabase().query(table, new String[]{"json"}, where, args, null, null, orderBy, limit);
        try {
            // No matching rows gives an empty list, never null.
            while (cursor.moveToNext()) {
                list.add(JsonUtils.getGson().fromJson(cursor.getString(0), type));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * Null and non-numeric text both become 0, because Long.parseLong throws NumberFormatException
     * for either.
     */
    private static long parseTime(String time) {
        try {
            return Long.parseLong(time);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
