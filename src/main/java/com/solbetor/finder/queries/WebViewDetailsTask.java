/*
 * Fetches a web view's details by id: the caller's WebViewByIdRequest is posted to the
 * GetDetailsById endpoint, and the reply is read as a WebViewByIdResponse.
 */
package com.solbetor.finder.queries;

import android.content.Context;

import com.solbetor.finder.listeners.ResponseListener;
import com.solbetor.finder.entities.queries.requests.BaseRequest;
import com.solbetor.finder.entities.queries.requests.WebViewByIdRequest;
import com.solbetor.finder.entities.queries.responses.wrappers.WebViewByIdResponse;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class WebViewDetailsTask extends BaseQuery {
   /**
    * This field is public, static and not final, and getOperationId reads it on every call, so
    * changing it affects all instances.
    */
   public static int requestCode = 545615610;
   private final WebViewByIdRequest webViewRequest;

   public WebViewDetailsTask(Context context, ResponseListener listener, WebViewByIdRequest webViewRequest) {
      super(context, listener);
      this.webViewRequest = webViewRequest;
   }

   protected BaseRequest createRequest() {
      return this.buildRequest();
   }

   protected WebViewByIdRequest buildRequest() {
      return this.webViewRequest;
   }

   protected String getEndpoint(Context ctx) {
      return "/Services/MobileApp/WebViews/GetDetailsById";
   }

   protected int getOperationId() {
      return requestCode;
   }

   protected Type getResponseType() {
      return new TypeToken<WebViewByIdResponse>() {
      }.getType();
   }

   protected String getQueryName() {
      return this.getClass().getSimpleName();
   }
}
