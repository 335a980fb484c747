/*
 * Checks two FileManager duties. buildLink joins the server address and a path. deleteTempFiles
 * empties the download folder and leaves the shipped field lists where an OFFLINE
 * AsyncFieldsDownloader load reads them, which the test shows by loading the brands list.
 */
package ir.galverex.bazarkamion.tools;

import android.content.Context;

import ir.galverex.bazarkamion.R;
import ir.galverex.bazarkamion.sharedstructures.SimpleItem;
import ir.galverex.bazarkamion.webservice.AsyncFieldsDownloader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {

    @Test
    public void linksAndShippedFieldLists() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        // The link is the configured server address followed by the brands path, which here
        // resolves to "api/brands".
        assertEquals(context.getString(R.string.links_server_address) + "api/brands", FileManager.buildLink(context, context.getString(R.string.links_brands)));

        // the first start clears the download folder and puts the shipped lists where the OFFLINE reads look
        File temp = new File(FileManager.getDownloadDirectoryPath(), "cameraTemp.png");
        // A leftover file in the download folder that deleteTempFiles must remove.
        temp.createNewFile();
        FileManager.deleteTempFiles(context);
        assertFalse(temp.exists());
        final ArrayList<Object> got = new ArrayList<>();
        // The listener runs before loadFields returns, since got is checked right after with no
        // wait; an empty key is passed.
        new AsyncFieldsDownloader(context, AsyncFieldsDownloader.EDataType.BRANDS, InternetManager.EDownloadType.OFFLINE, new AsyncFieldsDownloader.FieldsListener() {
            public void onFieldsLoaded(String key, AsyncFieldsDownloader.EDataType type, InternetManager.EResultStatus status, ArrayList<SimpleItem> data) {
                got.add(status);
                got.add(data.size());
                got.add(data.get(0).getTitle());
            }
        }).loadFields("");
        // The status, the number of shipped brands and the first title, in that order.
        assertEquals("[SUCCESS, 9, ولوو]", got.toString());
    }
}
