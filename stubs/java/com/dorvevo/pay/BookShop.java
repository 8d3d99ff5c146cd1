// Stand-in for the app's in-app billing service (outside code that is not available here).
// It answers unpaid: it offers no subscription, buys and restores nothing, sends no messages
// and claims no activity result.
package com.dorvevo.pay;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import com.dorvevo.db.ObjBook;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BookShop {
    // No subscription products exist in this stand-in.
    public static final String iAP_SubscribeQuarter = "";
    public static final String iAP_SubscribeHalfYearly = "";
    public static final String iAP_SubscribeYear = "";

    private static BookShop instance = new BookShop();

    // null: no active subscription.
    public Date subscribeValidTime = null;

    public static BookShop getInstance() {
        return instance;
    }

    public void start(Activity activity) {
    }

    public List<SubscribeItem> getSubscribeItems() {
        return new ArrayList<SubscribeItem>();
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void purchase(ObjBook book) {
    }

    public void purchase(String identifier) {
    }

    public boolean canRestore() {
        return false;
    }

    public void restore() {
    }

    public void updateAllProducts() {
    }

    public void updateSubscribeProducts() {
    }

    // Nothing is ever sent, so handlers are not kept.
    public void addHandler(Handler handler) {
    }

    public void removeHandler(Handler handler) {
    }
}
