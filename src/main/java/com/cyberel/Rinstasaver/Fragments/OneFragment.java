/*
 * Lets the user save, preview or clear the video files found in another app's cache folder on
 * external storage. setopip builds the source and output folder paths from the external storage
 * root. Each of the three buttons checks that the source folder lists files before starting its
 * AsyncTask. The tasks share the static fileList and currentFileName fields and the fragment's
 * progressDialog: onPreExecute creates the dialog on the UI thread, doInBackground walks the name
 * list and reports each index, and onPostExecute dismisses it. DeleteVideosTask writes a file
 * named "null" into the emptied folder, and the save, load and YesNoDialog paths show
 * MyDialogFragment when that name is listed first.
 */
package com.cyberel.Rinstasaver.Fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.appodeal.ads.Appodeal;
import com.cyberel.Rinstasaver.Activity.videoview;
import com.cyberel.Rinstasaver.Helper.getslist;
import com.cyberel.Rinstasaver.Helper.mvcp;
import com.cyberel.Rinstasaver.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class OneFragment extends Fragment {

    List<String> videoNames = new ArrayList<>();
    /**
     * Shared by DeleteVideosTask, SaveVideosTask and LoadVideosTask; each task's onPreExecute
     * replaces it with a new dialog, so the field refers to the dialog of the task started last.
     */
    ProgressDialog progressDialog;
    Button loadButton;
    Button deleteButton;
    Button saveButton;
    static File storageDir;
    static String currentFileName;
    String unusedMarker = "f";
    /**
     * Starts as a fixed path, but setopip overwrites it from the external storage root; it ends
     * with a slash so file names are appended directly.
     */
    static String instagramCacheDir = "/storage/emulated/0/Android/data/com.instagram.android/cache/video/";
    static String outputDir = "/sdcard/Instagram videos/";
    /**
     * Both suffixes start and end with a slash, because setopip appends them straight to the
     * storage root path.
     */
    static String outputFolderSuffix = "/Instagram videos/";
    static String cacheFolderSuffix = "/Android/data/com.instagram.android/cache/video/";
    /**
     * Holds the most recent name list read from the source folder; the button handlers, the tasks
     * and YesNoDialog each overwrite it before use.
     */
    static List<String> fileList = new ArrayList<>();
    public boolean clicked;

    private View rootView;

    /**
     * Writes one boolean to the default shared preferences; commit writes synchronously and its
     * success result is ignored.
     */
    public void savePrefs(String key, Boolean value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * Returns def when key has never been written.
     */
    private Boolean readBooleanPref(String key, Boolean def) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        return prefs.getBoolean(key, def);
    }
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser) {
            // NotFirst reads as true until a dialog button stores false, so the notice appears
            // each time the tab becomes visible until the user picks a button.
            if(readBooleanPref("NotFirst",true)) {
                // setCancelable(false) lets the dialog close only through its two buttons, which
                // are the only places that store NotFirst.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("The new  update of Instagram app is encrypting videos before saving to cache. This prevent iGet from saving videos from cache. " +
                        "You can alternatively download videos by copying share url or you may have to download old instagram app to save from cache. Please click hide to hide videos tab or if you use old instagram app please click persist. ")
                        .setCancelable(false)
                        .setNegativeButton("HIDE", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // HIDE stores hasvid as true and PERSIST stores it as false; both
                                // clear NotFirst.
                                savePrefs("hasvid",true);
                                savePrefs("NotFirst",false);
                            }
                        })
                        .setPositiveButton("PERSIST", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                savePrefs("hasvid",false);
                                savePrefs("NotFirst",false);
                            }
                        });

                builder.create().show();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Appodeal.initialize(getActivity(), "YOUR_APPODEAL_APP_KEY", 128);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment

        rootView = inflater.inflate(
                R.layout.fragment_one, container, false);

        // Must run before the listeners read instagramCacheDir, so the paths follow the current
        // external storage root rather than the field initializers.
        setopip();

            saveButton = rootView.findViewById(R.id.mainButton1);
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // listFiles returns null when the folder is missing or unreadable and an empty
                    // array when it holds nothing; both cases stop here with the same message.
                    final File[] files = new File(instagramCacheDir).listFiles();
                    if (files == null) {
                        showToast("ERROR:No videos found");
                    } else if (files.length == 0) {
                        showToast("ERROR:No videos found");
                    } else {
                        // SaveVideosTask lists the folder again after calling setopip, so this
                        // list is replaced before the copy loop uses it.
                        fileList = getslist.getDirectoryList(instagramCacheDir);
                        new SaveVideosTask().execute();
                    }
                }
            });

            loadButton = rootView.findViewById(R.id.mainButton2);
            loadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same guard as the save button; the task re-lists the folder itself.
                    final File[] files = new File(instagramCacheDir).listFiles();
                    if (files == null) {
                        showToast("ERROR:No videos found");
                    } else if (files.length == 0) {
                        showToast("ERROR:No videos found");
                    } else {
                        fileList = getslist.getDirectoryList(instagramCacheDir);
                        new OneFragment.LoadVideosTask().execute();
                    }
                }
            });

            deleteButton = rootView.findViewById(R.id.mainButton3);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final File[] files = new File(instagramCacheDir).listFiles();

                    if (files == null) {
                        showToast("ERROR:No videos found");
                    } else if (files.length == 0) {
                        showToast("ERROR:No videos found");
                    } else {
                        fileList = getslist.getDirectoryList(instagramCacheDir);
                        // DeleteVideosTask replaces this list with the result of
                        // getslist.getDeleteList.
                        new OneFragment.DeleteVideosTask().execute();
                    }
                }
            });
        return rootView;

    }

    /**
     * Static so the static nested YesNoDialog can call it. Example: with an external storage root
     * of /storage/emulated/0, outputDir becomes /storage/emulated/0/Instagram videos/.
     */
    public static void setopip(){
        storageDir = new File(Environment.getExternalStorageDirectory().getPath());
        String storageDirectory = storageDir.getPath();
        instagramCacheDir = storageDirectory + cacheFolderSuffix;
        outputDir = storageDirectory + outputFolderSuffix;
    }

    /**
     * Drops the last six characters, e.g. the 12-character name abcdef123456 becomes abcdef. Names
     * shorter than six characters make substring throw StringIndexOutOfBoundsException.
     */
    private static String trimSuffix(String fileName) {
        return fileName.substring(0, fileName.length() - 6);
    }

    /**
     * Shows a long Snackbar pinned to the top of rootView with yellow text. The cast needs
     * CoordinatorLayout params on the Snackbar view; a ClassCastException, or a
     * NullPointerException when rootView is not yet set, is caught and only printed, and the
     * message is dropped.
     */
    public void showToast(String message) {
        try {
            Snackbar snackbar = Snackbar.make(rootView, message, Snackbar.LENGTH_LONG);
            View snackView = snackbar.getView();
            CoordinatorLayout.LayoutParams params =(CoordinatorLayout.LayoutParams)snackView.getLayoutParams();
            params.gravity = Gravity.TOP;
            snackView.setLayoutParams(params);
            TextView textView = snackView.findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.YELLOW);
            snackbar.show();

        }catch(NullPointerException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Delete task
    private class DeleteVideosTask extends AsyncTask<Void, Integer, Void> {


        /**
         * Runs on the UI thread before doInBackground, so the dialog exists by the time the
         * background loop calls setMax.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Deleting videos");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setProgress(0);
            progressDialog.show();

        }

        @Override
        protected Void doInBackground(Void...args) {

            // Removes the .cache2 folder that LoadVideosTask fills; deleteQuietly ignores a
            // missing folder and swallows errors.
            File cacheDir=new File(Environment.getExternalStorageDirectory().getPath()+"/.cache2");
            FileUtils.deleteQuietly(cacheDir);

            fileList = getslist.getDeleteList(instagramCacheDir);
            int directoryLength = fileList.size();

            progressDialog.setMax(directoryLength);

            // Progress runs from 0 to size minus one, so a list of 5 names leaves the bar at 4 of
            // 5 when onPostExecute dismisses it.
            for (int i = 0; i < directoryLength; ++i) {
                publishProgress(i);
                currentFileName = fileList.get(i);
                mvcp.deleter(instagramCacheDir, currentFileName);

            }
            // Writes a marker file named "null" into the Instagram video cache
            File file = new File(instagramCacheDir,"null");
            // The marker is written after every deletion, so the later checks for a first name of
            // "null" find it in the emptied folder.
            FileWriter writer = null;
            // A failed write is swallowed, so the task still reports success.
            try {
                writer = new FileWriter(file);

                writer.append("Real instasaver null indicator file");
                writer.flush();
                writer.close();

            } catch (IOException e) {

            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progressUpdate) {
            // Runs on the UI thread; progressUpdate[0] is the index passed to publishProgress.
            progressDialog.setProgress(progressUpdate[0]);

        }

        @Override
        protected void onPostExecute(Void value) {
            super.onPostExecute(value);
            progressDialog.dismiss();
            // The message is shown whatever mvcp.deleter did for each name.
            showToast("Delete successfull");
        }

    }
    //Save task
    private class SaveVideosTask extends AsyncTask<Void, Integer, Void> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Saving videos");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setProgress(0);
            progressDialog.show();

        }

        @Override
        protected Void doInBackground(Void...args) {

            // Refreshes the static paths from the storage root before listing, as LoadVideosTask
            // and YesNoDialog also do.
            setopip();
            storageDir = new File(Environment.getExternalStorageDirectory().getPath());

            final File[] files = new File(instagramCacheDir).listFiles();
            if (files == null) {
                showToast("ERROR:\nPossible reasons\nNo videos found");
            } else if (files.length == 0) {
                showToast("Please move instagram to internal storage");
            } else {
                fileList = getslist.getDirectoryList(instagramCacheDir);
                currentFileName = fileList.get(0);
                int directoryLength = fileList.size();

                // The copy loop runs only when the marker is not the first listed name; e.g. a
                // folder holding only the marker gives the list [null] and leads to the error
                // dialog.
                if (!currentFileName.equals("null") && directoryLength !=0) {

                    // The folder is listed once more, so setMax and the loop use the same,
                    // freshest list.
                    fileList = getslist.getDirectoryList(instagramCacheDir);
                    directoryLength = fileList.size();

                    progressDialog.setMax(directoryLength);

                    for (int i = 0; i < directoryLength; ++i) {

                        publishProgress(i);
                        currentFileName = fileList.get(i);
                        // Each listed name is passed to mvcp.copyFile with outputDir as the target
                        // folder.
                        mvcp.copyFile(instagramCacheDir, currentFileName, outputDir);
                    }
                    showToast("Save successfull");
                } else {
                    // Any exception from showing the dialog is swallowed, so the task still
                    // reaches onPostExecute and the progress dialog is dismissed.
                    try {
                        new MyDialogFragment().show(getFragmentManager(), "mydialog");
                    } catch (Exception e) {
                    }
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progressUpdate) {
            progressDialog.setProgress(progressUpdate[0]);

        }

        @Override
        protected void onPostExecute(Void value) {
            super.onPostExecute(value);
            // Runs on the UI thread after doInBackground, whichever branch it took.
            progressDialog.dismiss();

        }

    }

    //Load task
    private class LoadVideosTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Loading videos");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setProgress(0);
            progressDialog.show();

        }

        @Override
        protected Void doInBackground(Void...args) {

            setopip();
            storageDir = new File(Environment.getExternalStorageDirectory().getPath());
            // Copies go to .cache2 under the storage root, the folder DeleteVideosTask removes,
            // rather than to outputDir.
            String storageDirectory = storageDir.getPath()+"/.cache2/";


            final File[] files = new File(instagramCacheDir).listFiles();

            if (files == null) {
                showToast("ERROR:\nPossible reasons\nNo videos found");
            } else if (files.length == 0) {
                showToast("Please move instagram to internal storage");
            } else {
                fileList = getslist.getDirectoryList(instagramCacheDir);

                // On an empty list get(0) throws; the exception is caught and printed, and
                // currentFileName keeps its earlier value.
                try {
                    currentFileName = fileList.get(0);
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }

                int directoryLength = fileList.size();

                // The size check comes first, so an empty list is rejected even while
                // currentFileName is still null or holds an earlier name.
                if (directoryLength !=0 && !currentFileName.equals("null")) {

                    fileList = getslist.getDirectoryList(instagramCacheDir);
                    directoryLength = fileList.size();

                    progressDialog.setMax(directoryLength);
                    for (int i = 0; i < directoryLength; ++i) {

                        currentFileName = fileList.get(i);
                        publishProgress(i);
                        mvcp.copyFile(instagramCacheDir, currentFileName, storageDirectory);


                    }

                    // Starts the activity regardless of entirety of file save
                    Intent intent = new Intent(getActivity(), videoview.class);
                    startActivity(intent);


                } else {
                    new MyDialogFragment().show(getFragmentManager(), "mydialog");
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progressUpdate) {
            progressDialog.setProgress(progressUpdate[0]);

        }

        @Override
        protected void onPostExecute(Void value) {
            super.onPostExecute(value);
            progressDialog.dismiss();

        }

    }

    /**
     * Shows a yes/no dialog whose title and message come from the arguments Bundle under the keys
     * title and message; getArguments must not return null, while a missing key gives an empty
     * string. Yes copies the first cached video to outputDir and opens it in a viewer; No only
     * closes the dialog.
     */
    @SuppressLint("ValidFragment")
    public static class YesNoDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {

            Bundle args = getArguments();
            String title = args.getString("title", "");
            String message = args.getString("message", "");
            return new android.app.AlertDialog.Builder(getActivity())
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Works entirely through the static fields, since this static
                                    // nested class holds no reference to a fragment instance.
                                    setopip();
                                    fileList = getslist.getDirectoryList(instagramCacheDir);
                                    // As in Save and Load, the error dialog shows when no name is
                                    // listed past a leading journal, or the "null" marker comes first.
                                    int first = fileList.indexOf("journal") == 0 ? 1 : 0;
                                    if (fileList.size() <= first || fileList.get(first).equals("null")) {
                                        new MyDialogFragment().show(getFragmentManager(), "mydialog");
                                        return;
                                    }
                                    currentFileName = fileList.get(0);
                                    // When the listing begins with journal, that entry is moved up
                                    // one folder so the re-read list begins with a video name,
                                    // then moved back after the copy; e.g. [journal, v1] becomes
                                    // [v1] for the copy, and journal then returns.
                                    if (currentFileName.equals("journal")) {
                                        storageDir = new File(Environment.getExternalStorageDirectory().getPath());
                                        String storageDirectory = storageDir.getPath();
                                        String instagramCacheRedirectDir = storageDirectory + "/Android/data/com.instagram.android/cache/";
                                        mvcp.moveFile(instagramCacheDir, "journal", instagramCacheRedirectDir);
                                        fileList = getslist.getDirectoryList(instagramCacheDir);
                                        currentFileName = fileList.get(0);
                                        mvcp.copyFile(instagramCacheDir, currentFileName, outputDir);
                                        mvcp.moveFile(instagramCacheRedirectDir, "journal", instagramCacheDir);
                                    } else {
                                        mvcp.copyFile(instagramCacheDir, currentFileName, outputDir);
                                    }
                                    // E.g. a name abcdef123456 becomes abcdef, so the viewer is
                                    // asked for outputDir + Real_instasaver-abcdef.mp4.
                                    currentFileName = trimSuffix(currentFileName);

                                    // ACTION_VIEW with the type video/mp4 leaves the choice of
                                    // player to the system.
                                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                                    intent.setDataAndType(Uri.parse("file://" + outputDir + "Real_instasaver-" + currentFileName + ".mp4"),"video/mp4");
                                    startActivity(intent);

                                }
                            }
                    )
                    .setNegativeButton(android.R.string.no,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    // User clicked Cancel button
                                }
                            }
                    )
                    .create();

        }

    }

    /**
     * Static nested DialogFragment so the framework can recreate it; Try again has an empty
     * listener, so the button only closes the dialog.
     */
    @SuppressLint("ValidFragment")
    public static class MyDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
            builder.setTitle("Error");
            builder.setMessage("Possible Reasons:\n1. No video files found on the cache\n2. Video was not fully watched");
            builder.setPositiveButton("Try again", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                }
            });
            return builder.create();
        }

    }
}
