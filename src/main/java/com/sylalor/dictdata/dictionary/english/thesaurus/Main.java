/*
 * Runs a step-by-step installer as a state machine held in mStep and driven by mHandler. The steps
 * copy chunked asset files into a folder on external storage, wait until a companion package is
 * installed, and then offer to uninstall this app. Each doStep call does the current step's work,
 * sets the next value of mStep and calls postStep to run again one second later; dialogs restart
 * the loop when OK is pressed. Copying runs on CopyThread, which posts its result back through
 * mHandler so all step changes and view updates happen on the UI thread.
 */
package com.sylalor.dictdata.dictionary.english.thesaurus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import talberen.dictdata.dictionary.english.thesaurus.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Main extends Activity {

    private static final int BUFFER_SIZE = 20480;
    /**
     * Ends with a slash so that names read from the file list can be appended directly; it is
     * computed once, when the class loads.
     */
    private static final String DATAPATH = Environment.getExternalStorageDirectory().toString()+"/dictdata/";
    private static final String ASSETPATH = "dictdata";
    private static final String LOGTAG = "DICTDATA";

    private static final String TALBEREN_PACKAGE = "com.sylalor.talberen";

    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, so
     * every posted runnable runs on the UI thread.
     */
    Handler mHandler = new Handler();
    /**
     * Takes the values 0, 1, 2, 20, 3 and 4; doStep has no case for 4, so reaching it ends the
     * loop.
     */
    int mStep = 0;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // The mkdirs result is ignored here; copyToSd calls mkdirs again before writing.
        File file = new File(DATAPATH);
        if(!file.exists()) {
            file.mkdirs();
        }

        mStep = 0;
        Log.d("adsf", DATAPATH);
        postStep();
    }

    @Override
    protected void onDestroy() {
        // Removes any pending doStep so it cannot run on a destroyed activity.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Each call schedules exactly one doStep one second later; the loop goes on only while some
     * path calls postStep again.
     */
    private void postStep() {
        mHandler.postDelayed(new Runnable() {
            public void run() {
                doStep();
            }
        }, 1000);
    }

    private void doStep() {
        switch (mStep) {
        case 0:
            mStep = 1;
            showStep(1);
            postStep();
            break;
        case 1:
            // Copying starts only when storage is mounted read-write; otherwise mStep stays 1, so
            // pressing OK repeats this check a second later.
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                // There is no postStep here; the runnable that CopyThread posts moves the loop on.
                new CopyThread().start();
            } else {
                Dialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.copytosdcard)
                .setMessage(R.string.message_sdcard)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                postStep();
                            }
                        })
                        .create();
                dialog.show();
            }
            break;
        // Checks for the companion package named by TALBEREN_PACKAGE; if it is missing, OK opens a
        // market search for it and switches to polling in case 20.
        case 2 :
            // Check talberen
            if (isTalbeRenInstalled()) {
                completeStep(2);
                mStep = 3;
                showStep(3);
                postStep();
            } else {
                Dialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.install_talberen)
                .setMessage(R.string.message_talberen)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Intent i = new Intent(Intent.ACTION_VIEW, 
                                        Uri.parse("market://search?q=pname:com.sylalor.talberen"));
                                startActivity(i);
                                mStep = 20;
                                postStep();
                            }
                        })
                        .create();
                dialog.show();
            }
            break;
        // Polls once a second until the package appears, and keeps going while the activity is in
        // the background until onDestroy clears the handler.
        case 20:
            // wait for install
            if (isTalbeRenInstalled()) {
                completeStep(2);
                mStep = 3;
                showStep(3);
                postStep();
            } else {
                postStep();
            }
            break;
        case 3 :
            // Sets mStep to 4 without calling postStep, so this prompt is the last step.
            Dialog dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.uninstall_dictdata)
            .setMessage(R.string.message_uninstall)
            .setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // uninstall dictdata
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            // ACTION_DELETE with a package URI for this app asks the system to
                            // uninstall it.
                            Intent it = new Intent(Intent.ACTION_DELETE, uri);
                            startActivity( it );
                        }
                    })
                    .create();
            dialog.show();
            mStep = 4;
            break;
        }
    }

    /**
     * Marks a step done by hiding its progress view and showing its check view; steps 1 to 3 map
     * to the layout's id pairs.
     */
    private void completeStep(int step) {
        View progress = null;
        View check = null;
        switch (step) {
        case 1 : progress = findViewById(R.id.progress_step1);
                 check = findViewById(R.id.check_step1);
                 break;
        case 2 : progress = findViewById(R.id.progress_step2);
                 check = findViewById(R.id.check_step2);
                 break;
        case 3 : 
            progress = findViewById(R.id.progress_step3);
            check = findViewById(R.id.check_step3);
            break;
        }
        progress.setVisibility(View.GONE);
        check.setVisibility(View.VISIBLE);
    }

    /**
     * Makes the row for steps 1 to 3 visible.
     */
    private void showStep(int step) {
        View view = null;
        switch (step) {
        case 1: view = findViewById(R.id.step1); break;
        case 2: view = findViewById(R.id.step2); break;
        case 3:
            view = findViewById(R.id.step3); break;
        }
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Keeps the blocking asset reads off the UI thread; only the posted runnable touches dialogs,
     * views and mStep.
     */
    class CopyThread extends Thread {
        public void run() {
            final boolean copied = copyToSd();
            mHandler.post(new Runnable() {
                public void run() {
                    // On failure mStep is still 1, so the dialog's OK reruns the mount check and
                    // the copy.
                    if (!copied) {
                        // Stays in step 1, so OK copies again.
                        Dialog dialog = new AlertDialog.Builder(Main.this)
                        .setTitle(R.string.copytosdcard)
                        .setMessage(R.string.message_sdcard)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        postStep();
                                    }
                                })
                                .create();
                        dialog.show();
                        return;
                    }
                    // On success, marks step 1 done, shows step 2 and schedules the package check.
                    completeStep(1);
                    mStep = 2;
                    showStep(2);
                    postStep();
                }
            });
        }
    }

    /**
     * Returns false after any IOException, including one that happens partway through a file.
     */
    private boolean copyToSd() 
    {
        try {
            // A probe that fails early if the asset folder can't be listed; the returned names are
            // discarded.
            getAssets().list(ASSETPATH); 
        } catch (IOException e1) {
            Log.e(LOGTAG, "Can't copy data files." + e1.getMessage());
            return false;
        }  
        // Made here as well, since the card may have been mounted only after onCreate.
        new File(DATAPATH).mkdirs();

        byte[] buffer = new byte[BUFFER_SIZE];
        try {
            // Each line has the form name,count. For example, a line with count 3 concatenates the
            // assets name.chunk001 to name.chunk003, in that order, into DATAPATH plus name.
            InputStream filelist = getAssets().open(ASSETPATH+"/filelist");
            BufferedReader br = new BufferedReader(new InputStreamReader(filelist));
            String line;
            String[] tokens;
            while((line = br.readLine()) != null) {
                tokens = line.split(",");
                // Opening the file truncates any existing copy, so a retry rewrites it from the
                // start.
                FileOutputStream out = new FileOutputStream(DATAPATH+tokens[0]);
                // A non-numeric count throws NumberFormatException, which is not an IOException
                // and is not caught below.
                int filecount = Integer.valueOf(tokens[1]);
                for (int i=1; i<=filecount; i++) {
                    // %03d pads the index to three digits, so i = 7 gives the suffix .chunk007.
                    String fn = String.format(ASSETPATH + "/" + tokens[0] + ".chunk%03d", i);
                    InputStream in = getAssets().open(fn);
                    int count;
                    while((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                    in.close();
                }
                Log.d(LOGTAG, ASSETPATH+"/"+tokens[0] + " is copied");
                out.close();
            }
            filelist.close();
            br.close();
        } catch (IOException e) {
            Log.e(LOGTAG, "Can't copy data files." + e.getMessage());

            return false;
        }
        return true;
    }

    /**
     * getApplicationInfo throws when the package is absent, and any exception counts as not
     * installed; flag 0 asks for no extra info.
     */
    public boolean isTalbeRenInstalled() {
        PackageManager pm = getPackageManager();
        try {
            pm.getApplicationInfo(TALBEREN_PACKAGE, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
