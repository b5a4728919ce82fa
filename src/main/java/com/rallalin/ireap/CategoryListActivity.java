/*
 * Shows all stored categories and lets the user add, import, edit or delete them. onResume reloads
 * the list from AppDatabase; it is also called directly after an import or a delete to refresh the
 * list. CategoryAdapter renders one name per row. The click handlers index the categories field by
 * position, which matches the rows because this list is never filtered. Editing passes the chosen
 * category through the application object to CategoryEditActivity.
 */
package com.rallalin.ireap;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;

import com.rallalin.ireap.model.Category;
import com.rallalin.ireap.utils.InsetsPaddingHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

public class CategoryListActivity extends AppCompatActivity {

	private AppDatabase dataService;
	private ListView categoryList;
	private CategoryAdapter categoryAdapter;
	private TextView emptyView;
	private List categories;
	private Toolbar toolbar;
	
	/**
	 * Adapter over a fixed list of Category objects. Item ids are simply positions, and each
	 * getView inflates a fresh row showing only the name.
	 */
	public class CategoryAdapter extends BaseAdapter {

		private final Context context;
		private final List categories;
		private LayoutInflater inflater;
		private iReapApplication application;
		
		public CategoryAdapter(Context context, iReapApplication application, List categories) {
			super();
			this.context = context;
			this.categories = categories;
			inflater = LayoutInflater.from(context);
			this.application = application;
		}
		
		@Override
		public int getCount() {
			return categories.size();
		}

		@Override
		public Object getItem(int position) {
			return categories.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			Category category = (Category) categories.get(position);
			view = inflater.inflate(R.layout.category_list_item_layout, null);
			TextView name = view.findViewById(R.id.name_label);
			name.setText(category.getName());
			return view;
		}
		
	}
	
	/**
	 * Every line of category.csv, the first included, is inserted as one category name with no
	 * parsing, and the toast counts the lines read. Inserts happen as lines are read, so a read
	 * error partway leaves the earlier lines stored and shows the failure toast.
	 */
	private void importCategories() {
		try (InputStreamReader isr = new InputStreamReader(getAssets().open("category.csv"));
	        BufferedReader reader = new BufferedReader(isr)) {
	        
	        String line;
	        int numberOfItems = 0;
	        while ((line = reader.readLine()) != null) {
	        	Log.v(getClass().getName(), line);
	        	Category category = new Category();
	        	category.setName(line);
	        	dataService.categoryDao.insert(category);
	        	numberOfItems++;
	        }
	        
	        Toast.makeText(this, numberOfItems + " category(s) successfully inserted", Toast.LENGTH_SHORT).show();
	        onResume();
		}
		catch (IOException e) {
	        e.printStackTrace();
	        Toast.makeText(this, "Failed reading category.csv from asset directory", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Draws edge to edge and pads the toolbar and subcontent for the system bars, which are made
	 * transparent. It must run after setContentView.
	 */
	void setupToolbar() {
		toolbar = findViewById(R.id.toolbar);
		toolbar.inflateMenu(R.menu.category_list_menu);
		toolbar.setTitle(R.string.manage_category_label);
		setSupportActionBar(toolbar);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}

		WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
		InsetsPaddingHelper.applyToolbarInsets(toolbar);
		InsetsPaddingHelper.applyContentInsets(findViewById(R.id.subcontent));

		getWindow().setStatusBarColor(ContextCompat.getColor(this, android.R.color.transparent));
		getWindow().setNavigationBarColor(ContextCompat.getColor(this, android.R.color.transparent));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// dataService is set first because onResume, the import and both click handlers read it.
		this.dataService = AppDatabase.getInstance(this);
		
		setContentView(R.layout.category_list_layout);

		setupToolbar();
		
		emptyView = findViewById(R.id.text_empty);
		categoryList = findViewById(android.R.id.list);
		categoryList.setItemsCanFocus(false);
		categoryList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		categoryList.setEmptyView(emptyView);
		categoryList.setLongClickable(true);
		categoryList.setOnItemLongClickListener(new OnItemLongClickListener(){

			@Override
			public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
				// The position indexes categories directly, which holds because the adapter shows
				// that same list unfiltered.
				final Category category = (Category) categories.get(position);
				Log.v(getClass().getName(), "deleting category id: " + category.getId());
				AlertDialog.Builder builder = new AlertDialog.Builder(CategoryListActivity.this);
				builder.setTitle(category.getName());
				builder.setMessage("Delete this category?");
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// canDelete is negated into inUse. Only deletable categories are removed,
						// after which onResume reloads the list.
						boolean inUse = !dataService.categoryDao.canDelete(category);
						if (!inUse) {
							dataService.categoryDao.delete(category);
							Toast.makeText(CategoryListActivity.this, getResources().getString(R.string.category_delete_success), Toast.LENGTH_SHORT).show();
							onResume();
						}
						else {
							Toast.makeText(CategoryListActivity.this, getResources().getString(R.string.category_delete_fail), Toast.LENGTH_SHORT).show();
						}
					}					
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}					
				});				
				AlertDialog dialog = builder.create();
				dialog.show();
				return true;
			}
			
		});
		categoryList.setOnItemClickListener(new OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				Category category = (Category) categories.get(position);
				if (category != null) {
					iReapApplication application = (iReapApplication) getApplication();
					application.setSelectedCategory(category);
					Intent intent = new Intent(CategoryListActivity.this, CategoryEditActivity.class);
					startActivity(intent);
				}
				else {
					Log.v(getClass().getName(), "Invalid category, position: " + position);
				}				
			}
			
		});
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {       
        getMenuInflater().inflate(R.menu.category_list_menu, menu);
        return true;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_add_category) {
			Intent i = new Intent(CategoryListActivity.this, CategoryAddActivity.class);
			startActivity(i);
		}
		else if (id == R.id.action_import_categories) {
			importCategories();
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Reloads categories on every return, for example after adding or editing one. A null or empty
	 * result clears the adapter so emptyView shows.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		iReapApplication application = (iReapApplication) getApplication();
		categories = dataService.categoryDao.findAll();
		if (categories != null && !categories.isEmpty()) {
			categoryAdapter = new CategoryAdapter(CategoryListActivity.this, application, categories);
			categoryList.setAdapter(categoryAdapter);
		}
		else {
			categoryList.setAdapter(null);
		}
	}
	
}
