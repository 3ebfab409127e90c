package com.synoza.appdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.synoza.util.OperationFileHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Rule
    public AppHost host = new AppHost();

    @Test
    public void firstStartInstallsTheBundledAppAndShowsItsStartPage() throws Exception {
        host.launch();

        File files = host.app().getOperationFileHelper().getFileFolder();
        File index = new File(files, "index.html");
        assertTrue(index.exists());
        assertTrue(new File(files, "info.xml").exists());
        assertTrue(OperationFileHelper.getStringFromFile(files + "/internal.js").contains("INTERNAL_CONTAINERVERSION = 6.6"));
        assertEquals("file:///" + index, host.currentUri());
        assertEquals("demoapp", host.app().getServerXMLInfo().getAppId());
    }
}
