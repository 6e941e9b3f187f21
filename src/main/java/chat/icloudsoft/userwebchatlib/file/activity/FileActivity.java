/*
 * Browses the file system in a ListView, starting at the external storage root. showDir lists one
 * folder in sorted order and keeps each File in mFiles at the same position as its name in the
 * adapter, so a clicked position maps back to its File. Clicking a folder opens it; clicking a
 * file does nothing.
 */
package chat.icloudsoft.userwebchatlib.file.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 文件浏览：列出一个文件夹中的文件和文件夹，点击文件夹时打开它
 */
public class FileActivity extends Activity {
    /**
     * Parallel to mAdapter: index i of both always refers to the same entry, because showDir
     * clears and refills them together.
     */
    private final List<File> mFiles = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView listView = new ListView(this);
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only folders react to a click.
                if (mFiles.get(position).isDirectory()) {
                    showDir(mFiles.get(position));
                }
            }
        });
        setContentView(listView);
        showDir(Environment.getExternalStorageDirectory());
    }

    private void showDir(File dir) {
        // The title shows which folder is listed.
        setTitle(dir.getAbsolutePath());
        // listFiles returns null when the folder cannot be read, and the list is then left empty.
        File[] files = dir.listFiles();
        mFiles.clear();
        mAdapter.clear();
        if (files != null) {
            // Files sort by path, which within one folder means by name, with folders and files
            // mixed.
            Arrays.sort(files);
            for (File file : files) {
                mFiles.add(file);
                // A trailing "/" marks folders in the list.
                mAdapter.add(file.isDirectory() ? file.getName() + "/" : file.getName());
            }
        }
    }
}
