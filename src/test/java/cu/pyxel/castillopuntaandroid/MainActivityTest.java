/*
 * Robolectric tests that drive MainActivity through its Firefox version check, the stored data
 * folder, the folder chooser and the bundled APK install, asserting on panel visibility, stored
 * preferences, toasts and started intents. Each test fakes an installed Firefox with
 * installFirefox before the activity is created, because the activity checks for it while being
 * set up. The folder fields are created before each test and removed after it. Across the tests,
 * version code 2015091725 leaves the install panel shown, while 2015091726 lets the activity go on
 * to the data folder.
 */
package cu.pyxel.castillopuntaandroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    /**
     * Test data folder whose name the chooser is searched for; its index.html decides whether a
     * pick succeeds.
     */
    private File picked = new File("/mnt/sdcard/multimedia-test");
    /**
     * Target of the APK copy, under the Download folder of external storage.
     */
    private File copy = new File(Environment.getExternalStorageDirectory(), "Download/firefox41.apk");

    @Before
    public void makeFolders()
    {
        picked.mkdirs();
        copy.getParentFile().mkdirs();
    }

    @After
    public void removeFolders()
    {
        // The file goes first, because File.delete fails on a non-empty directory; the parent is
        // removed only if it is then empty.
        new File(picked, "index.html").delete();
        picked.delete();
        picked.getParentFile().delete();
    }

    /**
     * Registers a fake package with the shadow package manager, so the activity's Firefox check
     * sees the given version code.
     */
    private static void installFirefox(int versionCode)
    {
        PackageInfo info = new PackageInfo();
        info.packageName = "org.mozilla.firefox";
        info.versionCode = versionCode;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    private static SharedPreferences prefs()
    {
        // Must use the same preferences name and key ("dataDir") that MainActivity reads; writing
        // with commit() before setup makes the value visible at launch.
        return RuntimeEnvironment.getApplication().getSharedPreferences("multimedia_punta", Context.MODE_PRIVATE);
    }

    private static boolean shown(MainActivity activity, int id)
    {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void assertFirefoxOpened(MainActivity activity, String url)
    {
        // The activity is expected to finish itself after handing off to Firefox, with the URL
        // passed both as intent data and as an "args" extra prefixed with "--url=".
        assertTrue(activity.isFinishing());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("org.mozilla.firefox/org.mozilla.firefox.App", intent.getComponent().flattenToString());
        assertEquals("org.mozilla.gecko.BOOKMARK", intent.getAction());
        assertEquals(url, intent.getDataString());
        assertEquals("--url=" + url, intent.getStringExtra("args"));
    }

    private Dialog pickFolder(MainActivity activity)
    {
        activity.findViewById(R.id.btnBuscar).performClick();
        Dialog chooser = ShadowDialog.getLatestDialog();
        // Child 0 of the chooser layout is the Seleccionar button and child 1 the list, following
        // the order in which the dialog adds them.
        ViewGroup layout = (ViewGroup) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0);
        ListView list = (ListView) layout.getChildAt(1);
        // Clicking the matching entry opens that sub-folder. If no entry matches, the button below
        // selects the folder the chooser started in.
        for(int i = 0; i < list.getCount(); i++)
            if(picked.getName().equals(list.getItemAtPosition(i)))
                list.performItemClick(null, i, i);
        layout.getChildAt(0).performClick();
        return chooser;
    }

    @Test
    public void launchWithoutFirefox41ShowsInstallPanel()
    {
        installFirefox(2015091725);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertTrue(shown(activity, R.id.noFirefox));
        assertFalse(shown(activity, R.id.noData));
    }

    @Test
    public void launchWithFolderWithoutIndexShowsSearchPanel()
    {
        installFirefox(2015091726);
        prefs().edit().putString("dataDir", picked.getPath()).commit();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertTrue(shown(activity, R.id.noData));
    }

    @Test
    public void launchWithStoredFolderOpensFirefox() throws Exception
    {
        installFirefox(2015091726);
        new File(picked, "index.html").createNewFile();
        prefs().edit().putString("dataDir", picked.getPath()).commit();
        assertFirefoxOpened(Robolectric.setupActivity(MainActivity.class), "file://" + picked + "/index.html");
    }

    @Test
    public void pickingFolderWithIndexStoresItAndOpensFirefox() throws Exception
    {
        installFirefox(2015091726);
        new File(picked, "index.html").createNewFile();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertFalse(pickFolder(activity).isShowing());
        // The stored value is the chooser's path for the folder, found by name, not the
        // /mnt/sdcard path the test created.
        assertEquals("/storage/emulated/0/multimedia-test", prefs().getString("dataDir", null));
        assertFirefoxOpened(activity, "file:///storage/emulated/0/multimedia-test/index.html");
    }

    @Test
    public void pickingFolderWithoutIndexKeepsChooserOpen()
    {
        installFirefox(2015091726);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertTrue(pickFolder(activity).isShowing());
        assertEquals("No se encontron los datos de la multimedia.", ShadowToast.getTextOfLatestToast());
        assertNull(prefs().getString("dataDir", null));
    }

    @Test
    public void installCopiesApkAndStartsInstaller() throws Exception
    {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Without the Download folder the copy cannot be written, so the first click must start no
        // installer; the folder is then recreated for the second click.
        copy.getParentFile().delete();
        activity.findViewById(R.id.btnInstalar).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        copy.getParentFile().mkdirs();
        activity.findViewById(R.id.btnInstalar).performClick();
        // Compares the copy byte for byte with the bundled asset, read from the project's source
        // tree.
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/firefox.apk")), Files.readAllBytes(copy.toPath()));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertEquals("file://" + copy.getAbsolutePath(), intent.getDataString());
    }

    @Test
    public void returningFromInstallerChecksFirefoxAgain()
    {
        var controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        activity.findViewById(R.id.btnInstalar).performClick();
        // The pause and resume simulate coming back from the installer. By then the copied APK is
        // expected to be gone, and Firefox is still missing, so the toast appears.
        controller.pause().resume();
        assertFalse(copy.exists());
        assertEquals("Se requiere Firefox 41+", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(activity, R.id.noFirefox));

        installFirefox(2015091726);
        // No dataDir is stored in this test, so once Firefox passes the check the activity shows
        // the no-data panel instead of opening Firefox.
        controller.pause().resume();
        assertFalse(shown(activity, R.id.noFirefox));
        assertTrue(shown(activity, R.id.noData));
    }
}
