/*
 * Runs as a sticky background service that reacts to every clipboard change while it exists. The
 * listener takes the first clip item as trimmed text and passes it to save. save matches the text
 * against the instagram_url prefix and starts a DownloadTask off the main thread. The task fetches
 * the page, picks a media address from its og meta tags, writes the media under external storage,
 * and reports the outcome as a toast. The listener is registered in onCreate and removed in
 * onDestroy, so it lasts exactly as long as the service.
 */
package com.cyberel.Rinstasaver.services;

import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * The saving service. While it runs it listens to the clipboard: a copied link to a post
 * (instagram address + p/, reel/ or tv/ + CODE) saves the post's video, else its image, and a
 * copied link to a profile (instagram address + NAME) saves the profile image while "propic" is
 * on. The instagram address is the "instagram_url" setting.
 */
public class bdownload extends Service {

    /**
     * Set in onCreate before the listener is registered, and read by the listener and by
     * onDestroy.
     */
    ClipboardManager clipboard;

    final ClipboardManager.OnPrimaryClipChangedListener clipListener = new ClipboardManager.OnPrimaryClipChangedListener() {
        @Override
        public void onPrimaryClipChanged() {
            ClipData clip = clipboard.getPrimaryClip();
            if (clip != null && clip.getItemCount() > 0) {
                // coerceToText turns items that are not plain text into text. Trimming lets a link
                // copied with surrounding spaces still match.
                save(clip.getItemAt(0).coerceToText(bdownload.this).toString().trim());
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        clipboard.addPrimaryClipChangedListener(clipListener);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, and recreation
        // registers the listener again in onCreate.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        clipboard.removePrimaryClipChangedListener(clipListener);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Starts the download for a post or profile link; other text is ignored.
     */
    void save(String text) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String instagramUrl = prefs.getString("instagram_url", "https://www.instagram.com/");
        // The prefix is quoted so its dots and slashes match literally, and matches requires the
        // whole text to start with it. Group 1 is p/, reel/ or tv/ when present, and group 2 is
        // the next path segment. For example, prefix + reel/IMG1/?x=1 gives group 1 reel/ and
        // group 2 IMG1, while prefix + someone/ gives no group 1 and group 2 someone.
        Matcher link = Pattern.compile(Pattern.quote(instagramUrl) + "((?:p|reel|tv)/)?([^/?#]+).*").matcher(text);
        if (!link.matches()) {
            return;
        }
        boolean post = link.group(1) != null;
        // Profile links, which have no group 1, are dropped unless propic is on.
        if (post || prefs.getBoolean("propic", false)) {
            // The task gets the whole copied text as the page address and group 2 as the name part
            // of the saved file.
            new DownloadTask(post).execute(text, link.group(2));
        }
    }

    /**
     * The content of the page's meta tag with this property, or null.
     */
    static String metaContent(String page, String property) {
        // Needs property before content inside the same tag, both in double quotes, and only the
        // first such tag counts. The &amp; replacement turns clip.mp4?a=1&amp;b=2 into
        // clip.mp4?a=1&b=2.
        Matcher meta = Pattern.compile("<meta[^>]*property=\"" + property + "\"[^>]*content=\"([^\"]*)\"").matcher(page);
        return meta.find() ? meta.group(1).replace("&amp;", "&") : null;
    }

    /**
     * Fetches the linked page and saves its og:video (posts only), else its og:image; the result
     * is the message to show.
     */
    private class DownloadTask extends AsyncTask<String, Void, String> {

        /**
         * True for post links. og:video is looked for only then, so profile pages always save
         * their image.
         */
        final boolean post;

        DownloadTask(boolean post) {
            this.post = post;
        }

        @Override
        protected String doInBackground(String... args) {
            try {
                String page = IOUtils.toString(new URL(args[0]), "UTF-8");
                String video = post ? metaContent(page, "og:video") : null;
                // Falls back to og:image when there is no video. Whether a video was found decides
                // both the folder and the extension.
                String media = video != null ? video : metaContent(page, "og:image");
                String name = video != null
                        ? "Instagram videos/Real_instasaver-" + args[1] + ".mp4"
                        : "Instagram images/Real_instasaver-" + args[1] + ".jpeg";
                if (media == null) {
                    return "Download failed: no media found";
                }
                // Saved relative to external storage, e.g. Instagram
                // videos/Real_instasaver-VID1.mp4. copyURLToFile creates missing folders and
                // overwrites an existing file of the same name.
                File file = new File(Environment.getExternalStorageDirectory(), name);
                FileUtils.copyURLToFile(new URL(media), file);
                return "Saved " + file.getName();
            } catch (IOException e) {
                return "Download failed";
            }
        }

        @Override
        protected void onPostExecute(String message) {
            // onPostExecute runs on the main thread, where the toast can be shown.
            Toast.makeText(bdownload.this, message, Toast.LENGTH_LONG).show();
        }
    }
}
