/*
 * Robolectric tests that drive the Main activity through its setup steps. Step 1 appears after one
 * second and copies the chunked thesaurus assets to external storage on a background thread. Step
 * 2 looks for the com.sylalor.talberen package and opens a market search when it is missing. Step
 * 3 offers to uninstall this app. Each test builds a fresh activity in start() and then moves the
 * main looper forward by hand with second() or idle(). Dialogs are answered through pressOk(),
 * which checks the dialog's title first.
 */
package com.sylalor.dictdata.dictionary.english.thesaurus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import talberen.dictdata.dictionary.english.thesaurus.R;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    private Main main;

    @Before
    public void start() {
        // setup() runs the activity's launch callbacks, and work it delays with the main looper
        // waits until a test advances the clock.
        main = Robolectric.buildActivity(Main.class).setup().get();
    }

    private void second() {
        // Moves the looper clock forward one second and runs every task that falls due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private int visibility(int id) {
        return main.findViewById(id).getVisibility();
    }

    /** Mounts the storage and runs step 1 until the copy thread shows step 2 or a new dialog. */
    private void copy() throws InterruptedException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The loop below stops when any different dialog appears, which is how a failed copy shows
        // up.
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        second();
        second();
        // Allows at most 500 rounds of 10 ms, about five seconds of real time, for the background
        // copy to post its result. Each idle() runs whatever it has posted.
        for (int i = 0; i < 500 && visibility(R.id.step2) != View.VISIBLE
                && ShadowAlertDialog.getLatestAlertDialog() == shown; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void copyToStep2() throws InterruptedException {
        copy();
        assertEquals(View.VISIBLE, visibility(R.id.step2));
    }

    private String dataPath() throws Exception {
        // get(null) works only because DATAPATH is static; the field is read by reflection rather
        // than by name.
        Field path = Main.class.getDeclaredField("DATAPATH");
        path.setAccessible(true);
        return (String) path.get(null);
    }

    private void installTalberen() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.sylalor.talberen";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        // Registering the package with the shadow package manager lets the activity's step 2
        // lookup find it.
        shadowOf(main.getPackageManager()).installPackage(info);
    }

    /** Checks that the latest dialog has the given title, then presses its OK. */
    private void pressOk(int title) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Comparing the title first makes the test fail if a different dialog is on top.
        assertEquals(main.getString(title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startShowsStep1AfterOneSecond() {
        assertEquals(View.GONE, visibility(R.id.step1));
        second();
        assertEquals(View.VISIBLE, visibility(R.id.step1));
        assertEquals(View.GONE, visibility(R.id.step2));
    }

    @Test
    public void withoutSdCardAsksAndTriesAgain() throws Exception {
        // The storage is still unmounted, so after two seconds the copy-to-SD prompt must be the
        // latest dialog.
        second();
        second();
        pressOk(R.string.copytosdcard);
        assertEquals(View.GONE, visibility(R.id.step2));
        // The folder could not be made at launch, while no card was mounted.
        new File(dataPath() + "thesaurus").delete();
        // A directory can be deleted only when it is empty, so the file inside goes first. The
        // assert also proves the folder existed.
        assertTrue(new File(dataPath()).delete());
        copyToStep2();
        assertTrue(new File(dataPath() + "thesaurus").isFile());
    }

    @Test
    public void copyJoinsTheChunksOfTheAssets() throws Exception {
        copyToStep2();
        byte[] copied = Files.readAllBytes(Paths.get(dataPath() + "thesaurus"));
        // The expected content is chunk001 followed by chunk002, in that order.
        String joined = new String(main.getAssets().open("dictdata/thesaurus.chunk001").readAllBytes())
                + new String(main.getAssets().open("dictdata/thesaurus.chunk002").readAllBytes());
        assertEquals(joined, new String(copied));
        assertEquals(View.VISIBLE, visibility(R.id.check_step1));
        assertEquals(View.GONE, visibility(R.id.progress_step1));
    }

    @Test
    public void copyFailureIsShownAndTriedAgain() throws Exception {
        File inTheWay = new File(dataPath() + "thesaurus");
        inTheWay.delete();
        // A directory sitting at the target file's path makes the copy fail, so copy() stops at
        // the new error dialog.
        assertTrue(inTheWay.mkdirs());
        copy();
        assertEquals(View.GONE, visibility(R.id.step2));
        assertEquals(View.GONE, visibility(R.id.check_step1));
        // Removing the directory before pressing OK lets the retry succeed.
        inTheWay.delete();
        pressOk(R.string.copytosdcard);
        copyToStep2();
    }

    @Test
    public void installedDictionaryCompletesStep2() throws Exception {
        installTalberen();
        copyToStep2();
        // One more second lets the step 2 check see the installed package.
        second();
        assertEquals(View.GONE, visibility(R.id.progress_step2));
        assertEquals(View.VISIBLE, visibility(R.id.check_step2));
        assertEquals(View.VISIBLE, visibility(R.id.step3));
    }

    @Test
    public void missingDictionaryOpensMarketAndWaits() throws Exception {
        copyToStep2();
        // Without the package, the step 2 check shows the install prompt.
        second();
        pressOk(R.string.install_talberen);
        Intent market = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://search?q=pname:com.sylalor.talberen", market.getDataString());
        // Two seconds with nothing installed must leave step 3 hidden, because the activity keeps
        // waiting.
        second();
        second();
        assertEquals(View.GONE, visibility(R.id.step3));
        installTalberen();
        // Once the package is present, the next check completes step 2.
        second();
        assertEquals(View.VISIBLE, visibility(R.id.check_step2));
        assertEquals(View.VISIBLE, visibility(R.id.step3));
    }

    @Test
    public void step3OffersToUninstallItself() throws Exception {
        installTalberen();
        copyToStep2();
        second();
        // The second extra second brings up the step 3 uninstall dialog.
        second();
        pressOk(R.string.uninstall_dictdata);
        Intent delete = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:" + main.getPackageName(), delete.getDataString());
    }
}
