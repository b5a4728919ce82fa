package com.rallalin.ireap;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;

import com.rallalin.ireap.utils.InsetsPaddingHelper;

/**
 * About screen: the app version and the vendor's links (web site, terms, store page, support
 * e-mail).
 */
public class AboutActivity extends AppCompatActivity {

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        setupToolbar();

        // If the lookup fails, the version line stays empty.
        String versionName = "";
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("AboutActivity", "Error retrieving version information", e);
        }
        TextView version = findViewById(R.id.about_version);
        version.setText(getResources().getString(R.string.about_version, versionName));

        findViewById(R.id.about_website).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openLink("https://www.vendor.example/");
            }
        });

        findViewById(R.id.about_terms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openLink(getResources().getString(R.string.language).equalsIgnoreCase("Id") ? "https://www.vendor.example/id/term-of-services.html" : "https://www.vendor.example/en/term-of-services.html");
            }
        });

        findViewById(R.id.about_store).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openLink("https://play.google.com/store/apps/details?id=com.rallalin.ireap");
            }
        });

        findViewById(R.id.about_email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openLink("mailto:support@vendor.example");
            }
        });
    }

    void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.about_title);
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
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A missing handler shows a toast instead of crashing.
     */
    void openLink(String link) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        } catch (Exception e) {
            Toast.makeText(this, getResources().getString(R.string.no_default_app), Toast.LENGTH_SHORT).show();
        }
    }
}
