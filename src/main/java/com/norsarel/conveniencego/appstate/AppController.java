/*
 * Holds one shared instance of the SDK's state, created on the first init or getInstance and kept
 * for the process; only those two methods are synchronized. A flow moves through four groups of
 * fields. Registration values live for the process, scan and store values are cleared by
 * resetState, VerifyPump choices by reset, and transaction, sale item and receipt values by
 * prepareTransaction. Store attributes and transaction maps are read through flags and lookups
 * such as isRewardsEnabled and isTransactionActive. Server addresses come from string resources of
 * the registered context.
 */
package com.norsarel.conveniencego.appstate;

import android.content.Context;
import android.content.Intent;

import com.norsarel.conveniencego.BuildFlags;
import com.norsarel.conveniencego.CongoConfig;
import com.norsarel.conveniencego.R;
import com.norsarel.conveniencego.common.ErrorMessages;
import com.norsarel.conveniencego.common.ImageCache;
import com.norsarel.conveniencego.core.model.CompanyInfo;
import com.norsarel.conveniencego.core.model.card.Card;
import com.norsarel.conveniencego.core.model.receipt.LineItemSummary;
import com.norsarel.conveniencego.util.MenuData;
import com.norsarel.conveniencego.model.cards.entries.ItemEntry;
import com.norsarel.conveniencego.remote.MobileApi;
import com.norsarel.conveniencego.remote.MobileApiClient;
import com.norsarel.conveniencego.util.PaymentSpec;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Process-wide state of the SDK: the registration, the company and store of the current pay at
 * pump flow, the running transaction and its sold items. Congo.register fills the registration
 * part; the web service handlers, the demo service and the activities fill the rest.
 */
public class AppController {

    /**
     * Polls that came back empty are retried this many times before the failure is shown.
     */
    private static final int MAX_POLL_RETRIES = 5;

    /**
     * Created by init and never replaced, so all callers share the same state.
     */
    private static AppController instance;

    // Registration
    private Context context;
    private boolean registered;
    private CongoConfig config;
    private SdkCallback sdkCallback;
    private String company;
    private String appId;
    private String appVersion;
    private CompanyInfo companyInfo;
    private List<String> optionalProfileFields = new ArrayList<String>();
    private List<String> requiredProfileFields = new ArrayList<String>();
    /**
     * Tracker ids for lab and release builds; isLabEnvironment picks which list applies. Both
     * lists start empty, not null.
     */
    private List<String> labTrackerIds = new ArrayList<String>();
    private List<String> releaseTrackerIds = new ArrayList<String>();
    private AdConfig adConfig = new AdConfig();

    // Scan and store
    private boolean demoMode;
    /**
     * Starts true, so a flow counts as scanned unless setQrCodeScanned(false) is called for a
     * start with a store id and pump number.
     */
    private boolean qrCodeScanned = true;
    private String tagId;
    private String scannedUrl;
    private String storeId;
    private String pumpNumber;
    private boolean pinPadEnabled;
    /**
     * Starts empty, not null, so the attribute checks answer false before any store lookup.
     */
    private HashMap<String, String> storeInfo = new HashMap<String, String>();
    private List<PaymentSpec> paymentSpecs;
    private MenuData menuData;
    private boolean dataLoaded;
    private boolean menuEnabled;

    // Choices made on VerifyPump
    private int fuelAmountIndex = -1;
    private Card paymentCard;
    private String paymentMethod;
    private boolean swipeSelected;
    private ItemEntry rewardCard;

    // Transaction
    private HashMap<String, String> transactionInfo = new HashMap<String, String>();
    private HashMap<String, String> fuelingInfo = new HashMap<String, String>();
    /**
     * Both questions are null until the site asks one, and again after prepareTransaction.
     */
    private HashMap<String, String> yesNoQuestion;
    private HashMap<String, String> numericQuestion;
    private boolean authComplete;
    private boolean fuelingStarted;
    private boolean fueled;
    private boolean completed;
    private long fuelingEndTime;
    private long autoFinalizeTime;
    private boolean startedPolling;
    private boolean pollingServiceRunning;
    private boolean resumingTransaction;
    private int retryPollCount;
    private boolean swipePromptShown;
    private boolean adsClosed;

    // Items sold while fueling
    private List<JSONObject> saleItems = new ArrayList<JSONObject>();
    /**
     * Line numbers whose removal was sent but not yet confirmed. Because it is a set, marking one
     * twice keeps one entry.
     */
    private Set<Integer> pendingRemovals = new HashSet<Integer>();
    /**
     * Starts at 1 and only counts up within a transaction, so each item gets its own number until
     * prepareTransaction starts again at 1.
     */
    private int mobileLineNumber = 1;

    // Receipt
    private String transactionTotal;
    private String receiptText;
    private LineItemSummary lineItemSummary;
    private boolean historyReceipt;

    /**
     * Told when the company info of a flow has loaded, in place of the stored card clean-up that
     * CompanyInfoTask runs otherwise.
     */
    public interface SdkCallback {
        void onCompanyInfoLoaded();
    }

    private AppController() {}

    /**
     * Creates the instance once; later calls keep it and its state.
     */
    public static synchronized void init() {
        if (instance == null) {
            instance = new AppController();
        }
    }

    public static synchronized AppController getInstance() {
        // Calls init, so getInstance never returns null even if init was never called.
        init();
        return instance;
    }

    // ---- Registration and configuration ----

    /**
     * Also gives ErrorMessages the context it resolves its strings with.
     */
    public void setContext(Context context) {
        this.context = context;
        // Done here so error strings resolve against the same context as the rest of the SDK.
        ErrorMessages.getInstance().setContext(context);
    }

    public Context getContext() {
        return context;
    }

    public void setRegistered(boolean registered) {
        this.registered = registered;
    }

    /**
     * True once Congo.register has run; every SDK screen checks it before it sets itself up.
     */
    public boolean isInitialized() {
        return registered;
    }

    public void setConfig(CongoConfig config) {
        this.config = config;
    }

    public CongoConfig getConfig() {
        return config;
    }

    public SdkCallback getSdkCallback() {
        return sdkCallback;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getCompanyCode() {
        return company;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setCompanyInfo(CompanyInfo companyInfo) {
        this.companyInfo = companyInfo;
    }

    /**
     * The company of the flow. Its offer filters and card groups are the payment and reward card
     * configuration.
     */
    public CompanyInfo getCompanyInfo() {
        return companyInfo;
    }

    public List<String> getOptionalProfileFields() {
        return optionalProfileFields;
    }

    public List<String> getRequiredProfileFields() {
        return requiredProfileFields;
    }

    /**
     * The cache is looked up again on each call with the registered context.
     */
    public ImageCache getImageCache() {
        return ImageCache.getInstance(context);
    }

    public ErrorMessages getErrorMessages() {
        return ErrorMessages.getInstance();
    }

    /**
     * Called when an SDK screen comes to the front; brings the error strings to the current
     * context, which may have changed since registration.
     */
    public void refreshSession() {
        // Skipped before setContext, when there is no context to pass on.
        if (context != null) {
            ErrorMessages.getInstance().setContext(context);
        }
    }

    public String getPreferencesName() {
        // Each company gets its own preferences file: company "abc" gives "congo_abc". Before
        // setCompany, the name ends in "null".
        return "congo_" + company;
    }

    /**
     * Debug builds report to the lab trackers, others to the release trackers.
     */
    public boolean isLabEnvironment() {
        // Follows the build's DEBUG flag rather than any server setting.
        return BuildFlags.DEBUG;
    }

    public List<String> getLabTrackerIds() {
        return labTrackerIds;
    }

    public List<String> getReleaseTrackerIds() {
        return releaseTrackerIds;
    }

    public void setAdConfig(AdConfig adConfig) {
        this.adConfig = adConfig;
    }

    public AdConfig getAdConfig() {
        return adConfig;
    }

    /**
     * Seconds each ad shows unless the ad gives its own duration.
     */
    public int getAdDuration() {
        // Reads from whichever AdConfig was set last; until then it is the empty one, which gives
        // 8.
        return adConfig.getDuration();
    }

    public boolean isAdvertisementDisabled() {
        return adConfig.isDisabled();
    }

    public boolean isAdsClosed() {
        return adsClosed;
    }

    public void setAdsClosed(boolean adsClosed) {
        this.adsClosed = adsClosed;
    }

    // ---- Servers ----

    /**
     * The mobile API (company info, menus, content) at the base URL of the congo_mobile_api_url
     * setting.
     */
    public MobileApi getMobileApi() {
        // A new client is built on every call from the resources of the registered context, so
        // setContext must have run first.
        return new MobileApiClient(context.getString(R.string.congo_mobile_api_url), "/api/Mobile/", getHostHeader());
    }

    /**
     * The mobile API path that request names are appended to, e.g. "GetContentManifest?...".
     */
    public String getServerAddress() {
        // Joins into one string the same base and path that getMobileApi passes to its client.
        return context.getString(R.string.congo_mobile_api_url) + "/api/Mobile/";
    }

    /**
     * The site API that site commands are appended to; ends in "/".
     */
    public String getBaseUrl() {
        return context.getString(R.string.congo_site_url);
    }

    /**
     * The Host header sent with every request, or null when the congo_host_header setting is
     * empty.
     */
    public String getHostHeader() {
        String host = context.getString(R.string.congo_host_header);
        return host.length() > 0 ? host : null;
    }

    /**
     * The URL that QR code stickers carry before their "?tagID=" query.
     */
    public String getTagUrl() {
        return context.getString(R.string.congo_tag_url);
    }

    /**
     * Counts polls that came back empty. setPollingServiceRunning(true) and prepareTransaction set
     * it back to 0.
     */
    public void updateRetryPollCount() {
        retryPollCount++;
    }

    public boolean canRetryPoll() {
        // True while the count is 0 to 5: after five failed polls another retry is still allowed,
        // and the sixth makes it false.
        return retryPollCount <= MAX_POLL_RETRIES;
    }

    // ---- Scan and store ----

    /**
     * Kept across flows: the demo check of the next scan reads it before any store lookup.
     */
    public void setDemo(boolean demo) {
        this.demoMode = demo;
    }

    public boolean isDemoMode() {
        return demoMode;
    }

    public void setQrCodeScanned(boolean qrCodeScanned) {
        this.qrCodeScanned = qrCodeScanned;
    }

    /**
     * True unless the flow was started with a store id and pump number instead of a scan.
     */
    public boolean isQrCodeScanned() {
        return qrCodeScanned;
    }

    public void setTagId(String tagId) {
        this.tagId = tagId;
    }

    public String getTagId() {
        return tagId;
    }

    public void setScannedUrl(String scannedUrl) {
        this.scannedUrl = scannedUrl;
    }

    public String getScannedUrl() {
        return scannedUrl;
    }

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    public String getStoreId() {
        return storeId;
    }

    public void setPumpNumber(String pumpNumber) {
        this.pumpNumber = pumpNumber;
    }

    public String getPumpNumber() {
        return pumpNumber;
    }

    /**
     * True when the pump was given by number rather than read from the store lookup.
     */
    public boolean isPumpSelected() {
        // False for every scanned flow, even one whose pump number was set, and false while the
        // pump number is null.
        return !qrCodeScanned && pumpNumber != null;
    }

    /**
     * The pump of the store lookup.
     */
    public String getPumpText() {
        // Null when the lookup had no Pump attribute or no lookup has run yet.
        return storeInfo.get("Pump");
    }

    public void setPinPadEnabled(boolean pinPadEnabled) {
        this.pinPadEnabled = pinPadEnabled;
    }

    /**
     * The attributes of the StoreLookup reply (StoreKey, StoreName, address, Pump,
     * CreditProcessingMode, LoyaltyEnabled, ...), or the ones cached for a demo site.
     */
    public void setStoreAttributes(HashMap<String, String> attributes) {
        // Stored as given rather than copied, so changes the caller makes to the map later show up
        // here.
        this.storeInfo = attributes;
    }

    public HashMap<String, String> getStoreInfo() {
        return storeInfo;
    }

    /**
     * A new store: its menu is still to be downloaded.
     */
    public void prepareStore() {
        // menuEnabled is left as it was; setMenuData sets it again when the menu arrives.
        menuData = null;
        dataLoaded = false;
    }

    public void setPaymentSpecs(List<PaymentSpec> paymentSpecs) {
        this.paymentSpecs = paymentSpecs;
    }

    public void setMenuData(MenuData menuData) {
        this.menuData = menuData;
        // Having a menu enables shopping; a later setMenuEnabled(false) turns it off again while
        // the menu stays.
        this.menuEnabled = menuData != null;
    }

    public MenuData getMenuData() {
        return menuData;
    }

    public void setDataLoaded(boolean dataLoaded) {
        this.dataLoaded = dataLoaded;
    }

    public void setMenuEnabled(boolean menuEnabled) {
        this.menuEnabled = menuEnabled;
    }

    /**
     * Items can be bought while fueling only when the store sent a menu and no screen turned it
     * off.
     */
    public boolean isShoppingEnabled() {
        // Both are needed because setMenuEnabled(true) can be called without a menu.
        return menuEnabled && menuData != null;
    }

    public String getSiteType() {
        return attribute("SiteType");
    }

    public boolean isTippingEnabled() {
        return "yes".equalsIgnoreCase(attribute("TippingEnabled"));
    }

    public boolean isPrintEnabled() {
        return "yes".equalsIgnoreCase(attribute("PrintEnabled"));
    }

    public boolean isRewardsEnabled() {
        return "yes".equalsIgnoreCase(attribute("LoyaltyEnabled"));
    }

    public boolean isAutoSelectReward() {
        return "yes".equalsIgnoreCase(attribute("AutoSelectReward"));
    }

    /**
     * A demo site takes no new cards.
     */
    public boolean canAddCards() {
        // Depends only on the demo flag, which resetState keeps, so a demo stays without card
        // adding until setDemo(false).
        return !demoMode;
    }

    /**
     * A missing attribute reads as an empty string, so the "yes" checks are false for it and
     * getSiteType never returns null.
     */
    private String attribute(String name) {
        String value = storeInfo.get(name);
        return value != null ? value : "";
    }

    // ---- Choices of VerifyPump ----

    public void setFuelAmountIndex(int fuelAmountIndex) {
        this.fuelAmountIndex = fuelAmountIndex;
    }

    /**
     * Position in the fuel_amounts array, or -1 when none is chosen yet.
     */
    public int getFuelAmountIndex() {
        return fuelAmountIndex;
    }

    public void setPaymentCard(Card paymentCard) {
        this.paymentCard = paymentCard;
    }

    public Card getPaymentCard() {
        return paymentCard;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public void setSwipeSelected(boolean swipeSelected) {
        this.swipeSelected = swipeSelected;
    }

    /**
     * True when the customer pays by swiping a card at the pump.
     */
    public boolean isSwipeSelected() {
        return swipeSelected;
    }

    public void setSwipePromptShown(boolean swipePromptShown) {
        this.swipePromptShown = swipePromptShown;
    }

    public boolean isSwipePromptShown() {
        return swipePromptShown;
    }

    public void setRewardCard(ItemEntry rewardCard) {
        this.rewardCard = rewardCard;
    }

    public ItemEntry getRewardCard() {
        return rewardCard;
    }

    /**
     * Clears the choices of VerifyPump; the store of the lookup stays.
     */
    public void reset() {
        fuelAmountIndex = -1;
        paymentCard = null;
        paymentMethod = null;
        swipeSelected = false;
        rewardCard = null;
    }

    /**
     * Clears the whole flow at its end, so the next one starts from a scan. The registration and
     * the demo flag stay.
     */
    public void resetState() {
        // Starts with reset and ends with prepareTransaction, so one call clears the choices, the
        // store and the transaction.
        reset();
        qrCodeScanned = true;
        tagId = null;
        scannedUrl = null;
        storeId = null;
        pumpNumber = null;
        pinPadEnabled = false;
        // A new empty map rather than null keeps getStoreInfo and the attribute checks usable
        // after the reset.
        storeInfo = new HashMap<String, String>();
        paymentSpecs = null;
        menuData = null;
        dataLoaded = false;
        menuEnabled = false;
        prepareTransaction();
    }

    // ---- Transaction ----

    /**
     * Clears what a previous transaction left, before START_TRANSACTION is sent.
     */
    public void prepareTransaction() {
        // New maps and lists are made instead of clearing the old ones, so references handed out
        // earlier keep the previous transaction's values.
        transactionInfo = new HashMap<String, String>();
        fuelingInfo = new HashMap<String, String>();
        yesNoQuestion = null;
        numericQuestion = null;
        authComplete = false;
        fuelingStarted = false;
        fueled = false;
        completed = false;
        fuelingEndTime = 0;
        autoFinalizeTime = 0;
        startedPolling = false;
        resumingTransaction = false;
        retryPollCount = 0;
        swipePromptShown = false;
        adsClosed = false;
        saleItems = new ArrayList<JSONObject>();
        pendingRemovals = new HashSet<Integer>();
        mobileLineNumber = 1;
        transactionTotal = null;
        receiptText = null;
        lineItemSummary = null;
    }

    /**
     * TransactionNumber and CustomerId of StartTransactionResponse.
     */
    public void setTransactionInfo(HashMap<String, String> info) {
        // Merged into the current map, so the AuthComplete keys added later join these; a key
        // given twice keeps the later value.
        transactionInfo.putAll(info);
    }

    /**
     * TransactionNumber and CustomerId, and after AuthComplete also its limits (MerchRestrictions,
     * MaxTaxReserve, MerchAuthLimit, TotalAuthLimit).
     */
    public HashMap<String, String> getTransactionInfo() {
        return transactionInfo;
    }

    /**
     * Merges the limits into the transaction info, so getRemainingAuthAmount can read
     * TotalAuthLimit afterwards.
     */
    public void setAuthComplete(HashMap<String, String> attributes) {
        transactionInfo.putAll(attributes);
        authComplete = true;
    }

    public void setFuelingStarted(boolean fuelingStarted) {
        this.fuelingStarted = fuelingStarted;
    }

    /**
     * TotalFuelInCents, TotalFuelVolume3Dec and AutoFinalizeTimeout of FuelingComplete.
     */
    public void setFuelingComplete(HashMap<String, String> attributes) {
        // Replaces the map rather than merging into it.
        fuelingInfo = attributes;
        fuelingEndTime = System.currentTimeMillis();
    }

    public HashMap<String, String> getFuelingInfo() {
        return fuelingInfo;
    }

    /**
     * When FuelingComplete arrived, in milliseconds; the auto finalize timeout counts from here.
     */
    public long getFuelingEndTime() {
        return fuelingEndTime;
    }

    public void setFueled(boolean fueled) {
        this.fueled = fueled;
    }

    public boolean isFuelingComplete() {
        return fueled;
    }

    public boolean isFueling() {
        // False before fueling has started, and again once setFueled(true) arrives.
        return fuelingStarted && !fueled;
    }

    /**
     * A transaction was started and its receipt has not arrived yet.
     */
    public boolean isTransactionActive() {
        // completed is set only by setTransactionTotal; until then, any transaction with a number
        // counts as active.
        return transactionInfo.get("TransactionNumber") != null && !completed;
    }

    public boolean isCompleted() {
        return completed;
    }

    /**
     * Polling of a live transaction stopped, as a suspend does; a resume starts it again.
     */
    public boolean isSuspended() {
        // A transaction with a number whose polling started, followed by
        // setPollingServiceRunning(false), counts as suspended until the service runs again.
        return isTransactionActive() && startedPolling && !pollingServiceRunning;
    }

    public boolean isTransactionResumed() {
        // True while the poll service runs and no resume is still waiting for the site's
        // confirmation.
        return pollingServiceRunning && !resumingTransaction;
    }

    /**
     * Set when RESUME_TRANSACTION is sent, cleared when the site confirms it.
     */
    public void setResumingTransaction(boolean resumingTransaction) {
        this.resumingTransaction = resumingTransaction;
    }

    public boolean isReconnecting() {
        return resumingTransaction;
    }

    public void setStartedPolling(boolean startedPolling) {
        this.startedPolling = startedPolling;
    }

    public boolean isStartedPolling() {
        return startedPolling;
    }

    /**
     * Kept by PollServer, and by DemoService in demo mode.
     */
    public void setPollingServiceRunning(boolean pollingServiceRunning) {
        this.pollingServiceRunning = pollingServiceRunning;
        // Only a start clears the retry count; stopping the service leaves it as it was.
        if (pollingServiceRunning) {
            retryPollCount = 0;
        }
    }

    public boolean isPollingServiceRunning() {
        return pollingServiceRunning;
    }

    public void setYesNoQuestion(HashMap<String, String> question) {
        this.yesNoQuestion = question;
    }

    public HashMap<String, String> getYesNoQuestion() {
        return yesNoQuestion;
    }

    public void setNumericQuestion(HashMap<String, String> question) {
        this.numericQuestion = question;
    }

    public HashMap<String, String> getNumericQuestion() {
        return numericQuestion;
    }

    /**
     * Time in milliseconds at which the site finalizes by itself, or 0 when it does not.
     */
    public void setAutoFinalizeTime(long autoFinalizeTime) {
        this.autoFinalizeTime = autoFinalizeTime;
    }

    public long getAutoFinalizeTime() {
        return autoFinalizeTime;
    }

    /**
     * Run when the auto finalize countdown ends: asks a waiting WaitViewFinish to finalize.
     */
    public Runnable getFinalizeListener() {
        return new Runnable() {
            @Override
            public void run() {
                // The action string and the package together limit the broadcast to this app's
                // receivers that listen for that action.
                Intent intent = new Intent("Finalize Transaction");
                intent.setPackage(context.getPackageName());
                context.sendBroadcast(intent);
            }
        };
    }

    // ---- Items sold while fueling ----

    /**
     * The item carries name, price (in cents), sellCarWash, carwash and mobileLineNumber.
     */
    public void addSell(JSONObject sell) {
        // Kept in order of sale, so the last item added is the one getLastSaleItem returns.
        saleItems.add(sell);
    }

    public List<JSONObject> getSaleItems() {
        return saleItems;
    }

    public int getSaleItemCount() {
        return saleItems.size();
    }

    public JSONObject getLastSaleItem() {
        // Returns null for an empty list rather than throwing.
        return saleItems.isEmpty() ? null : saleItems.get(saleItems.size() - 1);
    }

    public int getMobileLineNumber() {
        return mobileLineNumber;
    }

    /**
     * Separate from addSell, so adding an item does not advance the number by itself.
     */
    public void incrementMobileLineNumber() {
        mobileLineNumber++;
    }

    /**
     * The mobile line number of the last sold item, or 0 when there is none.
     */
    public int getLastMobileLineNumber() {
        JSONObject last = getLastSaleItem();
        // optInt gives 0 when the item has no mobileLineNumber, the same value as having no items.
        return last != null ? last.optInt("mobileLineNumber") : 0;
    }

    /**
     * A linear search that returns the first item with that line number, or null.
     */
    private JSONObject findSaleItem(int lineNumber) {
        for (JSONObject item : saleItems) {
            if (item.optInt("mobileLineNumber") == lineNumber) {
                return item;
            }
        }
        return null;
    }

    public void setSerialNumber(int lineNumber, String serialNumber) {
        JSONObject item = findSaleItem(lineNumber);
        if (item != null) {
            try {
                // Changes the stored JSON object itself, so the item in saleItems carries the
                // serial from now on; an unknown line number does nothing.
                item.put("serialNumber", serialNumber);
            } catch (JSONException e) {
                // a non-null key cannot fail
            }
        }
    }

    /**
     * Drops the item of a failed sell or of a removal the site confirmed.
     */
    public void removeSaleItem(int lineNumber) {
        JSONObject item = findSaleItem(lineNumber);
        if (item != null) {
            // Only the first item with that line number is removed.
            saleItems.remove(item);
        }
    }

    public boolean isRemovalPending(int lineNumber) {
        return pendingRemovals.contains(lineNumber);
    }

    /**
     * Also marks the item beingRemoved, so the item list shows it as being removed.
     */
    public void setRemovalPending(int lineNumber, boolean pending) {
        // Removing a number that is not in the set does nothing. When the item is no longer in the
        // list, only the set changes.
        if (pending) {
            pendingRemovals.add(lineNumber);
        } else {
            pendingRemovals.remove(lineNumber);
        }
        JSONObject item = findSaleItem(lineNumber);
        if (item != null) {
            try {
                item.put("beingRemoved", pending);
            } catch (JSONException e) {
                // a non-null key cannot fail
            }
        }
    }

    /**
     * Forgets the pending removals that went through: the reply handler already dropped their
     * items. Removals still waiting for their reply stay pending.
     */
    public void commitItemRemoval() {
        for (Iterator<Integer> it = pendingRemovals.iterator(); it.hasNext(); ) {
            // An item still in the list means its removal is not confirmed yet, so its number
            // stays in the set.
            if (findSaleItem(it.next()) == null) {
                it.remove();
            }
        }
    }

    /**
     * Sum of the item prices, in cents.
     */
    public double getItemsTotal() {
        double total = 0;
        for (JSONObject item : saleItems) {
            // Items without a price add 0.
            total += item.optDouble("price", 0);
        }
        return total;
    }

    public int getSubtotalInCents() {
        // Rounds half up: 1234.5 cents becomes 1235.
        return (int) Math.round(getItemsTotal());
    }

    /**
     * What is left of TotalAuthLimit (dollars) after the fuel and the items, in cents.
     */
    public double getRemainingAuthAmount() {
        // TotalAuthLimit is in dollars, so 50.00 becomes 5000 cents. With 3200 cents of fuel and
        // 500 of items, 1300 remain; missing fuel counts as 0.
        double limit = Double.parseDouble(transactionInfo.get("TotalAuthLimit")) * 100;
        String fuel = fuelingInfo.get("TotalFuelInCents");
        return limit - (fuel != null ? Double.parseDouble(fuel) : 0) - getItemsTotal();
    }

    /**
     * The car wash texts of the sold items, each with its wash code when the site sent one, or
     * null when no car wash was bought.
     */
    public String getCarwash() {
        StringBuilder sb = new StringBuilder();
        for (JSONObject item : saleItems) {
            String carwash = item.optString("carwash", null);
            // Skips items without a carwash and items whose carwash was stored as the text "null".
            if (carwash != null && !"null".equals(carwash)) {
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(carwash);
                if (item.has("serialNumber")) {
                    // Two washes, "Basic" with serial 42 and "Deluxe" without one, give "Basic 42"
                    // and "Deluxe" on separate lines.
                    sb.append(' ').append(item.optString("serialNumber"));
                }
            }
        }
        return sb.length() > 0 ? sb.toString() : null;
    }

    // ---- Receipt ----

    /**
     * TransactionTotalInCents of the TransactionSummary, which ends the transaction.
     */
    public void setTransactionTotal(String total) {
        this.transactionTotal = total;
        // The only place where completed becomes true, which ends isTransactionActive.
        this.completed = true;
    }

    public void setReceiptText(String receiptText) {
        this.receiptText = receiptText;
    }

    public String getReceiptText() {
        return receiptText;
    }

    public boolean hasPendingReceipt() {
        // True from a setReceiptText call with a non-null text until prepareTransaction clears it.
        return receiptText != null;
    }

    public void setLineItemSummary(LineItemSummary lineItemSummary) {
        this.lineItemSummary = lineItemSummary;
    }

    public LineItemSummary getLineItemSummary() {
        return lineItemSummary;
    }

    /**
     * True while ReceiptView shows a past purchase rather than the receipt of this transaction.
     */
    public void setHistoryReceipt(boolean historyReceipt) {
        this.historyReceipt = historyReceipt;
    }
}
