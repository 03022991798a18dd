package com.norsarel.conveniencego.webservice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.TextView;

import com.norsarel.conveniencego.R;
import com.norsarel.conveniencego.core.error.ServiceException;
import com.norsarel.conveniencego.core.model.CompanyInfo;
import com.norsarel.conveniencego.remote.ContentResult;
import com.norsarel.conveniencego.remote.MobileApi;
import com.norsarel.conveniencego.session.DiagnosticLogger;
import com.norsarel.conveniencego.session.FileHelper;
import com.norsarel.conveniencego.appstate.AppController;
import com.norsarel.conveniencego.data.Manifest;
import com.norsarel.conveniencego.util.MenuData;
import com.norsarel.conveniencego.util.SequenceNumbers;
import com.norsarel.conveniencego.analytics.TrackingTypes.Timer;
import com.norsarel.conveniencego.analytics.AnalyticsManager;
import com.norsarel.conveniencego.common.ImageCache;
import com.norsarel.conveniencego.xml.ManifestHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * A class used to work out what files we need to
 * download from the remote CongoService and
 * to download / read / write locally from / to the device
 *
 *
 */
public class MenuDownloadTask extends AsyncTask<Object, Integer, Void> {
    private DiagnosticLogger logger = DiagnosticLogger.getInstance();
    private final String logTag = MenuDownloadTask.class.getSimpleName();
    private Activity activity;
    private boolean finished;
    private AppController appConfig;
    private AnalyticsManager statsTracker;
    private MobileApi contentService;
    private int statusViewId;
    private FileHelper fileStore;

    public MenuDownloadTask(Activity theactivity) {
        activity = theactivity;
        appConfig = AppController.getInstance();
        finished = false;
        statsTracker = AnalyticsManager
                .getInstance(activity);
        contentService = appConfig.getMobileApi();

        fileStore = FileHelper.getInstance(appConfig.getContext());
    }

    protected Void doInBackground(Object... params) {
        logger.warn(logTag);
        // Start up the progress tracking
        statsTracker.startTimer(Timer.DOWNLOADING_MANIFEST_FILES,
                System.currentTimeMillis());

        String companyCode; // the company code we're looking at
        String projectRoot; // the root directory of the asset data files

        projectRoot = (String) params[1];

        // The id of the View in the activity to use to update the message
        statusViewId = (Integer) params[2];

        String serverAddress = appConfig.getServerAddress();

        Context ctx = appConfig.getContext();
        String prefName = appConfig.getPreferencesName();
        SharedPreferences preferences = ctx.getSharedPreferences(prefName, Context.MODE_PRIVATE);

        CompanyInfo info = appConfig.getCompanyInfo();
        HashMap<String, String> storeInfo = appConfig.getStoreInfo();
        companyCode = info.getCompanyCode();

        if ( (storeInfo != null) && !storeInfo.isEmpty() ) {
            if (storeInfo.get("StoreKey") != null) {
                saveMenuData(serverAddress, storeInfo.get("StoreKey"));
            }
        }

        fetchManifest(companyCode, serverAddress, projectRoot, preferences);

        logger.debug(logTag, "Done downloading files");
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        finishDownload(result);
    }

    protected void finishDownload(Void result) {
        super.onPostExecute(result);
        // Stop the progress tracking
        statsTracker.stopTimer(Timer.DOWNLOADING_MANIFEST_FILES,
                System.currentTimeMillis());

        logger.debug(logTag, "Broadcast done with files");

        // Let the UI know that we're done with the files
        Intent intent = new Intent("Done downloading files");
        activity.sendBroadcast(intent);


        finished = true;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        logger.debug(logTag, "The FileManagerTask has been canceled...");
    }

    @Override
    protected void onProgressUpdate(Integer... params) {
        showProgress(params);
    }

    protected void showProgress(Integer... params) {
        final int progress = params[0];
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Resources resources = activity.getResources();
                String message = resources
                        .getString(R.string.congo_please_wait)
                        + "\n";
                message += resources
                        .getString(R.string.congo_downloading_files)
                        + "\n";
                message += progress
                        + " "
                        + resources
                        .getString(R.string.congo_remaining);

                TextView status = (TextView) activity.findViewById(statusViewId);

                if (status != null) {
                    status.setText(message);
                }

            }
        });
    }

    private void saveMenuData(String serverAddress, String menuKey) {
        File outFile;
        FileOutputStream fout = null;
        InputStream menuDataStream = null;
        InputStream sourceStream = null;

        logger.warn(logTag);

        try {
            menuDataStream = contentService.getMenuConfiguration(menuKey,
                    SequenceNumbers.getUserAgentPrefix(), SequenceNumbers.getSequenceNumber());
            String menuFileName;
            menuFileName = fileStore.joinPath(new String[]{appConfig.getContext().getCacheDir().getAbsolutePath(), appConfig.getCompanyCode(), menuKey});
            fileStore.makeDirectories(true, menuFileName);

            outFile = new File(menuFileName, "menu_data.xml");
            fout = new FileOutputStream(outFile, false);

            fileStore.copy(menuDataStream, fout);
            sourceStream = new FileInputStream(outFile);

            // Set up the parser
            MenuDataParser mdParse = new MenuDataParser(
                    new FileInputStream(outFile));

            // Parse the data
            mdParse.run();
            if (!mdParse.isFinished() || mdParse.isErrored()) {
                throw (new Exception(
                        "Error attempting to parse menu data!"));
            }

            MenuData menuData = mdParse.getMenuData();

            appConfig.setMenuData(menuData);

        } catch (Exception e) {
            Log.e(logTag, "Error getting data from HttpGet", e);
        } finally {
            fileStore.close(menuDataStream);
            fileStore.close(fout);
            fileStore.close(sourceStream);
        }

    }

    /**
     * Find files from the manifest that have not been downloaded, are out-of-date, or that are requested
     *
     * @param serverAddress      The address of the server
     * @param remoteFileNames    The list of files in the manifest
     * @param localFileTypes     The list of asset names provided by the menu configuration
     * @param manifest           The manifest
     * @param localFileDirectory The local file directory
     * @param companyCode        The company code
     * @return a list of download entries containing the remote name of the file, the local name of the file
     * and the last modified timestamp for our local file, or {@code null} if nothing needs to be downloaded
     */
    private List<DownloadEntry> findFilesToDownload(
            String serverAddress,
            List<String> remoteFileNames,
            List<String> localFileTypes,
            Manifest manifest,
            String localFileDirectory,
            String companyCode) {
        logger.warn(logTag);
        List<DownloadEntry> downloadEntries = null;
        String fileNameSuffix;
        logger.debug(logTag, "Identifying files that need to be downloaded");
        for (String fileName : remoteFileNames) {
            logger.debug(logTag, fileName);
            int length = fileName.length();
            fileNameSuffix = fileName.substring(length - 4, length);
            if (!(fileNameSuffix.equals(".png") || fileNameSuffix
                    .equals(".jpg"))) {
                if (isCancelled()) {
                    break;
                }
                continue; // This is not an PNG or JPG file
            }

            boolean inMenu = false;
            // Check the entire list for the configuration information for this file, this is a
            // small performance hit, but the file lists are small
            for (String assetName : localFileTypes) {
                if (fileName.equals(assetName)) {
                    inMenu = true;
                    logger.debug(logTag, fileName + " == " + assetName
                            + " -->  inMenu!");
                }
            }

            JSONObject manifestEntry;
            String localFileName;
            if (fileName.contains("background")) {
                localFileName = localFileDirectory + "/" + companyCode
                        + "/background.jpg";
            } else if (fileName.contains("header")) {
                localFileName = localFileDirectory + "/" + companyCode
                        + "/header.png";
            } else if (fileName.contains("start_screen")) {
                localFileName = localFileDirectory + "/" + companyCode
                        + "/start_screen.png";
            } else if (inMenu) {
                localFileName = localFileDirectory + "/" + companyCode + "/"
                        + fileName;
            } else {
                localFileName = "";
            }

            // Check with the cache manager to see if these files are
            // loaded into memory
            ImageCache cacheManager = ImageCache.getInstance(activity);

            // Do we have this file already?
            boolean alreadyLoaded = false;
            if (fileName.contains("background")
                    && ((cacheManager.getBackgroundId() != 0)
                    || (cacheManager.getBackgroundDrawable() != null))) {
                alreadyLoaded = true;
            } else if (fileName.contains("header")
                    && ((cacheManager.getHeaderId() != 0)
                    || (cacheManager.getHeaderDrawable() != null))) {
                alreadyLoaded = true;
            } else if (fileName.contains("start_screen")
                    && ((cacheManager.getPumpConfirmationId() != 0)
                    || (cacheManager.getPumpConfirmationDrawable() != null))) {
                alreadyLoaded = true;
            }

            if (alreadyLoaded) {
                logger.debug(logTag, "Already loaded... " + localFileName);
            }

            if (!localFileName.equals("")) {
                manifestEntry = manifest.getEntry(fileName);
                if (!alreadyLoaded) {
                    try {
                        long manifestTime = manifestEntry.getLong("UploadTime");

                        long lastModified = fileStore.getLastModified(localFileName);

                        logger.warn(logTag, "lastModified = "
                                + (new Date(lastModified)) + ", manifestTime = "
                                + (new Date(manifestTime)));
                        // The file should be downloaded if the
                        // version on the server has been uploaded later
                        // than the last time we downloaded it.
                        if (lastModified <= manifestTime) {
                            if (downloadEntries == null) {
                                downloadEntries = new ArrayList<>();
                            }
                            downloadEntries.add((new DownloadEntry()).setName(fileName).setLocalPath(localFileName).setLastModified(lastModified));
                        }
                    } catch (JSONException e) {
                        logger.info(logTag,
                                "Error getting upload time from JSON object, so assuming download needed");
                        if (downloadEntries == null) {
                            downloadEntries = new ArrayList<>();
                        }
                        downloadEntries.add((new DownloadEntry()).setName(fileName).setLocalPath(localFileName));
                    }
                }
            }
            if (isCancelled()) {
                break;
            }
        }
        logger.warn(logTag);
        return downloadEntries;
    }

    /**
     * Retrieve the manifest which describes the files we can retrieve and
     * might need to download
     *
     * @param companyCode        The name of the company we're getting files for
     * @param serverAddress      The address of the server
     * @param localFileDirectory The local directory to store the files in
     * @param preferences        The user's application preferences
     */
    private void fetchManifest(String companyCode, String serverAddress, String localFileDirectory, SharedPreferences preferences) {

        String fullUrl = serverAddress + "GetContentManifest?Company="
                + companyCode + "&SequenceNumber="
                + SequenceNumbers.getSequenceNumber();

        DefaultHttpClient httpClient;
        HttpResponse response;
        HttpEntity entity;
        XMLReader reader;

        httpClient = new DefaultHttpClient();


        logger.error(logTag, "Getting File URL - "
                + fullUrl);

        HttpGet httpGet = new HttpGet(fullUrl);
        httpGet.addHeader("Accept", "application/xml");
        if (appConfig.getHostHeader() != null) {
            httpGet.addHeader("Host", appConfig.getHostHeader());
        }

        String httpAgent = SequenceNumbers.getUserAgentPrefix();
        httpClient.getParams().setParameter("http.useragent", httpAgent + System.getProperty("http.agent"));

        try {
            response = httpClient.execute(httpGet);
            int statusCode = response.getStatusLine().getStatusCode();

            if (statusCode == 200) {
                entity = response.getEntity();
                if (entity != null) {
                    SAXParserFactory manifestFactory = SAXParserFactory
                            .newInstance();
                    SAXParser manifestParser;
                    manifestParser = manifestFactory.newSAXParser();
                    reader = manifestParser.getXMLReader();
                    // Never resolve external entities from downloaded content
                    reader.setEntityResolver(new EntityResolver() {
                        @Override
                        public InputSource resolveEntity(String publicId, String systemId) {
                            return new InputSource(new StringReader(""));
                        }
                    });

                    // Set up the XML parser
                    ManifestHandler manifestHandler = new ManifestHandler();
                    reader.setContentHandler(manifestHandler);
                    reader.parse(new InputSource(entity.getContent()));

                    Manifest manifest = manifestHandler.getManifest();

                    Long lastDownload = preferences.getLong("lastDownload", 0);

                    List<DownloadEntry> downloadEntries = findFilesToDownload(serverAddress, manifest.getFileNames(), appConfig.getMenuData().getAssetNames(), manifest, localFileDirectory, companyCode);
                    if (downloadEntries == null) {
                        downloadEntries = new ArrayList<>();
                    }
                    int downloadCount = downloadEntries.size(); // Display how many files are left
                    // to download
                    publishProgress(downloadCount);
                    for (DownloadEntry downloadEntry : downloadEntries) {
                        downloadFile(serverAddress, companyCode, downloadEntry.getName(), downloadEntry.getLocalPath(), downloadEntry.getLastModified(), 0);
                        --downloadCount;
                        publishProgress(downloadCount);
                        if (isCancelled()) {
                            break;
                        }
                    }
                }
            } else {
                logger.error(
                        logTag,
                        "Error " + statusCode + " while retrieving manifest from "
                                + fullUrl);
            }
        } catch (Exception e) {
            logger.info(logTag, "Error Getting Files... ", e);
        }
    }

    /**
     * Helper function to do the work of downloading a single file
     *
     * @param serverAddress      The host for the server
     * @param companyCode        The name of the company we're getting files for
     * @param fileName           Name of the file
     * @param filePath           Path to the location where we will store the download file
     * @param lastDownloadTime   The last time we downloaded the file (in milliseconds)
     * @param statusViewId       The id of the view that we'll use to display status messages
     *                           to the users
     */
    private void downloadFile(String serverAddress,
                              String companyCode, String fileName,
                              String filePath, long lastDownloadTime, int statusViewId) throws ServiceException {
        logger.warn(logTag);
        logger.error(logTag, "serverAddress " + serverAddress
                + ", companyCode = " + companyCode + ", filepath = " + filePath
                + ", lastModified = " + (new Date(lastDownloadTime)));

        InputStream fileReq = null;

        try {
            ContentResult fileRes = contentService.getContent(companyCode, fileName, SequenceNumbers
                    .getUserAgentPrefix(), SequenceNumbers.getSequenceNumber());
            fileReq = fileRes.getStream();
            Date uploadDate = fileRes.getLastModified();
            logger.warn(logTag, "uploadDate = " + uploadDate);

            if (fileReq == null) {
                throw new ServiceException(
                        "Error getting content from the CongoService");
            }

            // Check the timestamp of when the file was downloaded
            // if it's older (earlier) than the upload date,
            // re-download the file to cache
            if (lastDownloadTime <= uploadDate.getTime()) {
                fileStore.copyToFile(fileReq, filePath);

                // Need to set the last modified time
                // so we can compare it against when the version
                // on the server was uploaded
                File savedFile = new File(filePath);
                if ((savedFile != null) && savedFile.exists()) {
                    logger.warn(logTag,
                            "Setting time stamp on file '" + filePath + "': "
                                    + uploadDate);
                    savedFile.setLastModified(uploadDate.getTime());
                }
            } else {
                logger.warn(logTag,
                        "Not downloading because file is up-to-date");
            }

        } catch (IOException e) {
            throw new ServiceException("Error saving the file to disk", e);
        } finally {
            fileStore.close(fileReq);
            logger.info(logTag);
        }
    }

    /**
     * Class to use to pass along information about files
     * that have been downloaded or need to be downloaded
     */
    private class DownloadEntry {
        private String name;
        private String localPath;
        private long lastModified;

        public DownloadEntry setLastModified(long lastModified) {
            this.lastModified = lastModified;
            return this;
        }

        public long getLastModified() {
            return this.lastModified;
        }

        public String getLocalPath() {
            return localPath;
        }

        public DownloadEntry setLocalPath(String localPath) {
            this.localPath = localPath;
            return this;
        }

        public String getName() {
            return name;
        }

        public DownloadEntry setName(String name) {
            this.name = name;
            return this;

        }
    }
}
