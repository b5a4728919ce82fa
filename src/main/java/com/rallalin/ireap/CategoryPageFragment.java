/*
 * One tab page that shows the articles of one category in a grid. The articles are queried from
 * AppDatabase by category name each time the view is created, and the listener passed in is handed
 * to the grid adapter so selections reach the sales screen.
 */
package com.rallalin.ireap;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.rallalin.ireap.model.Category;
import com.rallalin.ireap.sales.SalesLineListener;

import java.util.List;

public class CategoryPageFragment extends Fragment {
    private Category category;
    private GridView productGrid;

    private SalesLineListener listener;

    public CategoryPageFragment(Category category, SalesLineListener listener) {
        this.category = category;
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.selectable_article_grid_fragment, container, false);
        iReapApplication application = (iReapApplication) getActivity().getApplication();

        // Articles are matched by category name, not id, so they follow whatever name the category
        // has at query time.
        List articles = AppDatabase.getInstance(getActivity()).articleDao.findArticlesByCategory(category.getName(), false);

        productGrid = (GridView) v.findViewById(R.id.article_grid);
        productGrid.setAdapter(new SelectableArticleAdapter(getActivity(), application, articles, listener));

        return v;
    }
}
