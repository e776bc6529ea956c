/*
 * Tests the launcher's SDK init. A normal start logs "onInitResult 16", sets initState and the
 * init info, and opens the login entry. The same success is logged when sdk_logo is missing. App
 * id "999" makes init report "onInitResult 17" to the game.
 */
package com.mivivan.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mivivan.sdk.GWSDK;
import com.mivivan.sdk.SDKGlobal;

import org.junit.Test;

public class StartTest extends AppTestBase {
    @Test
    public void launcherInitsTheSdkAndOpensTheLoginEntry() {
        launch();
        assertTrue(logged("onInitResult 16"));
        assertTrue(GWSDK.initState);
        assertEquals("1", SDKGlobal.initInfo.get(SDKGlobal.FLOAT_BAR));
        // The base URL stored in the init info is URLBase followed by "/api/v1".
        assertEquals(SDKGlobal.URLBase + "/api/v1", SDKGlobal.initInfo.get("baseURL"));
        nextPage("MainActivity");
    }

    @Test
    public void floatBarWithoutALogoSettingStillInits() {
        server.initData.remove("sdk_logo");
        launch();
        assertTrue(logged("onInitResult 16"));
    }

    @Test
    public void refusedInitReachesTheGameAsFailure() {
        // Gloable.appinfo is static and outlives this test, so the finally block puts back "1001"
        // even when the assertion fails.
        Gloable.appinfo.put(Gloable.APP_ID, "999");
        try {
            launch();
            assertTrue(logged("onInitResult 17"));
        } finally {
            Gloable.appinfo.put(Gloable.APP_ID, "1001");
        }
    }
}
