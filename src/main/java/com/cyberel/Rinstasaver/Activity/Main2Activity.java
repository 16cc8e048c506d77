/*
 * Builds a grid of the regular files directly inside (external storage)/.cache/, each cell a
 * square one third of the screen width. onCreate collects the file list once. The anonymous
 * adapter then reads that fixed list for its count, items and views, so files that appear later
 * show only when the activity is created again.
 */
package com.cyberel.Rinstasaver.Activity;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.cyberel.Rinstasaver.Helper.getslist;
import com.cyberel.Rinstasaver.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Gallery of the images that TwoFragment saved into (external storage)/.cache/; the images/
 * folder it copies them through is left out.
 */
public class Main2Activity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);
        String dir = Environment.getExternalStorageDirectory().getPath() + "/.cache/";
        final List<File> images = new ArrayList<>();
        // getDeleteList gives names in no set order, so the grid follows whatever order the file
        // system lists them in. A missing folder gives an empty grid.
        for (String name : getslist.getDeleteList(dir)) {
            // The isFile test drops subfolders such as images/ and any name that no longer points
            // to a file.
            if (new File(dir + name).isFile()) {
                images.add(new File(dir + name));
            }
        }
        // One third of the screen width in pixels, used as both width and height of a cell, e.g.
        // 1080 / 3 = 360.
        final int size = getResources().getDisplayMetrics().widthPixels / 3;
        GridView gridView = findViewById(R.id.gridview);
        gridView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public Object getItem(int position) {
                return images.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // convertView is reused when the grid offers one. The layout params are set on
                // every call because a freshly created ImageView has none.
                ImageView imageView = convertView == null ? new ImageView(Main2Activity.this) : (ImageView) convertView;
                imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // The whole file is decoded each time a cell is bound. A file that is not an image
                // decodes to null and leaves the cell blank.
                imageView.setImageBitmap(BitmapFactory.decodeFile(images.get(position).getPath()));
                return imageView;
            }
        });
    }
}
