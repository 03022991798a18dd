/*
 * Serves XML replies to site commands from one loopback HttpServer whose single context sends each
 * request to handle, which turns the path into a Commands.AnswerType and the query into
 * parameters, and then to answer. Answer routes the request to lookup, to startTransaction, or to
 * command for the transaction whose TransactionId and CustomerId both match. Transactions stay in
 * one map and change step only inside poll, so a client has to keep polling between starting,
 * answering a question and finalizing to reach the two summaries. start and stop keep at most one
 * running instance per JVM.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.norsarel.conveniencego.common.Commands;
import com.norsarel.conveniencego.core.error.ErrorCode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Stand-in for the pump/POS site API (/Site/&lt;command&gt;, the base URL is the congo_site_url
 * setting), which looks stores up and commands their pumps. It answers on 127.0.0.1:8090 with the
 * XML replies WebServiceTask reads, for the stores of congo-companies.json: a store lookup by QR
 * tag or by store and pump (Demo="yes" for a store flagged demo), and transactions that each POLL
 * walks one step on: empty polls, the store's one question if it has one (until it is answered),
 * AuthComplete, fueling polls, FuelingComplete with the preset amount, then after
 * FinalizeTransaction the TransactionLineItemSummary (with the store's rollback discount) and the
 * TransactionSummary with the receipt. Items sold and removed are kept for the receipt; the other
 * commands answer Success for a known transaction.
 */
public class CongoSiteServer {

    static final int PORT = 8090;
    private static final String PATH = "/Site/";

    private static final int STARTED = 0;
    private static final int AUTHORIZING = 1;
    private static final int FUELING = 2;
    private static final int FUELED = 3;
    private static final int SUMMED = 4;
    private static final int DONE = 5;

    private static CongoSiteServer running;

    private final JsonObject companies;
    private final HttpServer server;
    private final Map<String, Transaction> transactions = new HashMap<String, Transaction>();
    private final Random random = new Random();
    private int lastTransactionNumber = 1000;

    /**
     * One transaction at a pump; step and polls tell where the pump is.
     */
    private static class Transaction {
        final String number;
        final String customerId = UUID.randomUUID().toString();
        final JsonObject store;
        final String pump;
        final int presetCents;
        final Map<Integer, JsonObject> items = new TreeMap<Integer, JsonObject>();
        int step = STARTED;
        int polls;
        String questionId;
        String answer;
        boolean canceled;
        boolean finalized;

        Transaction(String number, JsonObject store, String pump, int presetCents) {
            this.number = number;
            this.store = store;
            this.pump = pump;
            this.presetCents = presetCents;
        }

        /** The price per unit after the rollback discount. */
        double unitPrice() {
            return store.getAsJsonObject("Fuel").get("Price").getAsDouble() - discount();
        }

        double discount() {
            return store.has("RollbackDiscount") ? store.getAsJsonObject("RollbackDiscount").get("PerUnit").getAsDouble() : 0;
        }

        double volume() {
            return presetCents / 100.0 / unitPrice();
        }
    }

    private CongoSiteServer() throws IOException {
        companies = CongoMobileApiServer.readData().getAsJsonObject("Companies");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        // No executor: one thread answers every request in turn, so the transactions need no locks.
        server.createContext(PATH, this::handle);
        server.start();
    }

    /**
     * Starts the server once per JVM; later calls return the running one.
     */
    public static synchronized CongoSiteServer start() {
        if (running == null) {
            try {
                running = new CongoSiteServer();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return running;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.server.stop(0);
            running = null;
        }
    }

    public static void main(String[] args) {
        start();
        System.out.println("Congo site API on http://127.0.0.1:" + PORT + PATH);
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String reply = answer(uri.getPath().substring(PATH.length()), CongoMobileApiServer.query(uri.getRawQuery()));
        byte[] body = (reply == null) ? new byte[0] : ("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=utf-8");
        exchange.sendResponseHeaders((reply == null) ? 404 : 200, (body.length == 0) ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /**
     * The reply to a command, or null for an unknown command.
     */
    private String answer(String command, Map<String, String> params) {
        Commands.AnswerType type = null;
        for (Commands.AnswerType candidate : Commands.AnswerType.values()) {
            if (candidate.getCommand().equals(command)) {
                type = candidate;
            }
        }
        if (type == null) {
            return null;
        }
        String tag = switch (type) {
            case STORE_BY_QRCODE, STORE_BY_PUMP -> "StoreLookup";
            case START_TRANSACTION -> "StartTransactionResponse";
            case POLL -> "PollResponse";
            case SELL_ITEM -> "SellItemResponse";
            case REMOVE_ITEM -> "RemoveItemTransaction";
            case ANSWER_YESNO -> "AnswerYesNo";
            case ANSWER_NUMERIC -> type.getCommand();
            case SUSPEND_TRANSACTION -> "SuspendTransaction";
            case RESUME_TRANSACTION -> "ResumeTransaction";
            case FINALIZE_TRANSACTION -> "FinalizeTransaction";
            case EMAIL_RECEIPT -> "EmailReceipt";
            case PRINT_RECEIPT_AT_PUMP -> "PrintReceiptAtPump";
        };
        Transaction transaction = transactions.get(params.get("TransactionId"));
        if (transaction != null && !transaction.customerId.equals(params.get("CustomerId"))) {
            transaction = null;
        }
        JsonObject reply;
        if (type == Commands.AnswerType.STORE_BY_QRCODE || type == Commands.AnswerType.STORE_BY_PUMP) {
            reply = lookup(type, params);
        } else if (type == Commands.AnswerType.START_TRANSACTION) {
            reply = startTransaction(params);
        } else if (type == Commands.AnswerType.EMAIL_RECEIPT) {
            reply = result(params.get("EmailAddress").isEmpty() ? "BadParameter" : "Success");
        } else if (transaction == null) {
            reply = result("BadParameter");
            if (type == Commands.AnswerType.SELL_ITEM || type == Commands.AnswerType.REMOVE_ITEM) {
                reply.addProperty("MobileLineNumber", params.get("MobileLineNumber"));
            }
        } else {
            reply = command(type, transaction, params);
        }
        return CongoMobileApiServer.xml(tag, reply);
    }

    private JsonObject startTransaction(Map<String, String> params) {
        JsonObject store = CongoMobileApiServer.findStore(companies, params.get("StoreKey"));
        if (store == null) {
            return result("SiteNotFound");
        }
        Transaction transaction = new Transaction(String.valueOf(++lastTransactionNumber), store, params.get("PumpNumber"),
                (int) Math.round(Double.parseDouble(params.get("PresetAmount")) * 100));
        transactions.put(transaction.number, transaction);
        JsonObject reply = result("Success");
        reply.addProperty("TransactionNumber", transaction.number);
        reply.addProperty("CustomerId", transaction.customerId);
        return reply;
    }

    /**
     * A command on a running transaction. Suspend, resume and printing the receipt at the pump
     * need nothing of the stand-in.
     */
    private JsonObject command(Commands.AnswerType type, Transaction transaction, Map<String, String> params) {
        switch (type) {
            case POLL:
                return poll(transaction);
            case SELL_ITEM:
            case REMOVE_ITEM:
                return changeItems(type, transaction, Integer.parseInt(params.get("MobileLineNumber")), params.get("ItemExternalId"));
            case ANSWER_YESNO:
            case ANSWER_NUMERIC:
                if (!params.get("QuestionId").equals(transaction.questionId)) {
                    return result("BadParameter");
                }
                transaction.answer = params.get("Answer");
                transaction.canceled = Boolean.parseBoolean(params.get("WasCanceled"));
                break;
            case FINALIZE_TRANSACTION:
                transaction.finalized = true;
                break;
            default:
                break;
        }
        return result("Success");
    }

    private static JsonObject result(String result) {
        JsonObject reply = new JsonObject();
        reply.addProperty("Result", result);
        return reply;
    }

    /**
     * The store of the company with the scanned tag (QR) or with the store id and pump number.
     */
    private JsonObject lookup(Commands.AnswerType type, Map<String, String> params) {
        if (!companies.has(params.get("Company"))) {
            return result("CompanyNotFound");
        }
        boolean byTag = type == Commands.AnswerType.STORE_BY_QRCODE;
        JsonObject store = CongoMobileApiServer.findStore(companies, params.get("Company"), s -> byTag
                ? s.getAsJsonObject("Tags").has(params.get("QRCode"))
                : s.get("StoreExternalID").getAsString().equals(params.get("StoreExternalID")));
        String pump = (store == null) ? null : byTag ? store.getAsJsonObject("Tags").get(params.get("QRCode")).getAsString() : params.get("PumpNumber");
        if (store == null || !pump.matches("\\d+") || Integer.parseInt(pump) < 1 || Integer.parseInt(pump) > store.get("Pumps").getAsInt()) {
            return result("SiteNotFound");
        }
        JsonObject reply = result("Success");
        for (Map.Entry<String, JsonElement> attribute : store.getAsJsonObject("StoreLookup").entrySet()) {
            if (byTag || !attribute.getKey().equals("AcceptedPayment")) {
                reply.add(attribute.getKey(), attribute.getValue());
            }
        }
        reply.addProperty("Pump", pump);
        reply.addProperty("Demo", store.get("Demo").getAsBoolean() ? "yes" : "no");
        reply.addProperty("FilePrefix", companies.getAsJsonObject(params.get("Company")).getAsJsonObject("CompanyInfo").get("FilePrefix").getAsString());
        return reply;
    }

    /**
     * Sells a menu item of the store (a car wash gets a wash code as its serial number) or removes
     * a sold one.
     */
    private JsonObject changeItems(Commands.AnswerType type, Transaction transaction, int line, String itemExternalId) {
        JsonObject reply = result("Success");
        if (type == Commands.AnswerType.REMOVE_ITEM) {
            if (transaction.items.remove(line) == null) {
                reply = result("FailedToRemoveItemFromTransaction");
            }
        } else {
            JsonObject sell = null;
            for (JsonElement candidate : transaction.store.getAsJsonObject("Menu").getAsJsonArray("Sell")) {
                if (candidate.getAsJsonObject().get("ItemExternalID").getAsString().equals(itemExternalId)) {
                    sell = candidate.getAsJsonObject();
                }
            }
            if (sell == null) {
                reply = result("ItemNotFound");
            } else if (transaction.finalized) {
                reply = result("FailedToAddItemToTransaction");
            } else {
                transaction.items.put(line, sell);
                if (sell.has("Carwash")) {
                    reply.addProperty("SerialNumber", String.format(Locale.US, "%06d", random.nextInt(1000000)));
                }
            }
        }
        reply.addProperty("MobileLineNumber", line);
        return reply;
    }

    /**
     * The pump's next step: what this poll reports, as the PollResponse.
     */
    private JsonObject poll(Transaction transaction) {
        JsonObject reply = result("Success");
        JsonObject store = transaction.store;
        transaction.polls++;
        switch (transaction.step) {
            case STARTED:
                if (transaction.polls <= store.get("EmptyPolls").getAsInt()) {
                    break;
                }
                transaction.step = AUTHORIZING;
                if (store.has("Question")) {
                    Map.Entry<String, JsonElement> question = store.getAsJsonObject("Question").entrySet().iterator().next();
                    JsonObject ask = question.getValue().getAsJsonObject().deepCopy();
                    transaction.questionId = transaction.number + "-1";
                    ask.addProperty("QuestionID", transaction.questionId);
                    reply.add(question.getKey(), ask);
                    break;
                }
                // fall through: nothing to ask
            case AUTHORIZING:
                if (transaction.questionId != null && transaction.answer == null) {
                    break;
                }
                if (transaction.canceled) {
                    JsonObject abort = new JsonObject();
                    abort.addProperty("AbortReason", ErrorCode.TransactionCanceledAtPump.getCode());
                    reply.add("AbortTransaction", abort);
                    transaction.step = DONE;
                    break;
                }
                JsonObject auth = store.getAsJsonObject("AuthComplete").deepCopy();
                auth.addProperty("TotalAuthLimit", money(transaction.presetCents / 100.0 + auth.get("MerchAuthLimit").getAsDouble()));
                reply.add("AuthComplete", auth);
                transaction.step = FUELING;
                transaction.polls = 0;
                break;
            case FUELING:
                if (transaction.polls <= store.get("FuelingPolls").getAsInt()) {
                    break;
                }
                JsonObject fueled = new JsonObject();
                fueled.addProperty("TotalFuelInCents", transaction.presetCents);
                fueled.addProperty("TotalFuelVolume3Dec", Math.round(transaction.volume() * 1000));
                fueled.addProperty("AutoFinalizeTimeout", store.get("AutoFinalizeTimeout").getAsString());
                reply.add("FuelingComplete", fueled);
                transaction.step = FUELED;
                break;
            case FUELED:
                if (transaction.finalized) {
                    reply.add("TransactionLineItemSummary", lineItems(transaction));
                    transaction.step = SUMMED;
                }
                break;
            case SUMMED:
                reply.add("TransactionSummary", summary(transaction));
                transaction.step = DONE;
                break;
            default:
                break;
        }
        return reply;
    }

    private JsonObject lineItems(Transaction transaction) {
        JsonObject fuel = transaction.store.getAsJsonObject("Fuel");
        JsonArray lines = new JsonArray();
        lines.add(lineItem(1, fuel.get("Name").getAsString(), transaction.presetCents / 100.0, transaction.unitPrice(),
                transaction.volume(), 0, "Fuel", fuel.get("Price").getAsDouble(), 0, true));
        if (transaction.discount() != 0) {
            lines.add(lineItem(2, transaction.store.getAsJsonObject("RollbackDiscount").get("Name").getAsString(),
                    -transaction.discount() * transaction.volume(), -transaction.discount(), transaction.volume(), 0, "Discount", 0, 1, false));
        }
        for (Map.Entry<Integer, JsonObject> item : transaction.items.entrySet()) {
            double price = item.getValue().get("Price").getAsDouble();
            lines.add(lineItem(lines.size() + 1, item.getValue().get("Name").getAsString(), price, price, 1, item.getKey(),
                    "Merchandise", price, 0, true));
        }
        JsonObject items = new JsonObject();
        items.add("LineItem", lines);
        JsonObject summary = new JsonObject();
        summary.add("LineItems", items);
        return summary;
    }

    private static JsonObject lineItem(int number, String name, double extendedPrice, double unitPrice, double quantity,
            int mobileLineNumber, String itemType, double originalUnitPrice, int parent, boolean affectsTotal) {
        JsonObject line = new JsonObject();
        line.addProperty("LineItemNumber", number);
        line.addProperty("Name", name);
        line.addProperty("ExtendedPrice", money(extendedPrice));
        line.addProperty("UnitPrice", String.format(Locale.US, "%.3f", unitPrice));
        line.addProperty("Quantity", String.format(Locale.US, "%.3f", quantity));
        line.addProperty("MobileLineNumber", mobileLineNumber);
        line.addProperty("ItemType", itemType);
        line.addProperty("OriginalUnitPrice", String.format(Locale.US, "%.3f", originalUnitPrice));
        line.addProperty("ParentLineItemNumber", parent);
        line.addProperty("AffectsTotal", affectsTotal);
        return line;
    }

    /**
     * The receipt: the store's address, the fuel, the discount, the items with their tax, the
     * total and the store's footer lines.
     */
    private JsonObject summary(Transaction transaction) {
        JsonObject site = transaction.store.getAsJsonObject("StoreLookup");
        JsonObject fuel = transaction.store.getAsJsonObject("Fuel");
        JsonArray lines = new JsonArray();
        lines.add(site.get("StoreName").getAsString());
        lines.add(site.get("AddressLine1").getAsString());
        if (site.has("AddressLine2")) {
            lines.add(site.get("AddressLine2").getAsString());
        }
        lines.add(site.get("City").getAsString() + ", " + site.get("State").getAsString() + " " + site.get("Postal").getAsString());
        lines.add("");
        lines.add(LocalDateTime.now().format(DateTimeFormatter.ofPattern("MM/dd/yyyy hh:mm a", Locale.US)));
        lines.add("Transaction " + transaction.number + "   Pump " + transaction.pump);
        lines.add("");
        lines.add(String.format(Locale.US, "%s %.3f gal @ $%.3f", fuel.get("Name").getAsString(), transaction.volume(), transaction.unitPrice()));
        lines.add(String.format(Locale.US, "Fuel $%s", money(transaction.presetCents / 100.0)));
        if (transaction.discount() != 0) {
            lines.add(String.format(Locale.US, "%s $%.3f/gal", transaction.store.getAsJsonObject("RollbackDiscount").get("Name").getAsString(),
                    transaction.discount()));
        }
        long itemCents = 0;
        for (JsonObject item : transaction.items.values()) {
            itemCents += Math.round(item.get("Price").getAsDouble() * 100);
            lines.add(item.get("Name").getAsString() + " $" + item.get("Price").getAsString());
        }
        long taxCents = Math.round(itemCents * transaction.store.get("TaxRate").getAsDouble());
        long totalCents = transaction.presetCents + itemCents + taxCents;
        if (itemCents != 0) {
            lines.add("Tax $" + money(taxCents / 100.0));
        }
        lines.add("TOTAL $" + money(totalCents / 100.0));
        lines.add("");
        lines.addAll(transaction.store.getAsJsonArray("ReceiptFooter"));
        JsonObject summary = new JsonObject();
        summary.addProperty("TransactionTotalInCents", totalCents);
        summary.add("ReceiptLine", lines);
        return summary;
    }

    private static String money(double amount) {
        return String.format(Locale.US, "%.2f", amount);
    }
}
