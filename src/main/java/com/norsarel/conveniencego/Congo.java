/*
 * Entry point for a host app. register initializes AppController and then configures it on a new
 * thread from a CongoConfig: context, company, app id and version, image ids and drawables, and
 * profile fields. The listener is told the outcome through a Handler on the main looper of the
 * config's context, so its callbacks run on the main thread. Feature maps each screen to an
 * activity class and action, and builds intents from the context stored in AppController during
 * registration.
 */
package com.norsarel.conveniencego;

import android.content.Intent;
import android.os.Handler;

import com.norsarel.conveniencego.appstate.AppController;
import com.norsarel.conveniencego.common.ImageCache;
import com.norsarel.conveniencego.session.DiagnosticLogger;
import com.norsarel.conveniencego.core.model.CompanyInfo;
import com.norsarel.conveniencego.pap.activities.CongoPAPActivity;
import com.norsarel.conveniencego.pap.activities.PastPurchases;
import com.norsarel.conveniencego.payatpos.activities.PayAtPOSActivity;
import com.norsarel.conveniencego.profile.activities.CongoProfileActivity;
import com.norsarel.conveniencego.status.ConfigStatusResult;
import com.norsarel.conveniencego.status.StatusResult;
import com.norsarel.conveniencego.util.VersionParser;

public class Congo {

    private static DiagnosticLogger logger = DiagnosticLogger.getInstance();
    private final static String className = Congo.class.getName();

    private Congo() {}

    public interface RegistrationListener {

      void onFailure(ConfigStatusResult status);
      void onSuccess(ConfigStatusResult status);

    }

    /**
     * Returns at once; the work happens on the RegistrationThread.
     */
    public static void register(CongoConfig config, RegistrationListener listener){
        ensureInitialized();

        logger.debug(className, "Register()");
        logger.debug(className, "company: " + config.getCompany());
        logger.debug(className, "appId: " + config.getAppId());
        logger.debug(className, config.toString());
        Handler handler = new Handler(config.getContext().getMainLooper());

        new RegistrationThread(config, listener, handler).start();
    }

    /**
     * Calls AppController.init on every call, not only the first.
     */
    public static void ensureInitialized() {
      logger.warn(className);
      AppController.init();
      logger.info(className);
    }

    /**
     * Falls back to "1.0.0" when parsing fails for any reason.
     */
    public static String getVersion(){
        String version = "1.0.0";
        try{
            version = VersionParser.parse("2.3.3.1").getVersionName();
        } catch (Exception e){
            // keeps the default version
        }
        return version;
    }

    private static class RegistrationThread extends Thread {
        private CongoConfig config;
        private RegistrationListener listener;
        private Handler handler;

        public RegistrationThread(CongoConfig config, RegistrationListener listener, Handler handler) {
            this.config = config;
            this.listener = listener;
            this.handler = handler;
        }

        @Override
        public void run() {
            // The context, the registered flag and the config are stored before configureSdk runs.
            // If the listener is null, the result is not reported.
            AppController appController = AppController.getInstance();
            appController.setContext(config.getContext().getApplicationContext());
            appController.setRegistered(true);
            appController.setConfig(this.config);
            boolean success = configureSdk(this.config);
            if(success){
                if(listener != null) {
                    final ConfigStatusResult result = new ConfigStatusResult(StatusResult.StatusCode.Success);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess(result);
                        }
                    });
                }
            } else {
                if(listener != null) {
                    final ConfigStatusResult result = new ConfigStatusResult(StatusResult.StatusCode.SDKNotRegistered);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFailure(result);
                        }
                    });
                }
            }
        }



        /**
         * As written it ends by returning true, so run takes the success branch unless an
         * exception escapes first.
         */
        private static boolean configureSdk(CongoConfig config) {
            AppController controller = AppController.getInstance();

            controller.setCompany(config.getCompany());
            controller.setCompanyInfo(new CompanyInfo(config.getCompany()));
            controller.setAppId(config.getAppId());
            controller.setAppVersion(config.getAppVersion());

            ImageCache cache = controller.getImageCache();

            // The current and default background ids both take the same config value, as do the
            // two header ids.
            cache.setBackgroundId(config.getBackgroundId());
            cache.setDefaultBackgroundId(config.getBackgroundId());
            cache.setHeaderId(config.getHeaderId());
            cache.setDefaultHeaderId(config.getHeaderId());
            cache.setPumpConfirmationId(config.getPumpConfirmationId());

            cache.setBackgroundDrawable(config.getBackgroundDrawable());
            cache.setHeaderDrawable(config.getHeaderDrawable());
            cache.setPumpConfirmationDrawable(config.getPumpConfirmationDrawable());

            // Profile fields are copied only when GA is enabled. They are appended to the
            // controller's lists rather than replacing them.
            if (config.isGaEnabled()) {
                if (config.getOptionalProfileFields() != null) {
                    controller.getOptionalProfileFields().addAll(config.getOptionalProfileFields());
                }
                if (config.getRequiredProfileFields() != null) {
                    controller.getRequiredProfileFields().addAll(config.getRequiredProfileFields());
                }
            }

            return true;
        }
    }



    public enum Feature {

        PAP(CongoPAPActivity.class, "com.norsarel.conveniencego.action.pap.START"),
        PAR(PayAtPOSActivity.class, "com.norsarel.conveniencego.action.par.START"),
        PREVIOUS_PURCHASES(PastPurchases.class, "com.norsarel.conveniencego.action.pastpurchases.START"),
        PROFILE(CongoProfileActivity.class,"com.norsarel.conveniencego.action.profile.START");

        private Class<?> activityClass;
        private String action;

        private Feature(Class<?> clazz, String action) {
            this.activityClass = clazz;
            this.action = action;
        }

        /**
         * Uses the context set by registration, so it is meant to be called after register has
         * run.
         */
        public Intent createIntent() {
            Intent intent = new Intent(AppController.getInstance().getContext(),activityClass);
            intent.setAction(action);
            return intent;
        }

        public String getAction() {
            return action;
        }


    }

}
