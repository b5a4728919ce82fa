/*
 * Feeds a view pager with one page per category, in list order. Each page title is the category
 * name, and each page is a CategoryPageFragment that shares the same sales-line listener.
 */
package com.rallalin.ireap;

import android.app.Fragment;
import android.app.FragmentManager;

import androidx.legacy.app.FragmentPagerAdapter;

import com.rallalin.ireap.model.Category;
import com.rallalin.ireap.sales.SalesLineListener;

import java.util.List;

public class CategoryPagerAdapter extends FragmentPagerAdapter {
    private List categories;
    private SalesLineListener listener;

    public CategoryPagerAdapter(FragmentManager fm, List categories, SalesLineListener listener) {
        super(fm);
        this.categories = categories;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        Category page = (Category) categories.get(position);
        return page.getName();
    }

    @Override
    public Fragment getItem(int position) {
        Category category = (Category) categories.get(position);
        return new CategoryPageFragment(category, listener);
    }
}
