/*
 * Builds an AlertDialog in code, with a name field above a list, and starts at the external
 * storage root. chooseFile_or_Dir creates the views and the dialog. showDir then fills the shared
 * entries list that the adapter shows, and titles the dialog with the current folder. Taps on
 * folder entries call showDir again to move up or down. The OK handler reads currentDir and the
 * name field when it is pressed, so the result reflects wherever the user has browsed to.
 */
package com.rallalin.ireap.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.rallalin.ireap.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A file chooser dialog that browses the external storage. Folders are listed with a trailing
 * "/" and ".." goes up one level. In "FileOpen" mode a tap on a file puts its name in the name
 * field, and OK hands the chosen path to the listener; in "FolderChoose" mode OK hands over the
 * folder being shown. Cancel hands over nothing.
 */
public class SimpleFileDialog {

    public interface SimpleFileDialogListener {
        void onChosenDir(String chosenPath);
    }

    /** The name put in the name field when the dialog opens. */
    public String Default_File_Name = "";

    private final Context context;
    private final String mode;
    private final SimpleFileDialogListener listener;

    /**
     * Absolute path of the folder being listed; it changes only in showDir.
     */
    private String currentDir;
    /**
     * Backing list of the adapter. showDir rewrites it in place and then notifies the adapter, so
     * it must stay this same instance.
     */
    private final List<String> entries = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private EditText nameField;
    private AlertDialog dialog;

    public SimpleFileDialog(Context context, String mode, SimpleFileDialogListener listener) {
        this.context = context;
        this.mode = mode;
        this.listener = listener;
    }

    public void chooseFile_or_Dir() {
        File root = Environment.getExternalStorageDirectory();
        currentDir = root.getAbsolutePath();

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        nameField = new EditText(context);
        nameField.setSingleLine(true);
        nameField.setText(Default_File_Name);
        // In folder mode the name field is hidden and never read, because OK returns currentDir.
        if ("FolderChoose".equals(mode)) {
            nameField.setVisibility(View.GONE);
        }
        layout.addView(nameField);

        ListView listView = new ListView(context);
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, entries);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String entry = entries.get(position);
                if ("..".equals(entry)) {
                    showDir(new File(currentDir).getParent());
                } else if (entry.endsWith("/")) {
                    // Strips the trailing "/" that showDir added to get the real folder name, so
                    // "Download/" opens currentDir/Download.
                    showDir(new File(currentDir, entry.substring(0, entry.length() - 1)).getAbsolutePath());
                } else {
                    nameField.setText(entry);
                }
            }
        });
        layout.addView(listView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        dialog = new AlertDialog.Builder(context)
                .setTitle(currentDir)
                .setView(layout)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        if (listener == null) {
                            return;
                        }
                        if ("FolderChoose".equals(mode)) {
                            listener.onChosenDir(currentDir);
                        } else {
                            String name = nameField.getText().toString().trim();
                            // A blank name gives the listener "" rather than a path. For example,
                            // "a.txt" in /sdcard gives /sdcard/a.txt.
                            listener.onChosenDir(name.isEmpty() ? "" : new File(currentDir, name).getAbsolutePath());
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
        // Runs after create, so showDir can set the title on the dialog and the list is filled
        // before the dialog shows.
        showDir(currentDir);
        dialog.show();
    }

    private void showDir(String dir) {
        // A null path, as getParent can return, leaves the current listing as it is.
        if (dir == null) {
            return;
        }
        currentDir = dir;
        entries.clear();
        if (new File(dir).getParent() != null) {
            entries.add("..");
        }
        List<String> dirs = new ArrayList<>();
        List<String> files = new ArrayList<>();
        // listFiles returns null when the folder can't be listed, and the list then holds at most
        // "..".
        File[] children = new File(dir).listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    dirs.add(child.getName() + "/");
                } else if (!"FolderChoose".equals(mode)) {
                    files.add(child.getName());
                }
            }
        }
        // Folders come first and files after, each group sorted ignoring case.
        Collections.sort(dirs, String.CASE_INSENSITIVE_ORDER);
        Collections.sort(files, String.CASE_INSENSITIVE_ORDER);
        entries.addAll(dirs);
        entries.addAll(files);
        adapter.notifyDataSetChanged();
        dialog.setTitle(currentDir);
    }
}
