/*
 * Loads the article list once in the constructor and keeps it in articles; each change to the
 * search text rebuilds shownArticles from that list and sets a fresh adapter on it. onItemClick
 * then reads the tapped row back from shownArticles, so that list and the adapter must always be
 * replaced together.
 */
package com.rallalin.ireap;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.rallalin.ireap.model.Article;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Lists all articles with a search on item code or description. Tapping one hands it to the
 * listener's onArticlePicked and closes the dialog.
 */
public class ItemPickerDialog extends Dialog implements AdapterView.OnItemClickListener {
	private iReapApplication app;
	private Context context;
	private ArticleSelectionListener listener;
	private List articles;
	private List shownArticles;
	private ListView listView;
	private EditText searchEdit;

	public ItemPickerDialog(Context context, iReapApplication app, ArticleSelectionListener listener) {
		super(context);
		this.context = context;
		this.app = app;
		this.listener = listener;

		setContentView(R.layout.dialog_item_picker);
		setTitle(R.string.title_select_item);

		// Read once; later searches filter this list in memory rather than querying the database
		// again.
		articles = AppDatabase.getInstance(context).articleDao.listArticles(false);
		listView = (ListView) findViewById(R.id.picker_list);
		listView.setEmptyView((TextView) findViewById(R.id.picker_empty));
		listView.setOnItemClickListener(this);
		// Filled before the search field is wired, so the dialog opens with every article; an
		// empty query matches all because every string contains "".
		showArticles("");

		searchEdit = (EditText) findViewById(R.id.picker_search);
		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void afterTextChanged(Editable s) {
				// Runs after every edit, deletions included, so clearing the field brings back the
				// full list.
				showArticles(s.toString());
			}
		});

		((Button) findViewById(R.id.picker_close)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	/**
	 * Case-insensitive substring match on item code or description, as on the article list.
	 */
	private void showArticles(String query) {
		// Both sides are lowercased, so the query "Ab" matches the item code "XAB1".
		String q = query.toLowerCase();
		// A new list on each call, so the adapter set below and onItemClick always see the same
		// filtered rows.
		shownArticles = new ArrayList();
		Iterator i = articles.iterator();
		while (i.hasNext()) {
			Article article = (Article) i.next();
			if (article.getItemCode().toLowerCase().contains(q) || article.getDescription().toLowerCase().contains(q)) {
				shownArticles.add(article);
			}
		}
		listView.setAdapter(new ArticleListAdapter(context, app, shownArticles));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes shownArticles, the list behind the current adapter, not the full
		// articles list.
		Article article = (Article) shownArticles.get(position);
		listener.onArticlePicked(article);
		dismiss();
	}
}
