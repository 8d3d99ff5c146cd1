package com.dorvevo.pay;

/**
 * One subscription the shop offers: its period and the store product id (IAPItem) bought for it.
 */
public class SubscribeItem {

    public enum FOVSubscribeType {
        FOVSubscribe_Quarter,
        FOVSubscribe_Half,
        FOVSubscribe_Year
    }

    public FOVSubscribeType type;
    public String IAPItem;
}
