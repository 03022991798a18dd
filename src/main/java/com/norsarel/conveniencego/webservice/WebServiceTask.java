package com.norsarel.conveniencego.webservice;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.norsarel.conveniencego.analytics.AnalyticsManager;
import com.norsarel.conveniencego.analytics.TrackingTypes;
import com.norsarel.conveniencego.appstate.AppController;
import com.norsarel.conveniencego.common.Commands;
import com.norsarel.conveniencego.common.ErrorMessages;
import com.norsarel.conveniencego.core.error.ErrorCode;
import com.norsarel.conveniencego.util.PaymentSpec;
import com.norsarel.conveniencego.util.SequenceNumbers;
import com.norsarel.conveniencego.core.model.receipt.LineItemSummary;
import com.norsarel.conveniencego.services.PollServer;
import com.norsarel.conveniencego.session.DiagnosticLogger;

import java.io.StringReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * One instance serves one request: executeRequest sets the command fields on the worker thread and
 * handleResponse reads them on the main thread. Responses are XML documents whose top element
 * carries a Result attribute.
 */
public class WebServiceTask extends AsyncTask<Object, Object, String> {

    // Properties
    private final String tag = WebServiceTask.class.getSimpleName();
    private Context context;
    private DiagnosticLogger logger = DiagnosticLogger.getInstance();
    private String baseUrl;
    private String command;
    private Commands.CommandType commandType;
    private String storeKey;
    private List<NameValuePair> parameters = new ArrayList<NameValuePair>();
    private AppController session;
    private AnalyticsManager statsTracker;
    private Timer pollTimer;

    /**
     * WebServiceTask Service Task class
     *
     * @param context Context
     * @param session App session state controller
     */
    public WebServiceTask(Context context, AppController session) {
        this.context = context;
        this.session = session;
        this.statsTracker = AnalyticsManager.getInstance(context);
    }

    /**
     * The system calls @doInBackground(objects)
     *
     * @param params Object Paramaters
     */
    @Override
    protected String doInBackground(Object... params) {
        return executeRequest(params);
    }

    /**
     * The system calls @handleResponse(String)
     *
     * @param response String HTTP response
     *
     */
    @Override
    protected void onPostExecute(String response) {
        handleResponse(response);
    }

    /**
     * Method performs the web service execution and returns string data that holds the response from
     * the web service
     *
     * @param params Object Parameters
     */
    protected String executeRequest(Object... params) {
        logger.warn(tag);
        String responseXmlString = null;
        try {
            // Set class properties
            baseUrl = session.getBaseUrl();
            // Positional contract: [0] command string, [1] command type, [2] store key, [3] list
            // of name/value pairs, and an optional [4] XML body. A wrong type or a short array
            // throws here, which the catch below turns into a null response.
            command = (String) params[0];
            commandType = (Commands.CommandType) params[1];
            storeKey = (String) params[2];
            parameters = (List<NameValuePair>) params[3];

            // Concatenate the command with the baseUrl
            String wsEndPoint = baseUrl + this.command;
            // Both branches leave the URL ending in a query part, so every parameter below can be
            // appended with a leading "&". For example, "Poll?StoreKey=42&Id=7", or "Poll?&Id=7"
            // without a store key.
            if (!"NA".equals(storeKey)) {
                wsEndPoint = wsEndPoint + "?StoreKey=" + storeKey;
            } else {
                wsEndPoint = wsEndPoint + "?";
            }

            // Broadcast intent that a transaction is being resumed
            if (command.equals(Commands.AnswerType.RESUME_TRANSACTION.getCommand())) {
                // The resuming flag is set before the request is sent. It is cleared only in
                // resumeTransactionHandler on a "Success" result.
                session.setResumingTransaction(true);
                Intent intent = new Intent("resuming transaction");
                sendAppBroadcast(intent);
            }

            // See if there are any parameters
            if (parameters != null) {
                for (int i = 0; i < parameters.size(); i++) {
                    NameValuePair pair = parameters.get(i);
                    // Only values are URL-encoded, so parameter names must already be URL-safe.
                    // The one-argument encode uses the platform default charset. For example, "a
                    // b&c" becomes "a+b%26c".
                    wsEndPoint = wsEndPoint + "&" + pair.getName() + "=" + URLEncoder.encode(pair.getValue());
                }
            }

            // Set up the HTTP request
            HttpUriRequest httpMsg;

            // See if GET with no parameters
            if (command.equals(Commands.AnswerType.STORE_BY_QRCODE.getCommand()) || command.equals(Commands.AnswerType.STORE_BY_PUMP.getCommand())) {
                // Store lookups go as GET, and any XML body in params[4] is ignored for them.
                // Every other command is a POST.
                httpMsg = new HttpGet(wsEndPoint);
            } else {
                // See if a POST with an xml object
                httpMsg = new HttpPost(wsEndPoint);
                // A body is attached only when exactly five params are given; otherwise the POST
                // has no entity.
                if (params.length == 5) {
                    String xml = (String) params[4];
                    StringEntity reqEntity = new StringEntity(xml, "UTF-8");
                    reqEntity.setContentType("text/xml");
                    ((HttpPost) httpMsg).setEntity(reqEntity);
                }
            }

            // Add headers
            httpMsg.addHeader("Accept", "application/xml");
            if (session.getHostHeader() != null) {
                httpMsg.addHeader("Host", session.getHostHeader());
            }

            logger.debug(tag, "Command - " + command);

            // Create and initialize an Http Client
            BasicHttpParams httpParameters = new BasicHttpParams();
            // Connect and read timeouts are separate limits of 30 s each, so a slow request can
            // take longer than 30 s in total.
            int timeoutConnection = 30000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 30000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

            HttpClient httpClient = new DefaultHttpClient(httpParameters);

            // Set the User-Agent for the Http Client
            String newUA = SequenceNumbers.getUserAgentPrefix();
            // The prefix is joined directly to the device agent with no separator, so it must end
            // with its own separator if one is needed.
            httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, newUA + System.getProperty("http.agent"));

            // Receive the response from the HTTP Client
            HttpResponse response = httpClient.execute(httpMsg);

            // Extract the response
            if (response.getEntity() != null) {
                // Uses the charset from Content-Type, or ISO-8859-1 when none is given. The HTTP
                // status is not checked, so any body is passed on and parsed.
                responseXmlString = EntityUtils.toString(response.getEntity());
            }
        } catch (Exception ex) {
            // Bad params, timeouts and I/O errors all land here and return null. handleResponse
            // then reports NO_NETWORK_CONNECTION, or retries if the command is a poll.
            logger.info(tag, "Error executing WebServiceTask: command = " + command, ex);
            statsTracker.sendException("Web Service task", ex, false);
        }
        return responseXmlString;
    }

    /**
     * Method handles @responseXmlString
     *
     * @param responseXmlString String HTTP response
     */
    protected void handleResponse(String responseXmlString) {
        // Runs on the main thread. Null and "" both mean no usable response.
        logger.warn(tag);

        // If response is null, it is very likely that there was some sort of network error on the device so we create the
        // error and send to user
        if (responseXmlString == null || (responseXmlString != null && responseXmlString.equals(""))) {
            // In the case of the poll command, retry the current poll.
            if (command.equals(Commands.AnswerType.POLL.getCommand())) {
                // Update the retry poll count
                session.updateRetryPollCount();

                // Check if a retry is allowed
                if (session.canRetryPoll()) {
                    // The retry count is bumped before canRetryPoll is asked, so the failed
                    // attempt itself counts. Returning here skips the error broadcast; the next
                    // poll is requested one second later. Other commands never retry.
                    logger.debug(tag, "RETRY -  broadcasting a new poll");
                    schedulePoll();
                    return;
                }
            }
            logger.debug(tag, "onPostExecute() - response null or empty");
            // Reached for every non-poll command and for polls whose retries are exhausted.
            broadcastError(ErrorCode.NO_NETWORK_CONNECTION);

            statsTracker.sendException("Response NULL [" + command + "]", false);
        } else {
            logger.debug(tag, "onPostExecute() - command: " + command);

            // Make the string back into an xml document
            Document responseXmlDocument = parseResponse(responseXmlString);

            // If there is a problem parsing the response, send generic error and log
            if (responseXmlDocument != null) {
                // what command are we going to parse
                if (command.equals(Commands.AnswerType.SUSPEND_TRANSACTION.getCommand())) {
                    // A command with no branch here is parsed and then silently ignored.
                    suspendTransactionHandler(responseXmlDocument);
                } else if (command.equals(Commands.AnswerType.RESUME_TRANSACTION.getCommand())) {
                    resumeTransactionHandler(responseXmlDocument);
                } else if (command.equals(Commands.AnswerType.STORE_BY_QRCODE.getCommand())) {
                    storeByQrCodeHandler(responseXmlDocument);
                } else if (command.equals(Commands.AnswerType.STORE_BY_PUMP.getCommand())) {
                    storeByPumpHandler(responseXmlDocument);
                } else if (command.equals(Commands.AnswerType.START_TRANSACTION.getCommand())) {
                    startTransactionHandler(responseXmlDocument);
                } else if (command.equals(Commands.AnswerType.POLL.getCommand())) {
                    pollHandler(responseXmlDocument);
                } else if (command.equals(Commands.AnswerType.ANSWER_NUMERIC.getCommand())) {
                    answerNumericHandler(responseXmlDocument);
                } else if (command.equals(Commands.AnswerType.ANSWER_YESNO.getCommand())) {
                    answerYesNoHandler(responseXmlDocument);
                } else if (command.equals(Commands.AnswerType.EMAIL_RECEIPT.getCommand())) {
                    emailReceiptHandler(responseXmlDocument);
                } else if (command.equals(Commands.AnswerType.PRINT_RECEIPT_AT_PUMP.getCommand())) {
                    printReceiptAtPumpHandler(responseXmlDocument);
                } else if (command.equals(Commands.AnswerType.SELL_ITEM.getCommand())) {
                    sellItemHandler(responseXmlDocument);
                } else if (command.equals(Commands.AnswerType.REMOVE_ITEM.getCommand())) {
                    removeItemHandler(responseXmlDocument);
                } else if (command.equals(Commands.AnswerType.FINALIZE_TRANSACTION.getCommand())) {
                    finalizeTransactionHandler(responseXmlDocument);
                }

            } else {
                // Malformed XML from the server ends here as APPLICATION_ERROR.
                logger.debug(tag, "The document is null...");
                // Broadcast error
                broadcastError(ErrorCode.APPLICATION_ERROR);
            }
        }
    }

    /**
     * Method checks for success in @responseString
     */
    private boolean isSuccess(String responseString) {
        // Exact, case-sensitive match. "success" or " Success" counts as failure, and so does
        // null.
        return (responseString != null && responseString.equals("Success") ? true : false);
    }

    /**
     * Method returns an attribute value
     */
    private String getAttributeValue(Element element, String attrName) {
        String value = null;
        if (element != null && attrName != null) {
            // DOM getAttribute returns "" for a missing attribute, so this gives null only when
            // the element itself is null. A missing Result therefore reads as "" and is not a
            // success.
            value = element.getAttribute(attrName);
        }

        return value;
    }

    /**
     * Method returns an Result value
     */
    private String getResult(Element element) {
        return getAttributeValue(element, "Result");
    }

    /**
     * Method uses a document builder to make the xml string an actual xml document
     *
     * @param responseAsString - The xml string to make into an Document
     */
    private Document parseResponse(String responseAsString) {
        Document document = null;
        try {
            // Try to make the Xml String into a Document
            document = parseXml(responseAsString);
        } catch (Exception ex) {
            logger.info(tag, "Error processing response", ex);
        }

        return document;
    }

    /**
     * Method Handles the Suspend Transaction Response from the web service
     */
    private void suspendTransactionHandler(Document document) {
        logger.warn(tag);
        try {
            // Get value of result  element
            Element element = (Element) document.getElementsByTagName("SuspendTransaction").item(0);
            String result = getResult(element);

            // Stop the Poll Service
            context.stopService(new Intent(context, PollServer.class));
            logger.debug(tag, "suspendTransactionHandler() - Polling service stopped");
        } catch (Exception ex) {
            logger.info(tag, "suspendTransactionHandler() - error", ex);
            broadcastError(ErrorCode.GenericError);
        }
    }

    /**
     * Resume Transaction handler. Broadcast transaction resumed if Result is success, else, log an error.
     */
    private void resumeTransactionHandler(Document document) {
        logger.warn(tag);

        // If ResumeTransaction is absent, the result is null, the else branch dereferences a null
        // element and throws, and the catch reports TRANSACTION_NO_LONGER_AVAILABLE.
        try {
            // Get the document element to check for the Result attribute value
            Element element = (Element) document.getElementsByTagName("ResumeTransaction").item(0);
            String result = getResult(element);

            // Error Handling
            if (isSuccess(result)) {
                // Change transaction session State
                session.setResumingTransaction(false);

                // Broadcast intent that a transaction has been resumed
                logger.warn(tag, "Sending TRANSACTION_RESUMED");
                Intent intent = new Intent("transaction resumed");
                sendAppBroadcast(intent);
            } else {
                logger.info(tag, "resumeTransactionHandler() - error " + element.toString());
            }
        } catch (Exception e) {
            logger.info(tag, "resumeTransactionHandler() - error ", e);
            broadcastError(ErrorCode.TRANSACTION_NO_LONGER_AVAILABLE);
        }

        // Start the Poll Service
        context.startService(new Intent(context, PollServer.class));
        logger.debug(tag, "resumeTransactionHandler() - Polling service Started...");

    }

    /**
     * Store by QrCode Handler
     */
    private void storeByQrCodeHandler(Document document) {
        logger.warn(tag);
        Element resultTag = (Element) document.getElementsByTagName("StoreLookup").item(0);
        String result = getResult(resultTag);

        if (isSuccess(result)) {
            // set all the attributes to the map
            NamedNodeMap attributes = resultTag.getAttributes();
            // Every StoreLookup attribute is copied verbatim, including Result itself.
            HashMap<String, String> hashMap = new HashMap<String, String>();
            for (int i = 0; i < attributes.getLength(); i++) {
                Node attribute = attributes.item(i);
                hashMap.put(attribute.getNodeName(), attribute.getNodeValue());
            }

            // publish isDemoBundle if needed
            if (hashMap.get("Demo") != null) {
                // Store whether or not this bundle is a demo
                session.setDemo(hashMap.get("Demo").toLowerCase().equals("yes"));
            }

            // Check for site ordering state - if it's not equal to PublicLive, track the lab view
            if (hashMap.get("SiteOrderingState") != null) {
                // Any value other than exactly "PublicLive" records the lab view. An absent
                // attribute records nothing.
                if (!hashMap.get("SiteOrderingState").equals("PublicLive")) {
                    statsTracker.sendView(TrackingTypes.ScreenName.LAB_VIEW);
                }
            }

            // Order matters: attributes, then prepareStore, then payment specs, and onStoreLoaded
            // last. That way the download broadcast goes out only after the store data is already
            // in the session.
            session.setStoreAttributes(hashMap);

            session.prepareStore();

            // Load payment specs
            NodeList paymentSpecList = document.getElementsByTagName("AcceptedPayment");
            List<PaymentSpec> payments = new ArrayList<PaymentSpec>();
            for (int i = 0; i < paymentSpecList.getLength(); i++) {
                PaymentSpec payment = new PaymentSpec();
                HashMap<String, String> attributeHashMap = new HashMap<String, String>();

                // Create payment spec object
                Element paymentElement = (Element) paymentSpecList.item(i);
                NamedNodeMap paymentAttributes = paymentElement.getAttributes();
                for (int j = 0; j < paymentAttributes.getLength(); j++) {
                    Node attribute = paymentAttributes.item(j);
                    attributeHashMap.put(attribute.getNodeName(), attribute.getNodeValue());
                }
                payment.setAttributes(attributeHashMap);
                payment.setName(attributeHashMap.get("Name"));

                // Get Validation Rule node list
                NodeList validationRuleList = paymentElement.getElementsByTagName("ValidationRule");
                for (int j = 0; j < validationRuleList.getLength(); j++) {
                    Element validationRuleElement = (Element) validationRuleList.item(j);
                    NamedNodeMap validationAttributes = validationRuleElement.getAttributes();
                    HashMap<String, String> validationMap = new HashMap<String, String>();
                    for (int k = 0; k < validationAttributes.getLength(); k++) {
                        Node attribute = validationAttributes.item(k);
                        validationMap.put(attribute.getNodeName(), attribute.getNodeValue());
                    }
                    payment.addValidationRule(validationMap);
                }
                payments.add(payment);
            }
            logger.debug(tag, "storeByQrCodeHandler() - payment specs loaded");

            // Store the payment specs and broadcast download graphics and files
            session.setPaymentSpecs(payments);
            onStoreLoaded();

        } else {
            ErrorCode errorCode = ErrorMessages.parseErrorCode(result);

            statsTracker.sendEvent(
                    TrackingTypes.Category.WEB_SERVER,
                    TrackingTypes.Event.WS_ERROR_RESPONSE,
                    (command + " - " + errorCode.name()),
                    0L);

            broadcastError(errorCode);
        }
    }

    /**
     * Store by Pump Handler
     */
    private void storeByPumpHandler(Document document) {
        logger.warn(tag);
        Element resultTag = (Element) document.getElementsByTagName("StoreLookup").item(0);
        String result = getResult(resultTag);

        if (isSuccess(result)) {
            // set all the attributes to the map
            NamedNodeMap attributes = resultTag.getAttributes();
            HashMap<String, String> hashMap = new HashMap<String, String>();
            for (int i = 0; i < attributes.getLength(); i++) {
                Node attribute = attributes.item(i);
                hashMap.put(attribute.getNodeName(), attribute.getNodeValue());
            }

            // publish isDemoBundle if needed
            if (hashMap.get("Demo") != null) {
                // Store whether or not this bundle is a demo
                session.setDemo(hashMap.get("Demo").toLowerCase().equals("yes"));
            }

            // Check for site ordering state - if it's not equal to PublicLive, track the lab view
            if (hashMap.get("SiteOrderingState") != null) {
                if (!hashMap.get("SiteOrderingState").equals("PublicLive")) {
                    statsTracker.sendView(TrackingTypes.ScreenName.LAB_VIEW);
                }
            }

            session.setStoreAttributes(hashMap);

            session.prepareStore();

            // Broadcast download graphics and files
            onStoreLoaded();

        } else {
            // Error Handling
            ErrorCode errorCode = ErrorMessages.parseErrorCode(result);

            statsTracker.sendEvent(
                    TrackingTypes.Category.WEB_SERVER,
                    TrackingTypes.Event.WS_ERROR_RESPONSE,
                    (command + " - " + errorCode.name()),
                    0L);

            broadcastError(errorCode);
        }
    }

    // Broadcasts the download graphics and files intent on a background thread
    private void broadcastDownloadGraphics() {
        // Broadcasts on a separate thread so the main thread returns at once. A failure inside is
        // reported as APPLICATION_ERROR.
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    Intent intent = new Intent("download graphics and files");
                    sendAppBroadcast(intent);
                    logger.debug(tag, "Broadcast intent graphics....");
                } catch (Exception ex) {
                    broadcastError(ErrorCode.APPLICATION_ERROR);
                }
            }
        };
        thread.start();
    }

    private void onStoreLoaded() {
        if (!session.isDemoMode()) {
            this.broadcastDownloadGraphics();

        } else {
            this.broadcastDownloadGraphics();
        }
    }

    /**
     * Start Transaction Handler
     */
    private void startTransactionHandler(Document document) {
        logger.warn(tag);

        // Get the response node list
        NodeList nList = document.getElementsByTagName("StartTransactionResponse");

        // Check to stop if response is empty
        if (nList.getLength() == 0) {
            ErrorCode errorCode = ErrorCode.APPLICATION_ERROR;

            statsTracker.sendEvent(
                    TrackingTypes.Category.WEB_SERVER,
                    TrackingTypes.Event.WS_ERROR_RESPONSE,
                    (command + " - " + errorCode.name()),
                    0L);

            statsTracker.sendEvent(
                    TrackingTypes.Category.TRANSACTION,
                    TrackingTypes.Event.CANCEL_TRANSACTION,
                    (command + " - " + errorCode.name()),
                    0L);

            broadcastError(errorCode);
        } else {
            Element element = (Element) nList.item(0);
            String result = getResult(element);

            // Error handling
            if (isSuccess(result)) {
                logger.debug(tag, "Transaction started");
                // Get values from XML doc as strings
                String transactionNumber = element.getAttribute("TransactionNumber");
                String customerId = element.getAttribute("CustomerId");

                if (!transactionNumber.equals(null) && !customerId.equals(null)) {
                    // Create hash Map
                    HashMap<String, String> auth = new HashMap<String, String>();

                    // Put the values into the hash Map
                    auth.put("TransactionNumber", transactionNumber);
                    auth.put("CustomerId", customerId);

                    // Set the transaction ID to the transaction session data member
                    session.setTransactionInfo(auth);

                    // Broadcast that the transaction has started
                    Intent intent = new Intent("Transaction has started");
                    sendAppBroadcast(intent);
                    logger.debug(tag, "startTransactionHandler() - broadcast transaction started...");
                } else {
                    // Send event analytics
                    statsTracker.sendEvent(
                            TrackingTypes.Category.TRANSACTION,
                            TrackingTypes.Event.CANCEL_TRANSACTION,
                            (command + " - " + ErrorCode.GenericError.name()),
                            0L);

                    // Broadcast error
                    broadcastError(ErrorCode.GenericError);
                }
            } else {
                // Error Handling
                ErrorCode errorCode = ErrorMessages.parseErrorCode(result);

                statsTracker.sendEvent(
                        TrackingTypes.Category.WEB_SERVER,
                        TrackingTypes.Event.WS_ERROR_RESPONSE,
                        (command + " - " + errorCode.name()),
                        0L);

                statsTracker.sendEvent(
                        TrackingTypes.Category.TRANSACTION,
                        TrackingTypes.Event.CANCEL_TRANSACTION,
                        (command + " - " + errorCode.name()),
                        0L);

                broadcastError(errorCode);
            }
        }
    }

    /**
     * PollHandler
     */
    private void pollHandler(Document document) {
        logger.warn(tag);

        // Create a web response list for polling
        NodeList responseList = document.getElementsByTagName("PollResponse");

        // Check to stop if response is empty
        if (responseList.getLength() == 0) {

            // The response list is 0. No authComplete, fuelingComplete, or askYesNo
            logger.debug(tag, "pollHandler() nodelist empty - broadcasting a new poll");
            schedulePoll();

        } else {

            Element element = (Element) responseList.item(0);
            String result = getResult(element);

            if (!isSuccess(result)) {
                // Error Handling
                ErrorCode errorCode = ErrorMessages.parseErrorCode(result);

                statsTracker.sendEvent(
                        TrackingTypes.Category.WEB_SERVER,
                        TrackingTypes.Event.WS_ERROR_RESPONSE,
                        (command + " - " + errorCode.name()),
                        0L);

                broadcastError(errorCode);
            } else {
                logger.debug(tag, "pollHandler() - Poll complete");

                // These lookups search the whole document, not only inside PollResponse, so a
                // matching element anywhere in the response counts.
                NodeList authCompleteList = document.getElementsByTagName("AuthComplete");
                NodeList fuelingCompleteList = document.getElementsByTagName("FuelingComplete");
                NodeList askYesNoList = document.getElementsByTagName("AskYesNoQuestion");
                NodeList askNumericList = document.getElementsByTagName("AskNumericQuestion");
                NodeList transactionSummaryList = document.getElementsByTagName("TransactionSummary");
                NodeList abortTransactionList = document.getElementsByTagName("AbortTransaction");
                NodeList transactionLineItemSummaryList = document.getElementsByTagName("TransactionLineItemSummary");
                NodeList cancelQuestionList = document.getElementsByTagName("CancelQuestion");

                // Precedence when a poll succeeds: with no known child element, poll again. A
                // TransactionLineItemSummary wins over everything else in the same response, and
                // any abort, auth, fueling, summary or question in that response is then ignored.
                // Otherwise the abort is handled first, then auth or fueling, then receipt and
                // questions.
                if ((authCompleteList.getLength()
                        + fuelingCompleteList.getLength()
                        + transactionSummaryList.getLength()
                        + askYesNoList.getLength()
                        + askNumericList.getLength()
                        + abortTransactionList.getLength()
                        + cancelQuestionList.getLength()
                        + transactionLineItemSummaryList.getLength()
                ) == 0) {

                    logger.debug(tag, "pollHandler() results 0 - broadcasting a new poll");
                    schedulePoll();

                } else if (transactionLineItemSummaryList.getLength() != 0) {

                    // Create objects and parse XML
                    Element lineItemSummaryElement = ((Element) transactionLineItemSummaryList.item(0));
                    NodeList lineItemsList = lineItemSummaryElement.getElementsByTagName("LineItems");

                    // Object to hold the line item summary
                    LineItemSummary summary = new LineItemSummary();
                    List<LineItemSummary.LineItem> items = new ArrayList<LineItemSummary.LineItem>();

                    // Check if the lineItemLIst is not 0
                    if (lineItemsList.getLength() != 0) {

                        // Get a node list of the line items
                        NodeList lineItems = ((Element) lineItemsList.item(0)).getElementsByTagName("LineItem");

                        // Get the line items
                        for (int i = 0; i < lineItems.getLength(); i++) {
                            // Get a line item Element
                            Element li = (Element) lineItems.item(i);

                            // Create LineItem object
                            LineItemSummary.LineItem lineItem = new LineItemSummary.LineItem();

                            // Set properties
                            lineItem.setLineItemNumber(Integer.parseInt(li.getAttributes().getNamedItem("LineItemNumber").getNodeValue()));
                            lineItem.setName(li.getAttributes().getNamedItem("Name").getNodeValue());
                            lineItem.setExtendedPrice(Double.parseDouble(li.getAttributes().getNamedItem("ExtendedPrice").getNodeValue()));
                            lineItem.setUnitPrice(Double.parseDouble(li.getAttributes().getNamedItem("UnitPrice").getNodeValue()));
                            lineItem.setQuantity(Double.parseDouble(li.getAttributes().getNamedItem("Quantity").getNodeValue()));
                            lineItem.setMobileLineNumber(Integer.parseInt(li.getAttributes().getNamedItem("MobileLineNumber").getNodeValue()));
                            lineItem.setItemType(li.getAttributes().getNamedItem("ItemType").getNodeValue());
                            lineItem.setOriginalUnitPrice(Double.parseDouble(li.getAttributes().getNamedItem("OriginalUnitPrice").getNodeValue()));
                            lineItem.setParentLineItemNumber(Integer.parseInt(li.getAttributes().getNamedItem("ParentLineItemNumber").getNodeValue()));
                            lineItem.setAffectsTotal(Boolean.parseBoolean(li.getAttributes().getNamedItem("AffectsTotal").getNodeValue()));

                            // Add to line items list
                            items.add(lineItem);
                        }
                    }

                    // Add to summary
                    summary.setLineItems(items);

                    // Set the line item summary to the session
                    session.setLineItemSummary(summary);
                    logger.debug(tag, "pollHandler() transactionLineItemSummary - broadcasting a new poll");
                    schedulePoll();

                } else {
                    // If the abortTransactionList is not 0
                    if (abortTransactionList.getLength() != 0) {
                        // Get the abort reason
                        Element item = (Element) abortTransactionList.item(0);
                        // AbortReason must be a decimal integer. A missing attribute reads as ""
                        // and, like any non-numeric text, falls back to GenericError. An abort
                        // does not stop processing: auth, fueling, receipt and question handling
                        // below still run.
                        String abortReason = item.getAttribute("AbortReason");
                        try {
                            broadcastError(ErrorMessages.fromErrorCode(Integer.parseInt(abortReason)));
                        } catch (Exception ex) {
                            // Just show a generic error
                            broadcastError(ErrorCode.GenericError);
                        }
                    }

                    // Check if we need to pump authorize or fuel
                    if (authCompleteList.getLength() != 0) {
                        NamedNodeMap attributes = ((Element) authCompleteList.item(0)).getAttributes();
                        HashMap<String, String> authCompleteHashMap = new HashMap<String, String>();
                        for (int i = 0; i < attributes.getLength(); i++) {
                            Node attribute = attributes.item(i);
                            authCompleteHashMap.put(attribute.getNodeName(), attribute.getNodeValue());
                        }

                        // Change transaction session State
                        session.setAuthComplete(authCompleteHashMap);

                        // Send broadcast intent for auth complete
                        Intent intent = new Intent("Auth complete");
                        sendAppBroadcast(intent);
                        logger.debug(tag, "pollHandler() authComplete - broadcasting a new poll");
                        schedulePoll();

                    } else if (fuelingCompleteList.getLength() != 0) {
                        logger.debug(tag, "pollHandler() - Fueling complete");

                        // Get Fueling complete attributes
                        NamedNodeMap attributes = ((Element) fuelingCompleteList.item(0)).getAttributes();
                        HashMap<String, String> fuelingCompleteHashMap = new HashMap<String, String>();
                        for (int i = 0; i < attributes.getLength(); i++) {
                            Node attribute = attributes.item(i);
                            fuelingCompleteHashMap.put(attribute.getNodeName(), attribute.getNodeValue());
                        }

                        // Change transaction session data members
                        session.setFuelingComplete(fuelingCompleteHashMap);
                        // The fueled flag and the attributes are stored before the broadcast, so
                        // receivers already see them.
                        session.setFueled(true);

                        // Broadcast that fueling is done
                        logger.warn(tag, "From pollHandler() sending fueling complete");
                        Intent intent = new Intent("fueling complete");
                        sendAppBroadcast(intent);

                        logger.debug(tag, "pollHandler() fuelingComplete - broadcasting a new poll");
                        schedulePoll();

                    } else {
                        // Check if the transactionSummary is not zero
                        if (transactionSummaryList.getLength() != 0) {
                            logger.debug(tag, "pollHandler() - Transaction finalized");
                            Element transactionSummarItemElement = (Element) transactionSummaryList.item(0);

                            // Capture the transaction total in cents
                            String total = transactionSummarItemElement.getAttribute("TransactionTotalInCents");

                            // Put the total into the total session data member
                            session.setTransactionTotal(total);

                            // Build the receipt text
                            String receiptLine = "";

                            // Get a node list of the receipt lines
                            NodeList rl = ((Element) transactionSummaryList.item(0)).getElementsByTagName("ReceiptLine");

                            // Iterate over the node list
                            for (int i = 0; i < rl.getLength(); i++) {
                                Element receiptLineItem = (Element) rl.item(i);
                                // Only the first child node of each ReceiptLine is used, and every
                                // line is prefixed with CRLF. For example, lines "A", empty, "B"
                                // give "\r\nA\r\n\r\nB\r\n\r\n". An empty element has no child and
                                // adds only the CRLF.
                                NodeList children = receiptLineItem.getChildNodes();
                                final Node child = children.item(0);
                                if (child == null) {
                                    receiptLine = receiptLine + "\r\n";
                                } else {
                                    receiptLine = receiptLine + "\r\n" + child.getNodeValue();
                                }
                            }

                            // Append some new lines to the receipt
                            receiptLine = receiptLine + "\r\n\r\n";

                            // Put the newly formatted receipt into the receiptLine data member
                            session.setReceiptText(receiptLine);

                            // Broadcast that the receipt is ready to be viewed
                            Intent intent = new Intent("show receipt");
                            sendAppBroadcast(intent);
                        }

                        // Check if we need to ask any questions
                        if (askYesNoList.getLength() != 0) {
                            logger.debug(tag, "pollHandler() - yes no question...");

                            // Question, QuestionType and QuestionID are required; a missing one
                            // makes getNamedItem return null and throws.
                            String questionText = askYesNoList.item(0).getAttributes().getNamedItem("Question").getNodeValue();
                            String questionType = askYesNoList.item(0).getAttributes().getNamedItem("QuestionType").getNodeValue();
                            String questionId = askYesNoList.item(0).getAttributes().getNamedItem("QuestionID").getNodeValue();

                            // Create a hash map of the question
                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put("QuestionText", questionText);
                            map.put("QuestionType", questionType);
                            map.put("QuestionID", questionId);

                            // Set the askYesNo hash map to the transaction session
                            session.setYesNoQuestion(map);

                            Intent intent = new Intent("asked YesNo");
                            sendAppBroadcast(intent);
                            logger.debug(tag, "pollHandler() askYesNo - broadcasting a new poll");
                            schedulePoll();

                        } else if (askNumericList.getLength() != 0) {
                            logger.debug(tag, "pollHandler() - askNumeric question...");

                            // Get values from the XML
                            String questionText = askNumericList.item(0).getAttributes().getNamedItem("Question").getNodeValue();
                            String questionType = askNumericList.item(0).getAttributes().getNamedItem("QuestionType").getNodeValue();
                            String questionId = askNumericList.item(0).getAttributes().getNamedItem("QuestionID").getNodeValue();
                            // MinDigits, MaxDigits and Masked are passed on as raw strings,
                            // unparsed and unchecked.
                            String minDigits = askNumericList.item(0).getAttributes().getNamedItem("MinDigits").getNodeValue();
                            String maxDigits = askNumericList.item(0).getAttributes().getNamedItem("MaxDigits").getNodeValue();
                            String isMasked = askNumericList.item(0).getAttributes().getNamedItem("Masked").getNodeValue();

                            // Create a hash map of the question
                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put("QuestionText", questionText);
                            map.put("MinDigits", minDigits);
                            map.put("MaxDigits", maxDigits);
                            map.put("QuestionType", questionType);
                            map.put("QuestionID", questionId);
                            map.put("Masked", isMasked);

                            // Set the askNumericHashMap in the transaction session data member
                            session.setNumericQuestion(map);
                            Intent intent = new Intent("asked numeric");
                            sendAppBroadcast(intent);
                            logger.debug(tag, "pollHandler() askNumeric - broadcasting a new poll");
                            schedulePoll();
                        } else if (cancelQuestionList.getLength() != 0) {

                            String questionId = cancelQuestionList.item(0).getAttributes().getNamedItem("QuestionID").getNodeValue();

                            // Create  Intent to send to the Activity
                            Intent intent = new Intent("Cancel question");
                            intent.putExtra("questionID", questionId);
                            sendAppBroadcast(intent);
                            schedulePoll();
                        }
                    }
                }
            }
        }
    }

    /**
     * AnswerNumeric Handler
     */
    private void answerNumericHandler(Document document) {
        logger.warn(tag);
        // The element is looked up by the command string itself, unlike the other handlers, which
        // use a fixed tag name.
        String result = getResult((Element) document.getElementsByTagName(Commands.AnswerType.ANSWER_NUMERIC.getCommand()).item(0));

        //Error handling
        if (!isSuccess(result)) {
            ErrorCode errorCode = ErrorMessages.parseErrorCode(result);

            statsTracker.sendEvent(
                    TrackingTypes.Category.WEB_SERVER,
                    TrackingTypes.Event.WS_ERROR_RESPONSE,
                    (command + " - " + errorCode.name()),
                    0L);

            broadcastError(errorCode);
        }
    }

    /**
     * Answer YesNo Handler
     */
    private void answerYesNoHandler(Document document) {
        logger.warn(tag);
        String result = getResult((Element) document.getElementsByTagName("AnswerYesNo").item(0));

        // Error handling
        if (!isSuccess(result)) {
            ErrorCode errorCode = ErrorMessages.parseErrorCode(result);

            statsTracker.sendEvent(
                    TrackingTypes.Category.WEB_SERVER,
                    TrackingTypes.Event.WS_ERROR_RESPONSE,
                    (command + " - " + errorCode.name()),
                    0L);

            broadcastError(errorCode);
        }
    }

    /**
     * Email Receipt Handler
     */
    private void emailReceiptHandler(Document document) {
        logger.warn(tag);

        // Get node to see if response is empty
        NodeList nList = document.getElementsByTagName("EmailReceipt");

        // A missing element and a non-success result both become ERROR_SENDING_EMAIL, and the
        // server's own code is not used.
        if (nList.getLength() == 0) {
            ErrorCode errorCode = ErrorCode.ERROR_SENDING_EMAIL;

            statsTracker.sendEvent(
                    TrackingTypes.Category.WEB_SERVER,
                    TrackingTypes.Event.WS_ERROR_RESPONSE,
                    (command + " - " + errorCode.name()),
                    0L);

            // Broadcast error
            broadcastError(errorCode);
        } else {
            // Get value of result  element
            Element resultTag = (Element) nList.item(0);
            String result = getResult(resultTag);

            if (!isSuccess(result)) {
                ErrorCode errorCode = ErrorCode.ERROR_SENDING_EMAIL;

                statsTracker.sendEvent(
                        TrackingTypes.Category.WEB_SERVER,
                        TrackingTypes.Event.WS_ERROR_RESPONSE,
                        (command + " - " + errorCode.name()),
                        0L);

                // Broadcast error
                broadcastError(errorCode);
            }
        }
    }

    /**
     * Print Receipt At Pump Handler
     */
    private void printReceiptAtPumpHandler(Document document) {
        logger.warn(tag);

        // Get node to see if response is empty
        NodeList nList = document.getElementsByTagName("PrintReceiptAtPump");
        if (nList.getLength() == 0) {
            // Broadcast error
            broadcastError(ErrorCode.APPLICATION_ERROR);
        } else {
            Element resultTag = (Element) nList.item(0);
            getResult(resultTag);
        }
    }

    /**
     * Sell Item Handler
     */
    private void sellItemHandler(Document document) {
        logger.warn(tag);

        // Get node list to check if response is empty
        NodeList nList = document.getElementsByTagName("SellItemResponse");
        if (nList.getLength() == 0) {
            ErrorCode errorCode = ErrorCode.APPLICATION_ERROR;

            statsTracker.sendEvent(
                    TrackingTypes.Category.WEB_SERVER,
                    TrackingTypes.Event.WS_ERROR_RESPONSE,
                    (command + " - " + errorCode.name()),
                    0L);

            // Broadcast error
            broadcastError(errorCode);
        } else {
            Element sellItemElement = (Element) nList.item(0);
            String result = getResult(sellItemElement);

            Intent intent = new Intent("Sell Item response");

            if (isSuccess(result)) {

                intent.putExtra("success", true);

                String returnedSerialNumber = sellItemElement.getAttribute("SerialNumber");
                // MobileLineNumber is required on success. A missing attribute reads as "" and
                // throws NumberFormatException, which nothing here catches.
                int mLinenumber = Integer.parseInt(sellItemElement.getAttribute("MobileLineNumber"));

                intent.putExtra("mobileLineNumber", mLinenumber);

                // The serialNumber extra is added only when it is non-empty, so receivers must
                // treat its absence as no serial.
                if (returnedSerialNumber != null && !returnedSerialNumber.equals("")) {
                    // Add serial number to the intent
                    intent.putExtra("serialNumber", returnedSerialNumber);
                }
            } else {

                // Get the errorCode
                ErrorCode errorCode = ErrorMessages.parseErrorCode(result);

                //  Send event analytics tracking
                statsTracker.sendEvent(
                        TrackingTypes.Category.ITEM,
                        TrackingTypes.Event.ERROR_SELL_ITEM,
                        errorCode.name(),
                        0L);

                // Get the returned line number if failure
                int returnedLineNum = Integer.parseInt(getLineNumber(sellItemElement));

                intent.putExtra("success", false);
                intent.putExtra("mobileLineNumber", returnedLineNum);
                intent.putExtra("errorCode", errorCode);
            }

            // Broadcast intent
            sendAppBroadcast(intent);
            logger.debug(tag, "sellItemHanlder() - broadcast Sell Item response");
        }
    }

    /**
     * Remove Item Handler
     */
    private void removeItemHandler(Document document) {
        logger.warn(tag);

        NodeList nList = document.getElementsByTagName("RemoveItemTransaction");

        if (nList.getLength() == 0) {
            broadcastError(ErrorCode.APPLICATION_ERROR);
        } else {
            Element removeItemElement = (Element) nList.item(0);
            String result = getResult(removeItemElement);

            Intent intent = new Intent("Remove Item response");

            // Parsed before the result is checked. A failed removal may come without
            // MobileLineNumber; the line is then the one the request named.
            int returnedLineItem = Integer.parseInt(getLineNumber(removeItemElement));

            if (isSuccess(result)) {
                String message = "Successful removal: " + returnedLineItem;
                logger.warn(tag, message);

                // Remove the line item from the session
                session.removeSaleItem(returnedLineItem);

                intent.putExtra("success", true);

                // Send the MLN back
                intent.putExtra("mobileLineNumber", returnedLineItem);
            } else {
                String message = "Not successful removal: " + returnedLineItem;
                logger.warn(tag, message);

                // Get the errorCode
                ErrorCode errorCode = ErrorMessages.parseErrorCode(result);

                intent.putExtra("success", false);

                // Send the MLN back
                intent.putExtra("mobileLineNumber", returnedLineItem);

                // Send the reason for the problem
                intent.putExtra("errorCode", errorCode);
            }

            // Send the broadcast
            sendAppBroadcast(intent);
            logger.debug(tag, "removeItemHandler() - Remove Item response");
        }
    }

    /**
     * @param document - Finalize Transaction handler
     */
    private void finalizeTransactionHandler(Document document) {
        logger.warn(tag);
        logger.debug(tag, "Transaction Successful, get receipt via Poll");
        // The finalize response body is not inspected. The receipt arrives later through a poll's
        // TransactionSummary.
        schedulePoll();
    }

    /**
     * Method Use to parse the given string into an readable XML Document (Dom).
     */
    private Document parseXml(String in) {
        // The default factory is not namespace-aware, so tag lookups match the literal name,
        // including any prefix.
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        Document dom = null;
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(in));
            // A parse failure leaves dom null, which handleResponse reports as APPLICATION_ERROR.
            dom = db.parse(is);

        } catch (Exception e) {
            logger.info(tag, "Error Parsing XML response from server");
        }
        return dom;
    }

    /**
     * The response's MobileLineNumber, or the request's when the response has none.
     */
    private String getLineNumber(Element element) {
        if (!element.hasAttribute("MobileLineNumber")) {
            for (NameValuePair pair : parameters) {
                if (pair.getName().equals("MobileLineNumber")) {
                    return pair.getValue();
                }
            }
        }
        return element.getAttribute("MobileLineNumber");
    }

    /**
     * Generic error Broadcast
     */
    private void broadcastError(ErrorCode errorCode) {
        logger.warn(tag);
        logger.info(tag, "Error -" + errorCode.name());

        // All errors share this one action, and receivers tell them apart by the errorCode extra.
        Intent intent = new Intent("congo failure");
        intent.putExtra("isError", true);
        intent.putExtra("errorCode", errorCode);
        sendAppBroadcast(intent);
    }

    /**
     * Sends a broadcast that is delivered only to receivers within this application
     */
    private void sendAppBroadcast(Intent intent) {
        // Setting the package limits delivery to receivers in this application.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Schedule the polls
     */
    private void schedulePoll() {
        // Each call creates a new Timer with its own thread and replaces the field; the task fires
        // once, after 1000 ms. It only broadcasts a request for the next poll and does not send
        // it.
        pollTimer = new Timer();
        pollTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Broadcast the next poll
                Intent intent = new Intent("Next Poll");

                sendAppBroadcast(intent);
            }
        }, 1000);
    }


}
