/*
 * Wraps Google Play Billing for a single in-app product per channel, looking up the product ID
 * from the channel when the object is built. A caller sets a SubscribeDataClassListener, runs
 * BillingClientSetup to fetch the product's price, then runs StartPurchaseFlow to buy it.
 * onPurchasesUpdated receives the result, acknowledges the purchase and registers it with the app
 * server. TryRestorePurchases checks owned purchases and either restores access or, in silent
 * mode, removes it. Each outcome reaches the listener as a ContentValues whose "type" key names
 * the event.
 */
package com.pellanor.declanflashcards;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class InAppPurchaseClass implements com.android.billingclient.api.PurchasesUpdatedListener {

    private Activity g_activity;
    private String g_channelid, g_productid;

    private static InAppPurchaseClass mInstance;
    /**
     * Shared by the price query, the purchase flow and purchase-update handling.
     * CloseBillingConnection and EndAll end and null it only when it is ready.
     */
    private BillingClient billingClient = null;
    /**
     * Created on demand by AcknowledgeSubscription and cleared again in its acknowledgement
     * response listener.
     */
    private BillingClient billingClientAcknowledge = null;
    /**
     * Created by TryRestorePurchases and ended and cleared once its purchase query has answered.
     */
    private BillingClient billingClientRestore = null;
    private SubscribeDataClassListener subscribeDataListener;
    private PurchasesUpdatedListener purchasesUpdatedListenerListener;
    /**
     * Filled by the price query. StartPurchaseFlow passes it to the billing flow, so that query
     * must have succeeded first.
     */
    private SkuDetails skuDetails;
    private String price;
    /**
     * Price in micros, as returned by getPriceAmountMicros: one million micros per currency unit,
     * so 1990000 stands for 1.99.
     */
    private Long priceunit;

    public InAppPurchaseClass(Activity actv, String channelid) {
        this.g_activity = actv;
        this.g_channelid = channelid;
        // TryRestorePurchases can later replace g_productid by reading it again for the channel it
        // is given.
        this.g_productid = ChannelDataClass.getInstance(g_activity).GetInAppProductID(channelid);

    }

    /**
     * Builds the instance on the first call only. Later calls get the first activity and channel,
     * whatever they pass.
     */
    public static synchronized InAppPurchaseClass getInstance(Activity actv, String channelid) {
        if (mInstance==null) {
            mInstance = new InAppPurchaseClass(actv,channelid);
        }
        return mInstance;
    }

    /**
     * Several callbacks call this listener without a null check, so it must be set before setup,
     * restore or error results arrive. Only the purchased and cancelled paths in
     * onPurchasesUpdated check for null.
     */
    public void SetSubscribeDataClassListener(SubscribeDataClassListener listener) {
        subscribeDataListener = listener;
    }

    public void BillingClientSetup() {


        // Clears the stored inapp_priceunit preference before a fresh price query.
        UserDataClass.getInstance().RemovePrefForKey("inapp_priceunit");

        billingClient = BillingClient.newBuilder(g_activity)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        // When the connection is lost, the whole setup reruns, building a new client and
        // connecting it again.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Only an OK setup moves on to the price query. Any other result ends here
                    // without notifying the listener.
                    QueryInAppPurchases();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                BillingClientSetup();
            }
        });
    }

    private void QueryInAppPurchases() {

        // Connects the same client again before querying. The request names only g_productid.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    List<String> skuList = new ArrayList<>();
                    skuList.add(g_productid);
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                    billingClient.querySkuDetailsAsync(params.build(),
                            new SkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(BillingResult billingResult,
                                                                 List<SkuDetails> skuDetailsList) {
                                    // An error, a null list or an empty list skips straight to
                                    // closing the connection, so the listener gets no price event.
                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null && skuDetailsList.size() != 0) {
                                        for (SkuDetails skudetails : skuDetailsList) {
                                            String sku = skudetails.getSku();
                                            String price = skudetails.getPrice();
                                            // Only the matching product is kept for the purchase
                                            // flow, but the listener gets a prices event for every
                                            // returned SKU.
                                            if (g_productid.equals(sku)) {
                                                skuDetails = skudetails;
                                                InAppPurchaseClass.this.price = price;
                                                priceunit = skudetails.getPriceAmountMicros();
                                            }

                                            ContentValues resultData = new ContentValues();
                                            resultData.put("type","prices");
                                            resultData.put("productId", sku);
                                            resultData.put("price", price);
                                            resultData.put("price_currency_code", skudetails.getPriceCurrencyCode());
                                            resultData.put("price_amount_micros", skudetails.getPriceAmountMicros());

                                            subscribeDataListener.SubscribeDataClassListenerCallback(resultData);
                                        }
                                    }
                                    // Runs once per query response, after all price events have
                                    // been sent.
                                    CloseBillingConnection();
                                }
                            });
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    public void CloseBillingConnection() {
        // A client that is not ready is left in place, so this does nothing until the connection
        // has been made.
        if ( billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
            billingClient = null;
        }
    }

    public void StartPurchaseFlow(int position) {
        List<String> skuList = new ArrayList<>();
        skuList.add(g_productid);

        // Builds a fresh client for each purchase. The flow uses skuDetails from the earlier price
        // query, so BillingClientSetup must have completed first.
        billingClient = BillingClient.newBuilder(g_activity)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                    BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                            .setSkuDetails(skuDetails)
                            .build();
                    // The purchase result does not come back here. It arrives through
                    // onPurchasesUpdated, because this object is the client's listener.
                    billingClient.launchBillingFlow(g_activity, flowParams);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    public void SetPurchasesUpdatedListener(PurchasesUpdatedListener listener) {
        purchasesUpdatedListenerListener = listener;
    }

    /**
     * Passes the time through Calendar and Date, which leaves the milliseconds unchanged: a
     * purchaseTime of 1000 stores 1000 under cp_subs.
     */
    private void SetCPSubs(String productId, Long purchaseTime) {
        Calendar calendar = Calendar.getInstance();;
        calendar.setTimeInMillis(purchaseTime);
        Date date = calendar.getTime();
        long cp_subs = date.getTime();
        UserDataClass.getInstance().SetPrefLong("cp_subs", cp_subs);
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchases != null) {

            // Purchases are processed only while the user's status for this channel is 0.
            // Otherwise an OK result does nothing beyond the closing of the connection at the end.
            if (UserDataClass.getInstance().GetChannelSubStatus(g_channelid) == 0) {

                for (Purchase purchase : purchases) {

                    List<String> purchaseSkusList = purchase.getSkus();
                    // A purchase counts only if its SKU list includes this product and its state
                    // is PURCHASED, so pending purchases are skipped.
                    if (purchaseSkusList.contains(g_productid)
                            && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

                        String purchaseToken = purchase.getPurchaseToken();
                        long purchaseTime = purchase.getPurchaseTime();

                        ContentValues resultData = new ContentValues();
                        resultData.put("type", "purchased");
                        resultData.put("productID", g_productid);
                        resultData.put("purchaseToken", purchaseToken);
                        resultData.put("purchaseTime", purchaseTime);

                        // The listener call is posted to the main looper, so it runs on the UI
                        // thread after this method has returned.
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (subscribeDataListener != null) {
                                    subscribeDataListener.SubscribeDataClassListenerCallback(resultData);
                                }
                            }
                        });

                        // Acknowledgement and the server record use the same purchase token. Both
                        // start here without waiting for the posted listener call to run.
                        AcknowledgeSubscription(purchase);


                        AddSubToServer(resultData);
                    }
                }
            }
        }
        else if ( billingResult.getResponseCode() == 7) {
            // Response code 7 is handled as a non-silent restore of the current channel rather
            // than as an error.
            TryRestorePurchases(g_channelid, false);



        }
        else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {

            ContentValues resultData = new ContentValues();
            resultData.put("type", "user_cancelled");

            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (subscribeDataListener != null) {
                        subscribeDataListener.SubscribeDataClassListenerCallback(resultData);
                    }
                }
            });

        } else {

            // Every other response code is reported as a some_error event.
            ContentValues resultData = new ContentValues();
            resultData.put("type", "some_error");

            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    subscribeDataListener.SubscribeDataClassListenerCallback(resultData);
                }
            });
        }
        // Runs after every branch. The restore and acknowledge clients started above are separate
        // objects and stay open until their own callbacks end them.
        CloseBillingConnection();
    }

    public interface SubscribeDataClassListener {
        void SubscribeDataClassListenerCallback(ContentValues resultData);
    }

    public interface PurchasesUpdatedListener {
        void PurchaseCallback(int success);
    }

    public void TryRestorePurchases(String channelid, final boolean arg_silent) {
        Log.d("app_log", "TryRestorePurchases arg_silent = "+arg_silent);
        // Re-reads the product for the given channel and keeps it in g_productid, so later
        // purchase and restore calls use this channel's product.
        g_productid = ChannelDataClass.getInstance(g_activity).GetInAppProductID(channelid);
        Log.d("app_log", "TryRestorePurchases g_productid = " + g_productid);

        billingClientRestore = BillingClient.newBuilder(g_activity)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        billingClientRestore.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {

                    billingClientRestore.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
                        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {

                            boolean purchaseDetected = false;
                            // Only the first SKU of each purchase is compared with the product.
                            for (Purchase pur : purchases)  {
                                Log.d("app_log", "--- onQueryPurchasesResponse pur.getSkus() = "+pur.getSkus());
                                String sku = pur.getSkus().get(0);
                                Log.d("app_log", "--- onQueryPurchasesResponse pur.getSkus().get(0) = "+sku);
                                Log.d("app_log", "----- onQueryPurchasesResponse pur.getPurchase state "+pur.getPurchaseState());

                                if (sku.equals(g_productid)) {
                                    // Set for any matching purchase, even one that is not yet
                                    // purchased, so the failure block after the loop does not run
                                    // a second time for it.
                                    purchaseDetected = true;
                                    if (pur.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                        ContentValues resultData = new ContentValues();
                                        resultData.put("type", "restored");
                                        resultData.put("success", true);
                                        resultData.put("productID", g_productid);
                                        resultData.put("silent", arg_silent);
                                        resultData.put("purchaseToken", pur.getPurchaseToken());
                                        resultData.put("purchaseTime", pur.getPurchaseTime());
                                        // Restore events go straight to the listener without
                                        // posting to the main looper, unlike the events in
                                        // onPurchasesUpdated.
                                        subscribeDataListener.SubscribeDataClassListenerCallback(resultData);
                                        AcknowledgeSubscription(pur);

                                    }
                                    else
                                    {
                                        // A matching purchase that is not PURCHASED counts as a
                                        // failure. An interactive call reports restored with
                                        // success false. A silent call stops word downloads and
                                        // removes the subscription stored for g_channelid, the
                                        // constructor's channel, not the channelid argument.
                                        if (arg_silent == false) {
                                            RestoreFailed();
                                        } else {
                                            TopicsDataClass.getInstance(g_activity).StopDownloadingWordFiles();
                                            UserDataClass.getInstance().RemoveSubForChannel(g_channelid);
                                        }
                                    }
                                }
                            }
                            // When no purchase matches at all, the same two failure paths apply.
                            if (purchaseDetected == false) {
                                if (arg_silent == false) {
                                    RestoreFailed();
                                } else {
                                    TopicsDataClass.getInstance(g_activity).StopDownloadingWordFiles();
                                    UserDataClass.getInstance().RemoveSubForChannel(g_channelid);
                                }
                            }
                            // The restore client is ended here only after a successful setup and
                            // query. On any other setup result it stays assigned.
                            billingClientRestore.endConnection();
                            billingClientRestore = null;
                        }
                    });
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Failure events carry only type and success, with no product or token.
     */
    private void RestoreFailed() {
        ContentValues resultData = new ContentValues();
        resultData.put("type", "restored");
        resultData.put("success", false);
        subscribeDataListener.SubscribeDataClassListenerCallback(resultData);
    }

    public void QueryPurchasedItems() {


        billingClient = BillingClient.newBuilder(g_activity)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchasesList) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchasesList != null) {
                    for (PurchaseHistoryRecord purchase : purchasesList) {
                    }
                }
            }
        });
    }

    private void AcknowledgeSubscription(Purchase arg_purchase) {


        final AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(arg_purchase.getPurchaseToken())
                        .build();

        // Ends and clears the acknowledge client whatever the result, so the next acknowledgement
        // builds a new one.
        final AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult result) {
                billingClientAcknowledge.endConnection();
                billingClientAcknowledge = null;
            }
        };

        // When no acknowledge client exists yet, one is built and the purchase is acknowledged
        // once it connects. An existing client is asked directly.
        if (billingClientAcknowledge == null) {
            billingClientAcknowledge = BillingClient.newBuilder(g_activity)
                    .setListener(this)
                    .enablePendingPurchases()
                    .build();


            billingClientAcknowledge.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                        billingClientAcknowledge.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
                    }
                }
                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        } else {
            billingClientAcknowledge.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
        }
    }

    private void AddSubToServer(ContentValues resultData) {
        String userid = UserDataClass.getInstance().GetPrefString("cp_userid");
        String udid = UserDataClass.getInstance().GetPrefString("cp_udid");
        String server_url = _GlobalVariables.getInstance().returnAppURL()+"addSub.php";

        String php_call = server_url;
        // The form body carries the user and device IDs from preferences, the channel as language,
        // the platform, the product and the purchase token; for channel fr it includes
        // &language=fr&platform=android.
        String request_body = "userid=" + userid +
                "&udid=" + udid +
                "&language=" + g_channelid +
                "&platform=android" +
                "&productid="+ resultData.getAsString("productID") +
                "&transactionid=" + resultData.getAsString("purchaseToken");
        final ServerCallPHPClass serv = new ServerCallPHPClass();
        // The server's response is ignored.
        ServerCallPHPClass.OnServerTaskListener listener = new ServerCallPHPClass.OnServerTaskListener() {
            @Override
            public void serverResponse(String response) {
            }
        };
        serv.setServerTaskListener(listener);
        serv.execute(php_call, request_body);
    }

    public void EndAll() {


            // Ends the shared and restore clients only if they are ready. The acknowledge client
            // is left to its own response listener.
            if (billingClient != null && billingClient.isReady()) {
                billingClient.endConnection();
                billingClient = null;
            }
            if (billingClientRestore != null && billingClientRestore.isReady()) {
                billingClientRestore.endConnection();
                billingClientRestore = null;
            }


    }
}
