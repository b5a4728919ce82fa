/*
 * Lists stored articles and lets the user narrow them by category and by a text search, then add,
 * import, edit or delete them. onCreate wires the category spinner, the list, the search box and
 * its clear button. onResume reloads articles from AppDatabase on every return and reapplies the
 * spinner position and the search text; the import and delete paths call it directly to refresh.
 * The articles field holds the selected category's unfiltered list, and every search filter runs
 * over it. A picked article reaches the edit screen through the application object, not the
 * intent.
 */
package com.rallalin.ireap;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;

import com.rallalin.ireap.model.Article;
import com.rallalin.ireap.model.Category;
import com.rallalin.ireap.model.InvBalance;
import com.rallalin.ireap.utils.InsetsPaddingHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class ArticleListActivity extends AppCompatActivity {

	private AppDatabase dataService;
	private ListView articleList;
	private ArticleListAdapter adapter;
	private iReapApplication application;
	private TextView emptyView;
	/**
	 * Unfiltered articles of the selected category; search results are built from it into new
	 * lists and never stored back here.
	 */
	private List articles;
	private EditText searchEdit;
	private Button clearSearchButton;
	/**
	 * Spinner labels: index 0 is the "All Categories" entry and each later index is a category
	 * name from findAll, so a spinner position maps straight to a name.
	 */
	private List categoryNames;
	private Spinner categorySpinner;
	private Toolbar toolbar;
	
	/**
	 * Reads article.csv from the assets, skips its header line, and parses each later line as
	 * seven comma-separated fields: description, item code, category name, normal price, promo
	 * price, note and tax. All lines are parsed before anything is written, so the first bad line
	 * shows a toast and returns with nothing inserted. Each article is then inserted and given an
	 * inventory balance for the current year holding its quantity, which is 0 here.
	 */
	private void importArticles() {
		final iReapApplication application = (iReapApplication) getApplication();
		try (InputStreamReader isr = new InputStreamReader(getAssets().open("article.csv"));
	        BufferedReader reader = new BufferedReader(isr)) {
	        
	        String line;
	        int counter = 0;
	        List articles = new ArrayList();
	        while ((line = reader.readLine()) != null) {
	        	// the first line is the header
	        	if (counter != 0) {
	        		// split drops trailing empty strings, so a line with an empty tax column
	        		// yields six tokens and is rejected as a format error; an empty note followed
	        		// by a tax value is kept as an empty token.
	        		String[] tokens = line.split(",");
	        		if (tokens.length != 7) {
	        			Toast.makeText(this, "Format error, line no: " + counter, Toast.LENGTH_LONG).show();
	        			return;
	        		}
	        		Article article = new Article();
	        		// An empty item code is allowed and stored as an empty string, and only
	        		// non-empty codes are checked for duplicates. The lookup only sees rows
	        		// already stored, so two lines with the same code in one file both pass.
	        		if (tokens[1] != null && !"".equals(tokens[1])) {
	        			if (dataService.articleDao.findArticleByItemCode(tokens[1]) != null) {
	        				continue;
	        			}
	        			article.setItemCode(tokens[1]);
	        		}
	        		else {
	        			article.setItemCode("");
	        		}	        		
	        		article.setDescription(tokens[0]);
	        		
	        		// The category must already exist by name; an unknown name aborts the whole
	        		// import.
	        		String category = tokens[2];
	        		Category categoryToSet = dataService.categoryDao.findByName(category);
	        		if (categoryToSet == null) {
	        			Toast.makeText(this, "Invalid category: " + category, Toast.LENGTH_LONG).show();
	        			return;
	        		}
	        		article.setCategory(categoryToSet);
	        		double normalPrice = 0;
	        		try {
	        			normalPrice = Double.parseDouble(tokens[3]);
	        		}
	        		catch (NumberFormatException e) {
	        			Toast.makeText(this, "invalid normal price, line: " + counter, Toast.LENGTH_LONG).show();
	        			return;
	        		}
	        		article.setNormalPrice(normalPrice);
	        		double promoPrice = 0;
	        		try {
	        			promoPrice = Double.parseDouble(tokens[4]);
	        		}
	        		catch (NumberFormatException e) {
	        			Toast.makeText(this, "invalid promo price, line: " + counter, Toast.LENGTH_LONG).show();
	        			return;
	        		}
	        		article.setPromoPrice(promoPrice);
	        		article.setNote(tokens[5]);
	        		double quantity = 0;
	        		article.setQuantity(quantity);
	        		double tax = 0;
	        		try {
	        			tax = Double.parseDouble(tokens[6]);
	        		}
	        		catch (NumberFormatException e) {
	        			Toast.makeText(this, "invalid tax, line: " + counter, Toast.LENGTH_LONG).show();
	        			return;
	        		}
	        		article.setTax(tax);
	        		// The file has no currency column, so each article takes the application's
	        		// current currency.
	        		article.setCurrency(application.getCurrency());
	        		articles.add(article);
	        	}
	        	counter++;
	        }
	        Log.v(getClass().getName(), articles.size() + " article(s) loaded");
	        
	        Date today = new Date();
	        Calendar c = Calendar.getInstance();
	        c.setTime(today);
	        c.get(Calendar.MONTH);
	        int currentYear = c.get(Calendar.YEAR);
	        
	        for (int i = 0, j = articles.size(); i < j; i++) {
	        	Article a = (Article) articles.get(i);
	        	dataService.articleDao.insertArticle(a);
	        	
	        	// A failing balance write is logged and the loop goes on, so the article stays
	        	// inserted even without its balance.
	        	try {
	        		InvBalance balance = dataService.invBalanceDao.findBalance(a, 0, currentYear);
	        		if (balance == null) {
	        			balance = new InvBalance(a, 0, currentYear, today, a.getQuantity());
	        			balance.setCreateTime(today);
	        			dataService.invBalanceDao.insert(balance);
	        		}
	        		else {
	        			balance.setQuantity(a.getQuantity());
	        			dataService.invBalanceDao.update(balance);
	        		}
	        	}
	        	catch (Exception e) {
	        		Log.e(getClass().getName(), "failed create/update invbalance for article " + a.getItemCode());
	        		Log.e(getClass().getName(), String.valueOf(e.getMessage()), e);
	        	}
	        }
	        
	        Toast.makeText(this, articles.size() + " article(s) successfully inserted", Toast.LENGTH_SHORT).show();
	        // Calling onResume directly reloads the list so the new articles appear under the
	        // current category and search filters.
	        onResume();
		}
		catch (IOException e) {
	        e.printStackTrace();
	        Toast.makeText(this, "Failed reading article.csv from asset directory", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Lets the window draw behind the status and navigation bars, then has InsetsPaddingHelper pad
	 * the toolbar and the subcontent view so they stay clear of the bars, which are made
	 * transparent. It looks up views, so it must run after setContentView.
	 */
	void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.article_list_menu);
		toolbar.setTitle(R.string.manage_article_label);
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

		setContentView(R.layout.article_list_layout);

		setupToolbar();
        dataService = AppDatabase.getInstance(this);
		application = (iReapApplication) getApplication();
		
		categorySpinner = findViewById(R.id.category_spinner);
		// The spinner's category list is built once here, so categories added later only appear
		// when this activity is created again.
		List categories = dataService.categoryDao.findAll();
		categoryNames = new ArrayList();
		categoryNames.add("All Categories");
		Iterator i = categories.iterator();
		while (i.hasNext()) {
			Category c = (Category) i.next();
			categoryNames.add(c.getName());
		}
		ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, categoryNames);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		categorySpinner.setAdapter(adapter);
		categorySpinner.setOnItemSelectedListener(new OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView parent, View v, int pos, long row) {
				// Clearing the text runs the search watcher at once against the previous list. The
				// adapter set below then replaces that result with the new category's full list.
				searchEdit.setText("");
				if (pos == 0) {
					articles = dataService.articleDao.listArticles(false);
				}
				else {
					String category = (String) categoryNames.get(pos);
					articles = dataService.articleDao.findArticlesByCategory(category, false);
				}
				if (articles != null && !articles.isEmpty()) {					
					ArticleListAdapter adapter = new ArticleListAdapter(ArticleListActivity.this, (iReapApplication) getApplication(), articles);
					articleList.setAdapter(adapter);
				}
				else {
					// A null adapter makes the ListView show emptyView.
					articleList.setAdapter(null);
				}
			}

			@Override
			public void onNothingSelected(AdapterView parent) {
				
			}
			
		});
		
		emptyView = findViewById(R.id.empty);
        // The empty-view message is chosen once. If any articles are stored, an empty list means
        // the category or search has none.
        if (dataService.articleDao.hasArticles()) {
        	emptyView.setText(R.string.no_search_result);
        }
        else {
        	emptyView.setText(R.string.no_data_to_display);
        }
		articleList = findViewById(android.R.id.list);
		articleList.setItemsCanFocus(false);
		articleList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		articleList.setEmptyView(emptyView);
		articleList.setLongClickable(true);
		articleList.setOnItemLongClickListener(new OnItemLongClickListener(){

			@Override
			public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
				// The article is found by the item code shown in the row, not by position, because
				// the displayed list may be a filtered copy whose positions differ from articles.
				final TextView t = (TextView) view.findViewById(R.id.item_code_label);
				final Article a = dataService.articleDao.findArticleByItemCode(t.getText().toString());
				if (a == null) {
					Log.v(getClass().getName(), "Invalid article, position: " + position);
					return true;
				}
				Log.v(getClass().getName(), "deleting article id: " + a.getId());
				AlertDialog.Builder builder = new AlertDialog.Builder(ArticleListActivity.this);
				builder.setTitle(a.getDescription() + " (" + a.getItemCode() + ")");
				builder.setMessage("Delete this item?");
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only articles no longer in use are deleted, and onResume then reloads
						// the list; articles in use are kept and a failure toast is shown.
						boolean inUse = dataService.articleDao.isArticleInUse(a);
						if (!inUse) {
							dataService.articleDao.deleteArticle(a);
							Toast.makeText(ArticleListActivity.this, getResources().getString(R.string.article_delete_success), Toast.LENGTH_SHORT).show();
							onResume();
						}
						else {
							Toast.makeText(ArticleListActivity.this, getResources().getString(R.string.article_delete_fail), Toast.LENGTH_SHORT).show();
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
		articleList.setOnItemClickListener(new OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				// This uses the same item-code lookup as the long click. The found article is
				// handed to ArticleEditActivity through the application object.
				final TextView t = (TextView) view.findViewById(R.id.item_code_label);
				Article a = dataService.articleDao.findArticleByItemCode(t.getText().toString());
				if (a != null) {
					iReapApplication application = (iReapApplication) getApplication();
					application.setSelectedArticle(a);
					Intent intent = new Intent(ArticleListActivity.this, ArticleEditActivity.class);
					startActivity(intent);
				}
				else {
					Log.v(getClass().getName(), "Invalid article, position: " + position);
				}
			}
			
		});
		
		this.searchEdit = findViewById(R.id.searchEditText);
		this.searchEdit.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable s) {
				// Matching is a case-insensitive substring test on item code or description. For
				// example, the query "cola" keeps an article described as "Diet Cola". An empty
				// query keeps every article, since every string contains the empty string. When
				// articles is null or empty the adapter is left unchanged.
				String q = s.toString();
				if (articles != null && !articles.isEmpty()) {
					List articlesToAdapter = new ArrayList();
					Iterator i = articles.iterator();
					while (i.hasNext()) {
						Article article = (Article) i.next();
						if (article.getItemCode().toLowerCase().contains(s.toString().toLowerCase()) || article.getDescription().toLowerCase().contains(s.toString().toLowerCase())) {
							articlesToAdapter.add(article);
						}
					}
					ArticleListAdapter adapter = new ArticleListAdapter(ArticleListActivity.this, application, articlesToAdapter);
					articleList.setAdapter(adapter);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
		});
		
		this.clearSearchButton = findViewById(R.id.clear_search_button);
		this.clearSearchButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Clearing the box fires afterTextChanged with an empty query, which restores the
				// selected category's full list.
				searchEdit.setText("");
			}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.article_list_menu, menu);
        return true;
    }
	
	/**
	 * Both actions run only when the item ids match. importArticles is called directly and runs to
	 * completion before this returns.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_add_article) {
			Intent i = new Intent(ArticleListActivity.this, ArticleAddActivity.class);
			startActivity(i);
		}
		else if (id == R.id.action_import_articles) {
			importArticles();
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Runs on every return to this screen, such as after adding or editing an article, and after
	 * imports and deletes that call it directly. It reloads articles for the spinner's current
	 * position. If the search box holds text, only the matching subset is shown, using the same
	 * test as the search watcher. Only the unfiltered adapter is kept in the adapter field.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		String category = null;
		if (this.categorySpinner.getSelectedItemPosition() == 0) {
			articles = dataService.articleDao.listArticles(false);
		}
		else {
			category = (String) categoryNames.get(this.categorySpinner.getSelectedItemPosition());
			articles = dataService.articleDao.findArticlesByCategory(category, false);
		}
		if (articles != null && !articles.isEmpty()) {
			if (!this.searchEdit.getText().toString().isEmpty()) {
				List articlesToAdapter = new ArrayList();
				Iterator i = articles.iterator();
				while (i.hasNext()) {
					Article article = (Article) i.next();
					if (article.getItemCode().toLowerCase().contains(searchEdit.getText().toString().toLowerCase()) || article.getDescription().toLowerCase().contains(searchEdit.getText().toString().toLowerCase())) {
						articlesToAdapter.add(article);
					}
				}
				ArticleListAdapter searchAdapter = new ArticleListAdapter(ArticleListActivity.this, application, articlesToAdapter);
				articleList.setAdapter(searchAdapter);
			}
			else {
				adapter = new ArticleListAdapter(ArticleListActivity.this, (iReapApplication) getApplication(), articles);
				articleList.setAdapter(adapter);
			}
		}
		else {
			articleList.setAdapter(null);
		}
	}
	
}
