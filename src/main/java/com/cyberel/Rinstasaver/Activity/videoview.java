/*
 * Lists the names in (external storage)/.cache2/, newest first, and plays the tapped one in the
 * VideoView. The names list is read once in onCreate and shared by the adapter and the click
 * listener, so a row position always maps back to the same file name.
 */
package com.cyberel.Rinstasaver.Activity;

import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.VideoView;

import com.cyberel.Rinstasaver.Helper.getslist;
import com.cyberel.Rinstasaver.R;

import java.util.List;

/**
 * Lists the videos that OneFragment copied into (external storage)/.cache2/ and plays the one
 * chosen.
 */
public class videoview extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_videoview);
        final String dir = Environment.getExternalStorageDirectory().getPath() + "/.cache2/";
        // Newest first, so the most recently changed video is the first row. A missing folder
        // gives an empty list.
        final List<String> names = getslist.getDirectoryList(dir);
        final VideoView videoView = findViewById(R.id.videoView);
        ListView list = findViewById(R.id.videoList);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // dir already ends with a separator, so the name is appended directly. Tapping
                // another row replaces the video that is playing.
                videoView.setVideoPath(dir + names.get(position));
                videoView.start();
            }
        });
    }
}
