package com.dorvinor.newspaper.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.artifex.mupdfdemo.MuPDFCore;
import com.dorvinor.newspaper.util.DatabaseHelper;
import com.dorvinor.newspaper.view.PageView;

/**
 * The views of the reader: one a page, or in two-page display (landscape) the first page alone
 * and then pairs, so N pages give N / 2 + 1 views.
 */
public class NewsPageAdapter extends BaseAdapter {
	private final Context mContext;
	private final MuPDFCore mCore;
	private final DatabaseHelper mDBHelper;

	public NewsPageAdapter(Context context, MuPDFCore core, DatabaseHelper dbHelper) {
		mContext = context;
		mCore = core;
		mDBHelper = dbHelper;
	}

	@Override
	public int getCount() {
		int pages = mCore.countPages();
		return mCore.getDisplayPages() < 2 ? pages : pages / 2 + 1;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PageView pageView;
		if (convertView instanceof PageView) {
			pageView = (PageView) convertView;
		} else {
			pageView = new PageView(mContext, mCore, mDBHelper);
		}
		pageView.setPage(position);
		return pageView;
	}
}
