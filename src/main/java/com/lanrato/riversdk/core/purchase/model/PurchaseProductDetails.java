/*
 * Serializable carrier of one store product's details, tagged with its store platform. The
 * platform is set only by the constructor, so the no-arg constructor leaves it null. All other
 * fields are filled through setters. isVaild gates use on having a price in micros and a currency.
 * toString prints a short form for logs.
 */
package com.lanrato.riversdk.core.purchase.model;

import com.lanrato.riversdk.common.utils.StringUtils;
import com.lanrato.riversdk.component.core.model.PlatformInfo;

import java.io.Serializable;

/**
 * Store product details. priceMicros is a decimal string of micros ("990000" for 0.99), and
 * jsonData keeps the store's original JSON so the store object can be rebuilt.
 */
public class PurchaseProductDetails implements Serializable {

    /**
     * A fixed serialVersionUID stops Java serialization from deriving one from the class shape.
     * Changing it makes earlier serialized copies unreadable.
     */
    private static final long serialVersionUID = 1L;

    private PlatformInfo.Platform platform;
    private String productId;
    private String itemType;
    private String type;
    private String price;
    /**
     * A string, not a number. Callers must parse it, and it may be null or empty.
     */
    private String priceMicros;
    private String currencyCode;
    private String title;
    private String description;
    /**
     * Only this field holds the whole store record. The typed fields are copies of parts of it.
     */
    private String jsonData;

    public PurchaseProductDetails() {
    }

    public PurchaseProductDetails(PlatformInfo.Platform platform) {
        this.platform = platform;
    }

    public PlatformInfo.Platform getPlatform() {
        return platform;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getPriceMicros() {
        return priceMicros;
    }

    public void setPriceMicros(String priceMicros) {
        this.priceMicros = priceMicros;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getJsonData() {
        return jsonData;
    }

    public void setJsonData(String jsonData) {
        this.jsonData = jsonData;
    }

    /**
     * True when a price and its currency are known.
     */
    public boolean isVaild() {
        // Both fields must be non-empty, and price is not checked. For example, priceMicros
        // "990000" with an empty currencyCode is not valid.
        return StringUtils.isNotEmpty(priceMicros) && StringUtils.isNotEmpty(currencyCode);
    }

    @Override
    public String toString() {
        // Leaves out itemType, title, description and jsonData.
        return "PurchaseProductDetails{" +
                "platform=" + platform +
                ", productId='" + productId + '\'' +
                ", type='" + type + '\'' +
                ", price='" + price + '\'' +
                ", priceMicros='" + priceMicros + '\'' +
                ", currencyCode='" + currencyCode + '\'' +
                '}';
    }
}
