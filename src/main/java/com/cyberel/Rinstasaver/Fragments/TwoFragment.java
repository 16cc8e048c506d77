/*
 * Collects another app's cached images through a root shell and shows them in Main2Activity, or
 * clears them. The load task checks root access and runs ExecuteAsRootBase.execute. It then walks
 * the images folder under .cache, deletes entries below 28 KB, passes every name to moveFile,
 * which renames it into .cache as Real_instasaver-<name>.jpeg, and starts Main2Activity. The clear
 * button instead runs this class's own execute, which sends a copy command and a remove command to
 * a su shell, and then deletes the whole .cache folder. Without root, both paths show
 * MyDialogFragment.
 */
package com.cyberel.Rinstasaver.Fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.cyberel.Rinstasaver.Activity.Main2Activity;
import com.cyberel.Rinstasaver.Helper.ExecuteAsRootBase;
import com.cyberel.Rinstasaver.Helper.getslist;
import com.cyberel.Rinstasaver.Helper.mvcp;
import com.cyberel.Rinstasaver.R;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class TwoFragment extends Fragment {

    ProgressDialog progressDialog;
    Button loadButton;
    Button clearCacheButton;
    /**
     * rootGranted serves the clear button and hasRootAccess the load task; each is set from
     * ExecuteAsRootBase.canRunRootCommands right before use.
     */
    boolean rootGranted;
    boolean hasRootAccess;
    String currentImage;
    List<String> imageNames = new ArrayList<>();

    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        rootView = inflater.inflate(
                R.layout.fragment_two, container, false);


        loadButton = rootView.findViewById(R.id.mainButton1);
        loadButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                new LoadImagesTask().execute();
            }
        });

        clearCacheButton = rootView.findViewById(R.id.mainButton2);
        clearCacheButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Checked on each click, so root granted later is picked up without recreating the
                // fragment.
                rootGranted = ExecuteAsRootBase.canRunRootCommands();

                if (!rootGranted) {
                    new MyDialogFragment().show(getFragmentManager(), "mydialog");

                } else {
                    // Runs the command pair with an empty copy target, then quietly deletes
                    // .cache; execute's boolean result is not read before the success message.
                    TwoFragment.execute();
                    File cacheDir = new File(Environment.getExternalStorageDirectory().getPath() + "/.cache");
                    FileUtils.deleteQuietly(cacheDir);
                    showToast("Delete successfull");
                }
            }
        });
        return rootView;

    }



    /**
     * Sums file lengths in bytes, recursing into directories; a plain file gives its own length.
     * E.g. a folder with a 10240-byte file and a subfolder holding a 20480-byte file gives 30720.
     * listFiles returns null for an unreadable directory, which makes the loop throw
     * NullPointerException.
     */
    public static long getFolderSize(File file) {
        long size = 0;
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                size += getFolderSize(child);
            }
        } else {
            size = file.length();
        }
        return size;
    }


    private class LoadImagesTask extends AsyncTask<Void, Integer, Void> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            hasRootAccess = ExecuteAsRootBase.canRunRootCommands();
            // Without root no progress dialog is created, which is why onPostExecute checks
            // progressDialog for null.
            if (!hasRootAccess) {
                new MyDialogFragment().show(getFragmentManager(), "mydialog");
            } else {


                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage("Loading images");
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setProgress(0);
                progressDialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... args) {

            File storageDir;
            String storageDirectory;
            // Root is checked again on the background thread, so doInBackground does not rely on
            // onPreExecute's result.
            hasRootAccess = ExecuteAsRootBase.canRunRootCommands();
            if (!hasRootAccess) {

                new MyDialogFragment().show(getFragmentManager(), "mydialog");


            } else {
                storageDir = new File(Environment.getExternalStorageDirectory().getPath());
                storageDirectory = storageDir.getPath();
                String finalImageDir = storageDirectory + "/.cache/";
                File finalImageDirectory = new File(finalImageDir);
                String instagramImageCacheDir = storageDirectory + "/.cache/images/";

                // mkdirs creates .cache and any missing parents; its result is ignored.
                if (!finalImageDirectory.exists()) {
                    finalImageDirectory.mkdirs();
                }
                // Runs before the listing, so the images folder is read only after this call
                // returns.
                ExecuteAsRootBase.execute();
                // Deletes files under 28 KB and moves the rest to the output directory
                final File[] files = new File(instagramImageCacheDir).listFiles();
                if (files == null) {
                    showToast("No images found");
                } else if (files.length == 0) {
                    showToast("No images found");
                } else {
                    imageNames = getslist.getDeleteList(instagramImageCacheDir);
                    int directoryLength = imageNames.size();
                    progressDialog.setMax(directoryLength);
                    for (int i = 0; i < directoryLength; ++i) {

                        currentImage = imageNames.get(i);
                        publishProgress(i);
                        // Integer division: 28671 bytes gives 27 and the entry is deleted; 28672
                        // bytes gives 28 and it is kept.
                        long size = getFolderSize(new File(instagramImageCacheDir + currentImage)) / 1024;
                        if (size < 28) {
                            mvcp.deleter(instagramImageCacheDir, currentImage);
                        }

                        // Called for every name, including those just passed to mvcp.deleter.
                        moveFile(instagramImageCacheDir, currentImage, finalImageDir);
                    }

                    // Started from doInBackground after the loop, and only when the images folder
                    // listed at least one entry.
                    Intent intent = new Intent(getActivity(), Main2Activity.class);
                    startActivity(intent);

                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progressUpdate) {

            super.onProgressUpdate(progressUpdate);
            progressDialog.setProgress(progressUpdate[0]);

        }

        @Override
        protected void onPostExecute(Void value) {
            super.onPostExecute(value);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

        }


    }

    // Drops the last six characters of a file name
    private static String trimSuffix(String fileName) {
        // Names under six characters throw StringIndexOutOfBoundsException, which moveFile's catch
        // logs.
        return fileName.substring(0, fileName.length() - 6);

    }

    /**
     * Renames sourceDir + sourceFileName to outputDir + Real_instasaver- + the name minus its last
     * six characters + .jpeg; both folder strings must end with a slash, since they are joined
     * directly. E.g. abcdef123456 becomes Real_instasaver-abcdef.jpeg.
     */
    public static void moveFile(String sourceDir, String sourceFileName, String outputDir) {

        try {
            File newFileDir = new File(outputDir);

            if (!newFileDir.exists()) {
                newFileDir.mkdirs();
            }
            File oldFile = new File(sourceDir + sourceFileName);
            sourceFileName = trimSuffix(sourceFileName);
            File newFile = new File(outputDir + "Real_instasaver-" + sourceFileName + ".jpeg");

            // Renames only when no regular file already has the target name, so an earlier result
            // is not overwritten; a false result from renameTo is ignored.
            if (!(newFile.exists() && !newFile.isDirectory())) {

                // A source name made of j plus six characters maps to this target and is skipped.
                if (!newFile.getName().equals("Real_instasaver-j.jpeg")) {

                    oldFile.renameTo(newFile);

                }


            }
        } catch (Exception e) {
            // Failures are only logged, so the caller's loop continues with the next name.
            Log.e("tag", e.getMessage());
        }
    }


    /**
     * Unlike OneFragment's version nothing is caught here, so rootView must already be set by
     * onCreateView.
     */
    public void showToast(String message) {
        Snackbar snackbar = Snackbar.make(rootView, message, Snackbar.LENGTH_LONG);
        View snackView = snackbar.getView();
        TextView textView = snackView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.YELLOW);
        snackbar.show();

    }

    /**
     * Runs the command pair with an empty copy target.
     */
    public static boolean execute() {
        return execute("");
    }

    /**
     * The same, with destination as the copy target of getCommandsToExecute.
     */
    public static boolean execute(String destination) {

        // Stays false unless the shell starts and exits with a code other than 255.
        boolean retval = false;

        try {
            ArrayList<String> commands = getCommandsToExecute(destination);
            if (null != commands && commands.size() > 0) {
                // Commands go to the su process's stdin one per line, followed by exit so that
                // waitFor can return.
                Process suProcess = Runtime.getRuntime().exec("su");

                DataOutputStream os = new DataOutputStream(suProcess.getOutputStream());
                for (String currentCommand : commands) {


                    os.writeBytes(currentCommand + "\n");
                    os.flush();

                }

                os.writeBytes("exit\n");
                os.flush();

                try {
                    int suProcessRetval = suProcess.waitFor();
                    // Only exit code 255 counts as denied; any other code, including one from a
                    // failing cp or rm, returns true.
                    if (255 != suProcessRetval) {
                        // Root access granted
                        retval = true;
                    }
                } catch (Exception ex) {
                    Log.e("ROOT", "Error executing root action", ex);
                }
                // destroy also closes the shell's three streams.
                suProcess.destroy();
            }
        } catch (IOException ex) {
            Log.w("ROOT", "Can't get root access", ex);
        } catch (SecurityException ex) {
            Log.w("ROOT", "Can't get root access", ex);
        } catch (Exception ex) {
            Log.w("ROOT", "Error executing internal operation", ex);
        }
        return retval;
    }

    /**
     * destination is appended as the copy target. The images folder is copied first and
     * removed second, so the order of these two commands matters.
     */
    public static ArrayList<String> getCommandsToExecute(String destination) {

        // Two spaces separate the source from the destination; with an empty destination the
        // command ends in those spaces.
        String copyCommand = "cp -R data/data/com.instagram.android/cache/images  " + destination;
        String removeCommand = "rm -rf data/data/com.instagram.android/cache/images";
        ArrayList<String> commands = new ArrayList<>();

        commands.add(copyCommand);
        commands.add(removeCommand);


        return commands;
    }

    /**
     * Static nested DialogFragment used by both root checks; OK only closes the dialog.
     */
    public static class MyDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Error");
            builder.setMessage("Possible Reasons:\n1. Your phone is not rooted\n2. Root access is not granted" +
                    "\n\nYou can alternatively save images by copying share url when switch on the online tab is turned on");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                }
            });
            return builder.create();
        }

    }
}
