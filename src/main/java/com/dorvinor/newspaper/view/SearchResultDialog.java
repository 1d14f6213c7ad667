/*
 * Builds the article dialog for a search hit. The caller takes a dialog from getInstance, sets the
 * word and the article, then shows it. onCreateView fills the four text fields through setText,
 * which sets a pixel size and passes the text through highlight. The word and the article are
 * plain fields of the instance, so both must be set before the view is made. A view made with no
 * article keeps the texts of the layout.
 */
package com.dorvinor.newspaper.view;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvinor.newspaper.CONFIG;
import com.dorvinor.newspaper.R;
import com.dorvinor.newspaper.model.ArticleArticle;

import java.util.Locale;

/**
 * The article of a search result (fragment_search_result): headlines, byline and text, each
 * place of the searched word highlighted. One dialog at a time: getInstance gives a fresh one
 * when the last one is still shown.
 */
public class SearchResultDialog extends DialogFragment {
	private static SearchResultDialog mInstance = null;

	private String mHighLightWord = null;
	private ArticleArticle mArticle = null;

	public static SearchResultDialog getInstance() {
		// A dialog already added to a fragment manager is dismissed and replaced, so a caller
		// never gets one that is on screen. An instance not yet added is handed out again, still
		// holding its old word and article until they are set anew.
		if (mInstance == null || mInstance.isAdded()) {
			if (mInstance != null)
				mInstance.dismiss();
			mInstance = new SearchResultDialog();
		}
		return mInstance;
	}

	public void setHighLightWord(String word) {
		mHighLightWord = word;
	}

	public void setData(ArticleArticle article) {
		mArticle = article;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_search_result, container, false);
		if (mArticle != null) {
			setText(view, R.id.headline1, mArticle.getHeadline1(), CONFIG.articleTitleSize);
			setText(view, R.id.headline2, mArticle.getHeadline2(), CONFIG.articleContentSize);
			setText(view, R.id.byline, mArticle.getByline(), CONFIG.articleContentSize);
			setText(view, R.id.content, mArticle.getContent(), CONFIG.articleContentSize);
		}
		view.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		return view;
	}

	private void setText(View parent, int id, String text, float size) {
		TextView textView = (TextView) parent.findViewById(id);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		// A null field shows as empty text instead of reaching highlight, which needs a string.
		textView.setText(highlight(text == null ? "" : text));
	}

	/** text with a background on each place of the highlight word, case ignored */
	private CharSequence highlight(String text) {
		SpannableString span = new SpannableString(text);
		// A null or blank word returns the text with no spans. The word is trimmed, so spaces
		// typed around it don't stop a match.
		if (mHighLightWord == null || mHighLightWord.trim().length() == 0)
			return span;
		String word = mHighLightWord.trim().toLowerCase(Locale.US);
		String lower = text.toLowerCase(Locale.US);
		int[] c = CONFIG.DEFAULT_HIGHLIGHT_HEADLINE_COLOR;
		// The search resumes after the end of each match, so matches never overlap: the word "aa"
		// in "aaaa" marks 0 to 2 and 2 to 4. Each match gets its own span object, because setting
		// one span again would move it instead of adding a second mark.
		for (int at = lower.indexOf(word); at >= 0; at = lower.indexOf(word, at + word.length())) {
			span.setSpan(new BackgroundColorSpan(Color.argb(c[0], c[1], c[2], c[3])), at, at + word.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return span;
	}
}
