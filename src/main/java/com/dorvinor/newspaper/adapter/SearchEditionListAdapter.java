/*
 * Turns a list of ArticleArticle into list rows. getCount sizes the list, giving 0 for a null
 * list. getView reuses or inflates a list_item_search_result row and fills its three text views
 * from the article at that position.
 */
package com.dorvinor.newspaper.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorvinor.newspaper.R;
import com.dorvinor.newspaper.model.ArticleArticle;

import java.util.List;

/**
 * The rows of the reader's search results: headline, page and the start of the text.
 */
public class SearchEditionListAdapter extends BaseAdapter {
	private final LayoutInflater mInflater;
	private final List<ArticleArticle> mArticles;

	/** The rows are inflated with the activity, so that they take its theme. */
	public SearchEditionListAdapter(Context context, List<ArticleArticle> articles, Activity activity) {
		// A null activity falls back to the context.
		mInflater = LayoutInflater.from(activity != null ? activity : context);
		mArticles = articles;
	}

	@Override
	public int getCount() {
		return mArticles == null ? 0 : mArticles.size();
	}

	@Override
	public ArticleArticle getItem(int position) {
		// The position is not checked: outside 0..size-1 this throws, so callers keep within
		// getCount.
		return mArticles.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			// Passing false for attachToRoot lets the list view add the row itself, while parent
			// still supplies the layout params.
			row = mInflater.inflate(R.layout.list_item_search_result, parent, false);
		}
		ArticleArticle article = getItem(position);
		((TextView) row.findViewById(R.id.tv_search_result_title)).setText(article.getHeadline1());
		((TextView) row.findViewById(R.id.tv_search_result_date)).setText("p. " + article.getPage_No());
		((TextView) row.findViewById(R.id.tv_search_result_content)).setText(article.getContent());
		return row;
	}
}
