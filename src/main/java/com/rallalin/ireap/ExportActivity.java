/*
 * Lets the user export the app's data into an ireap folder under the public Downloads directory,
 * and lists promotional video and image items read from Firebase Remote Config. The export button
 * goes through a storage-permission step on releases below API 33, then a record-count check that
 * asks for confirmation above 10,000 records. It then hands the folder to a headless
 * ExportFragment kept under the tag "EXPORT". That fragment reports back through the
 * ExportCallback methods, which all drive the one progressDialog field: start, progress updates,
 * cancel and a final result. The result shows errors or informational messages in a list dialog.
 * Clicks on list items come back through onVideoClick.
 */
package com.rallalin.ireap;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rallalin.ireap.model.DataYoutube;
import com.rallalin.ireap.model.ProgressMessage;
import com.rallalin.ireap.utils.InsetsPaddingHelper;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ExportActivity extends AppCompatActivity implements ExportFragment.ExportCallback, YoutubeAdapter.OnVideoClickListener {
    private Button openAppButton;
    private Toolbar toolbar;
    private TextView pathText;
    private Button exportButton;
    private Button websiteButton;
    private File exportDir;
    private File zipFile;

    private AppDatabase database;
    private ProgressDialog progressDialog;
    private iReapApplication app;

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private YoutubeAdapter adapter;
    /**
     * Request code matched in onRequestPermissionsResult to tell this storage request apart from
     * any other.
     */
    private final int permissionRequestCode = 6000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export);
        setupToolbar();

        app = (iReapApplication) this.getApplication();

        database = AppDatabase.getInstance(this);
        openAppButton = (Button) findViewById(R.id.open_app_button);
        pathText = (TextView) findViewById(R.id.export_location_text);
        exportButton = (Button) findViewById(R.id.export_button);
        exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // From API 33 the button skips the WRITE_EXTERNAL_STORAGE request and goes
                // straight to the size check; older releases ask for it first.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                    checkSizeAndExport();
                }else{
                    requestPermissionAndExport();
                }
            }
        });
        websiteButton = (Button) findViewById(R.id.website_button);
        websiteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent webIntent = new Intent(Intent.ACTION_VIEW);
                webIntent.setData(Uri.parse("https://portal.vendor.example"));
                startActivity(webIntent);
            }
        });


        recyclerView = findViewById(R.id.videos_recycle_view);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new YoutubeAdapter(this, new ArrayList<>(), this);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize( false );
        recyclerView.setNestedScrollingEnabled(false);

        // The export target is only set when the public Downloads directory is available. When it
        // is null, exportDir stays null and the button is disabled, and startExport would do
        // nothing anyway.
        File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if(file != null){
            String parentPath = file.getPath();
            exportDir = new File(file, "ireap");
            zipFile = new File(exportDir, "ireap.zip");
            // Shows the full path of ireap.zip inside the ireap folder, while startExport passes
            // only the folder to the fragment.
            pathText.setText(zipFile.getPath());
            exportButton.setEnabled(true);
        }else{
            Log.e("ExportActivity", "external public storage not exist");
            MessageUtils.showMessage("No external storage exist", this);
            exportButton.setEnabled(false);
        }

        openAppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openIreapPro();
            }
        });


        // Looking the fragment up by tag first means a fragment the framework restores after
        // re-creation is reused instead of a second one being added. startExport depends on this
        // same tag.
        ExportFragment exportFragment = (ExportFragment) getFragmentManager().findFragmentByTag("EXPORT");

        if (exportFragment == null) {
            exportFragment = new ExportFragment();
            getFragmentManager().beginTransaction().add(exportFragment, "EXPORT").commit();
        }
        loadBanners();
    }

    private void loadBanners(){
        // The Remote Config value under "banner_umkm" is expected to be a JSON array of
        // DataYoutube objects. The TypeToken gives Gson the generic List type.
        String jsonConfig = FirebaseRemoteConfig.getInstance().getString("banner_umkm");
        Gson gson = app.getGson();
        Type type = new TypeToken<List<DataYoutube>>(){}.getType();
        List<DataYoutube> banners = new ArrayList<>();
        try{
            banners = gson.fromJson(jsonConfig, type);
            // A null parse result is replaced with an empty list so the isEmpty check below cannot
            // fail.
            if (banners == null) {
                banners = new ArrayList<>();
            }
        }catch(Exception e){
            e.printStackTrace();
            Log.e("ExportActivity", "error parse data umkm: ", e);
            // On a parse error the method returns early. The label stays visible and the adapter
            // receives nothing.
            return;
        }

        // Only the label is hidden when the list is empty. The RecyclerView itself is left as is.
        if(banners.isEmpty()){
            findViewById(R.id.umkm_label).setVisibility(View.GONE);
        }
        adapter.addVideos(banners);
    }

    private void requestPermissionAndExport(){
        // Without the permission the method only asks for it and returns. The export then resumes
        // in onRequestPermissionsResult, which calls checkSizeAndExport.
        if (ContextCompat.checkSelfPermission(ExportActivity.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            //request permission
            String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            // When the system reports that no rationale is needed, an explanation dialog is shown
            // and the request is made only after OK. Otherwise the request is made directly, and
            // Cancel on the dialog ends the flow.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(ExportActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog("You need to allow External Storage Write permission"
                        , new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                ActivityCompat.requestPermissions(ExportActivity.this,
                                        permissions, permissionRequestCode);
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(ExportActivity.this, permissions, permissionRequestCode);
            }

            return;
        }

        int size = database.invTransDao.count2();
        // The limit is strict: 10,001 records brings up the confirmation with that count formatted
        // into the warning, while exactly 10,000 exports at once.
        if (size > 10_000) {
            showConfirmDialog(getResources().getString(R.string.many_record_warning, String.valueOf(size))
                    , new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            startExport();
                        }
                    });
        } else {
            startExport();

        }
    }

    /**
     * Same size check as requestPermissionAndExport without the permission step. It is used from
     * API 33 onwards and after the permission has been granted.
     */
    private void checkSizeAndExport(){
        int size = database.invTransDao.count2();
        if (size > 10_000) {
            showConfirmDialog(getResources().getString(R.string.many_record_warning, String.valueOf(size))
                    , new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            startExport();
                        }
                    });
        } else {
            startExport();

        }
    }

    private void openIreapPro(){
        String packageName = "com.rallalin.ireappro";
        try{
            // If the package has no launch intent, the call returns null and addFlags throws.
            // Control then falls to the nested handlers, and once both launch attempts have failed
            // it ends at the store links.
            Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
            intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
            startActivity(intent);
        }catch(Exception e){
            try{
                Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
                intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                startActivity(intent);
            }catch(Exception e2){
                try {
                    // First tries the market: scheme, which needs an app-store app to handle it.
                    // ActivityNotFoundException then falls back to the store's web page in a
                    // browser.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                    intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                    intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                    startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                    intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                    intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * Shared confirm dialog: OK runs the given listener, and Cancel has no listener, so it only
     * closes the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onPositiveClick){
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ok_button,onPositiveClick)
                .setNegativeButton(R.string.cancel_button, null)
                .create()
                .show();
    }

    @Override
    public void onVideoClick(DataYoutube video) {
        try{
            // Restricting the intent to the YouTube app package makes startActivity throw
            // ActivityNotFoundException when that app is missing, which triggers the web fallback.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + video.getVideoId()));
            intent.setPackage("com.google.android.youtube");
            startActivity(intent);
        }catch(ActivityNotFoundException e){
            try{
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.youtube.com/watch?v="+ video.getVideoId()));
                startActivity(intent);
            }catch(Exception e2){
                Toast.makeText(this, "Tidak dapat membuka video YouTube", Toast.LENGTH_SHORT).show();
            }
        }

    }

    public void startExport() {
        ExportFragment exportFragment = (ExportFragment) getFragmentManager().findFragmentByTag("EXPORT");
        // Both the fragment and the target folder must exist. Otherwise the call does nothing,
        // with no message to the user.
        if (exportFragment != null && exportDir != null) {
            exportFragment.startExport(exportDir);
        }

    }

    public void showProgressDialog() {
        // A previous dialog is dismissed before being replaced so two progress windows never
        // stack. The new one is only configured here, and callers must call show() themselves.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.exporting_data);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(100);
        // Not cancelable, so the dialog stays until a callback dismisses it.
        progressDialog.setCancelable(false);
    }

    void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.export_data);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        InsetsPaddingHelper.applyToolbarInsets(toolbar);
        InsetsPaddingHelper.applyContentInsets(findViewById(R.id.content_layout));

        getWindow().setStatusBarColor(ContextCompat.getColor(this, android.R.color.transparent));
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, android.R.color.transparent));
    }

    @Override
    public void onProgress(ProgressMessage progressMessage) {
        // Percent is computed in double and then truncated: 37 of 120 gives 30.83, shown as 30. A
        // max of 0 yields Infinity or NaN, which the int cast turns into Integer.MAX_VALUE or 0.
        int progressValue = (int) (progressMessage.getProgress() / (double) progressMessage.getMax() * 100);
        String message = progressMessage.getMessage();

        if (progressDialog != null) {
            // Progress can arrive before onExportStarted has shown the dialog, so it is shown here
            // if needed.
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }

            progressDialog.setProgress(progressValue);
            progressDialog.setMessage("Processing (" + progressMessage.getProgress() + "/" + progressMessage.getMax() + "):\n" + progressMessage.getMessage());

        } else {
            // With no dialog yet, one is created first. Since showProgressDialog does not display
            // it, show() is called after the values are set.
            showProgressDialog();

            progressDialog.setProgress(progressValue);
            progressDialog.setMessage("Processing (" + progressMessage.getProgress() + "/" + progressMessage.getMax() + "):\n" + progressMessage.getMessage());
            progressDialog.show();

        }
    }


    @Override
    public void onExportCancelled() {
        // The dialog is dismissed but the field keeps the reference, so onFinished's null check
        // still passes afterwards.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onExportStarted() {
        showProgressDialog();
        progressDialog.setMessage(getString(R.string.exporting_data));
        progressDialog.show();
    }

    @Override
    protected void onDestroy() {
        // Dismissed before super.onDestroy so the dialog window does not outlive the activity.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // When granted, the export continues through the same 10,000-record size check.
        if (requestCode == permissionRequestCode) {
            // An empty result array is handled as a denial, the same as an explicit refusal.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkSizeAndExport();
            } else {
                MessageUtils.showMessage("Write external storage permission not granted, cannot export data", this);
            }
        } else {
            // Other request codes are left to the default handling.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onFinished(boolean isNoError, List errorMessages) {

        // Results are only shown while a progress dialog exists. If it was never created, both
        // error and success reporting are skipped.
        if (progressDialog != null) {
            progressDialog.dismiss();

            if (!isNoError) {
                TextListDialog dialog = new TextListDialog(this, getResources().getString(R.string.exporting_data_failed), errorMessages);
                dialog.show();
            } else {
                Log.i(ExportActivity.this.getClass().getName(), "no error found");
                MessageUtils.showMessage(getString(R.string.export_data_finished), ExportActivity.this);


                // Non-empty messages on success are informational. A header string is inserted at
                // index 0 of the passed-in list itself before it is shown in the list dialog.
                if (!errorMessages.isEmpty()) {
                    //lets add title to list
                    errorMessages.add(0, getResources().getString(R.string.exporting_data_info));
                }

                if (errorMessages.size() > 0) {
                    TextListDialog dialog = new TextListDialog(this, getResources().getString(R.string.exporting_data_succeed), errorMessages);
                    dialog.show();
                }
            }
        }    }
}
