package com.dorvinor.newspaper.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvinor.newspaper.R;

/**
 * A screen opened from home: a title bar above the content. The launching intent names both, in
 * the extras "layout_res_id" (layout of the content) and "activity_title".
 */
public class BaseChildActivity extends BaseActivity {

	/** this screen, while it lives; the context its listeners start other screens from */
	protected BaseChildActivity mInstance = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mInstance = this;
		Intent intent = getIntent();
		int layoutResId = intent.getIntExtra("layout_res_id", 0);
		String title = intent.getStringExtra("activity_title");

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		TextView tv_title = new TextView(this);
		tv_title.setId(R.id.tv_title);
		tv_title.setText(title);
		tv_title.setGravity(Gravity.CENTER);
		tv_title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
		tv_title.setTextColor(getResources().getColor(R.color.general_home_title_text));
		tv_title.setBackgroundColor(getResources().getColor(R.color.toolbar));
		tv_title.setPadding(0, 16, 0, 16);
		root.addView(tv_title, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		if (layoutResId != 0) {
			getLayoutInflater().inflate(layoutResId, root, true);
		}
		setContentView(root);
		setTitle(title);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mInstance = null;
	}
}
