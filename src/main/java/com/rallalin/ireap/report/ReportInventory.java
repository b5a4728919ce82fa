/*
 * Hosts the inventory report's filter screen. onCreate adds an InventoryFilterFragment whose view
 * collects a category, a checkbox flag and a quantity threshold. Its search button starts
 * ReportInventoryResult with these values as the "category", "ischeck" and "lessqty" extras. The
 * activity also implements LaunchableItem, so an instance built with a name and description can
 * describe itself and create an intent that launches this class.
 */
package com.rallalin.ireap.report;

import app.inventory.ui.LaunchableItem;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;

import com.rallalin.ireap.AppDatabase;
import com.rallalin.ireap.DatePickerFragment;
import com.rallalin.ireap.R;
import com.rallalin.ireap.model.Category;
import com.rallalin.ireap.utils.InsetsPaddingHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ReportInventory extends AppCompatActivity implements LaunchableItem, DatePickerFragment.DateSelectedListener {

    private String description;
    private String name;
    private Toolbar toolbar;

    /**
     * Same edge-to-edge toolbar setup as the report screens, except that the bottom inset padding
     * goes to the inventory fragment pane view.
     */
    void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.reportinventorymenu);
        toolbar.setTitle(R.string.title_inventory);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        InsetsPaddingHelper.applyTopInsetPadding(toolbar);
        
        View drawer = findViewById(R.id.inventory_fragment_pane);
        InsetsPaddingHelper.applyBottomInsetPadding(drawer);
        
        getWindow().setStatusBarColor(ContextCompat.getColor(this, android.R.color.transparent));
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, android.R.color.transparent));
    }

    public ReportInventory() {
    }

    /**
     * Used when the class is listed as a launchable item. The instance Android creates to show the
     * screen goes through the empty constructor and has neither field set.
     */
    public ReportInventory(String name, String description) {
        this.name = name;
        this.description = description;
    }

    @Override
    public Intent createIntent(Context context) {
        // The intent targets the runtime class of this instance.
        return new Intent(context, getClass());
    }

    @Override
    public String getDescription() {
        return this.description;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reportinventoryactivity);
        setupToolbar();

        // The fragment is added only on first creation. After recreation, the fragment manager
        // restores the one already added, and adding again would stack a second copy.
        if (savedInstanceState == null) {
            Fragment fragment = new InventoryFilterFragment();
            getFragmentManager().beginTransaction().add(R.id.drawer, fragment).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.reportinventorymenu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDateSelected(Date date, String id) {
    }

    public static class InventoryFilterFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.reportinventoryfragment, container, false);
            AppDatabase dbManager = AppDatabase.getInstance(getActivity());

            Spinner category = (Spinner) view.findViewById(R.id.category);
            Button searchBtn = (Button) view.findViewById(R.id.searchbtn);
            CheckBox ischeck = (CheckBox) view.findViewById(R.id.ischeck);
            EditText lessqty = (EditText) view.findViewById(R.id.lessqty);
            // The threshold field starts with 2 as its default value.
            lessqty.setText("2");

            // Categories are loaded once when the view is created. The click listener reuses this
            // same list, so spinner entries and list indices stay aligned.
            List<Category> categoryList = dbManager.categoryDao.findAll();
            List<String> categoryNames = new ArrayList<String>();
            // Spinner position 0 is the added "All Categories" entry, so every real category sits
            // one position after its index in categoryList.
            categoryNames.add("All Categories");

            for (Category categoryObj : categoryList) {
                categoryNames.add(categoryObj.getName());
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, categoryNames);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            category.setAdapter(adapter);

            searchBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int categoryPosition = category.getSelectedItemPosition();
                    Intent intent = new Intent(getActivity(), ReportInventoryResult.class);
                    intent.putExtra("ischeck", ischeck.isChecked());

                    double lessQty = 0.0;
                    // An unparsable threshold marks the field with an error, moves focus to it,
                    // and returns before the result screen starts.
                    try {
                        lessQty = Double.parseDouble(lessqty.getText().toString());
                    } catch (NumberFormatException e) {
                        lessqty.setError("Invalid number format");
                        lessqty.requestFocus();
                        return;
                    }
                    intent.putExtra("lessqty", lessQty);

                    // Position 0 sends an empty category name. Any other position is shifted back
                    // by one, so spinner position 2 maps to categoryList.get(1).
                    if (categoryPosition == 0) {
                        intent.putExtra("category", "");
                    } else {
                        categoryPosition--;
                        intent.putExtra("category", (categoryList.get(categoryPosition)).getName());
                    }

                    startActivity(intent);
                }
            });
            return view;
        }
    }
}
