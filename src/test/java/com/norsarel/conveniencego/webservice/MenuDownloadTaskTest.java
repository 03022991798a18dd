/*
 * Drives pay-at-pump from the launch intent to pump verification, then checks what the download
 * step left behind. The company is registered and the site server started first, because the first
 * screen begins its work as soon as it is set up. Each screen is built by hand from the intent the
 * previous one fired, since Robolectric does not start activities by itself. The assertions then
 * read the shared AppController singleton and the cache directory, where downloads go into a
 * folder named by the company's file prefix.
 */
package com.norsarel.conveniencego.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.norsarel.conveniencego.Congo;
import com.norsarel.conveniencego.appstate.AppController;
import com.norsarel.conveniencego.core.model.CompanyInfo;
import com.norsarel.conveniencego.pap.activities.CongoPAPActivity;
import com.norsarel.conveniencego.pap.activities.VerifyPump;
import com.norsarel.conveniencego.pap.activities.WaitViewScan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Instant;

import standin.CongoSiteServer;

/**
 * Pay at pump for a store and pump given by the host app: the company info (GetCompanyInfo), the
 * store lookup by pump, then the download step against the mobile API stand-in: the store's menu
 * (GetMenuConfiguration), the content manifest and the files it lists (GetContentManifest,
 * GetContent), ending with "Done downloading files" and the pump check.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuDownloadTaskTest {

    @Test
    public void pumpGivenByNumberLoadsTheCompanyThenTheStoreMenuAndItsImages() throws Exception {
        CompanyInfoTaskTest.register("SOLBETOR");
        CongoSiteServer.start();
        Intent start = Congo.Feature.PAP.createIntent().putExtra("STORE_ID", "4711").putExtra("PUMP_NUM", "3");
        // setup() runs create, start and resume, so the first screen begins its work here with the
        // store and pump extras.
        Activity pap = Robolectric.buildActivity(CongoPAPActivity.class, start).setup().get();
        Intent wait = CompanyInfoTaskTest.waitForNextActivity(pap);
        assertEquals(WaitViewScan.class.getName(), wait.getComponent().getClassName());
        Activity scan = Robolectric.buildActivity(WaitViewScan.class, wait).setup().get();
        Intent next = CompanyInfoTaskTest.waitForNextActivity(scan);

        // Reaching VerifyPump means the scan screen finished every download without stopping on an
        // error.
        assertEquals(VerifyPump.class.getName(), next.getComponent().getClassName());
        AppController app = AppController.getInstance();
        CompanyInfo info = app.getCompanyInfo();
        assertEquals("SOLBETOR", info.getFilePrefix());
        assertEquals(3, info.getOfferFilters().size());
        assertEquals(2, info.getCardGroups().size());
        assertEquals("Solbetor Main Street", app.getStoreInfo().get("StoreName"));
        assertEquals("Shop while you pump", app.getMenuData().getTitle("root"));
        // Files land in the cache directory under a folder named after the file prefix, and the
        // menu goes one level deeper in a per-store subfolder.
        File company = new File(scan.getCacheDir(), "SOLBETOR");
        assertTrue(new File(company, "SB-4711/menu_data.xml").isFile());
        File drinks = new File(company, "drinks.png");
        assertTrue(drinks.isFile());
        // The file's modification time is set from the timestamp the server gave for it, not from
        // the moment it was written.
        assertEquals(Instant.parse("2026-11-10T14:30:00Z").toEpochMilli(), drinks.lastModified());
        // The app gave its own background, so the company's is not fetched.
        assertFalse(new File(company, "background.jpg").exists());
    }
}
