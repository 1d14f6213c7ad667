/*
 * Shows one newspaper edition as a list row and keeps it in step with a NewsFeedObj it observes.
 * When the object notifies, update keeps a reference to it, puts its thumbnail on the UI thread
 * and calls refreshView. refreshView reads the state and then, on the UI thread, shows or hides
 * the thumbnail, mask, hint, page info, date and the two progress bars. On each change of state it
 * calls calcAndSetAttr, which sizes the mask and texts from the thumbnail's measured height.
 * old_state and thumbnail_width are shared by these steps, and onDraw retries the sizing until the
 * thumbnail has been measured.
 */
package com.dorvinor.newspaper.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.dorvinor.newspaper.CONFIG;
import com.dorvinor.newspaper.R;
import com.dorvinor.newspaper.model.NewsFeedObj;
import com.dorvinor.newspaper.model.NewsFeedObj.NewsFeedState;

import java.util.Observable;
import java.util.Observer;

public class BaseFeedView extends LinearLayout implements Observer{
	protected View rowView;
	protected View img_newsfeed_mask = null;
	protected ImageView img_newsfeed_thumb = null;
	protected ImageView img_hint_download = null;
	protected AutoResizeTextView tv_hint_download = null;
	protected AutoResizeTextView tv_info_page = null;
	protected AutoResizeTextView tv_newsfeed_date_info = null;
	protected ProgressBar progbar_refresh_thumbenail = null;
	protected ProgressBar progbar_download = null;
	
	protected String objId = "";
	private String pages_text = null;
	
	private Bitmap thumbnail_bm = null;
	protected NewsFeedObj newsFeedObj = null;
	
	/**
	 * The mask width is this fraction of the thumbnail's measured height, so the mask follows the
	 * thumbnail's size.
	 */
	protected static final float MASK_WIDTH_RATIO = 0.74f;
	private static final float PAGE_INFO_RATIO = 0.5f;
	private static final int PROGRESSBAR_MAX_DOWNLOAD = 100;
	/**
	 * Progress changes smaller than this are skipped, which limits progress bar redraws.
	 */
	private static final int PROGRESSBAR_UPDATE_INC = 2;
	/**
	 * Editions with an index below this get a narrower date width in calcAndSetAttr.
	 */
	private static final int LATEST_EDITION_COUNT = 2;
	
	/**
	 * Zero until calcAndSetAttr finds a measured thumbnail; onDraw uses zero as the sign that
	 * sizing is still needed.
	 */
	private int thumbnail_width = 0;
	/**
	 * The last state refreshView handled. It starts as notAvailable, so a first notification in
	 * that state does not trigger calcAndSetAttr.
	 */
	private NewsFeedObj.NewsFeedState old_state = NewsFeedObj.NewsFeedState.notAvailable;
	
	protected static String TAG = "NewsFeedView";
	protected Activity host_activity = null;
	protected int layoutId = 0;

	public BaseFeedView(Context context) {
		super(context);
		initView(context);
	}
	
	public BaseFeedView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}
	
	public void initView(Context context){
		// The view must be created with an Activity context, or this cast throws
		// ClassCastException. The activity is used to post UI work from other threads.
		host_activity = (Activity)getContext();
		// A layout draws only with this cleared; onDraw sizes the texts once the row is measured.
		setWillNotDraw(false);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// When called from the constructors, layoutId has just been set to 0 by its initializer,
		// so this default layout is inflated.
		if(layoutId == 0)
			layoutId = R.layout.list_item_newsfeed;
		
		// Attaching to this view makes rowView the view itself, so the lookups below search the
		// inflated children.
		this.rowView = inflater.inflate(layoutId, this, true);
		
		pages_text = context.getString(R.string.text_newsfeed_pages_count);
		img_newsfeed_mask = rowView.findViewById(R.id.img_newsfeed_mask);
		img_newsfeed_thumb = (ImageView)rowView.findViewById(R.id.img_newsfeed_thumb);
		img_hint_download = (ImageView)rowView.findViewById(R.id.img_hint_download);
		tv_hint_download = (AutoResizeTextView)rowView.findViewById(R.id.tv_hint_download);
		tv_info_page = (AutoResizeTextView)rowView.findViewById(R.id.tv_info_page);
		tv_newsfeed_date_info = (AutoResizeTextView)rowView.findViewById(R.id.tv_newsfeed_date_info);
		progbar_download = (ProgressBar)rowView.findViewById(R.id.progbar_download);
		progbar_refresh_thumbenail = (ProgressBar)rowView.findViewById(R.id.progbar_refresh_thumbnail);
		progbar_download.setMax(PROGRESSBAR_MAX_DOWNLOAD);
		tv_newsfeed_date_info.setTextColor(getResources().getColor(R.color.newsfeed_date));
	}
	
	public void setPagesText(String pages_text){
		this.pages_text = pages_text;
	}
	
	public Bitmap getThumbnail_bm() {
		return thumbnail_bm;
	}

	/**
	 * The bitmap is stored every time but shown only when the thumbnail view is visible at that
	 * moment.
	 */
	public void setThumbnail_bm(Bitmap thumbnail_bm) {
		this.thumbnail_bm = thumbnail_bm;
		if(img_newsfeed_thumb.getVisibility() == VISIBLE)
			img_newsfeed_thumb.setImageBitmap(thumbnail_bm);
	}
	
	/**
	 * Needs newsFeedObj to be set, which update does first. The state is read on the calling
	 * thread and captured, so the UI work uses the value from this call. Nothing happens without a
	 * host activity.
	 */
	public synchronized void refreshView() {
		
		final NewsFeedObj.NewsFeedState state = newsFeedObj.getNewsFeedState();
		if(host_activity != null)
			host_activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				 switch(state){
					case notAvailable:
						img_hint_download.setVisibility(View.INVISIBLE);
						img_newsfeed_thumb.setVisibility(View.INVISIBLE);
						tv_hint_download.setVisibility(View.INVISIBLE);
						tv_info_page.setVisibility(View.INVISIBLE);
						tv_newsfeed_date_info.setVisibility(View.INVISIBLE);
						progbar_download.setVisibility(View.INVISIBLE);
						img_newsfeed_mask.setVisibility(View.VISIBLE);
						progbar_refresh_thumbenail.setVisibility(View.VISIBLE);
						break;
					case available:
						progbar_download.setVisibility(View.INVISIBLE);
						progbar_refresh_thumbenail.setVisibility(View.INVISIBLE);
						img_newsfeed_thumb.setVisibility(View.VISIBLE);
						img_hint_download.setVisibility(View.VISIBLE);
						img_newsfeed_mask.setVisibility(View.VISIBLE);
						tv_hint_download.setVisibility(View.VISIBLE);
						tv_info_page.setVisibility(View.VISIBLE);
						tv_newsfeed_date_info.setVisibility(View.VISIBLE);
						// Resets the bar while it is hidden, so a later download starts from zero.
						progbar_download.setProgress(0);
						break;
					case authenticating:
						img_hint_download.setVisibility(View.INVISIBLE);
						progbar_download.setVisibility(View.INVISIBLE);
						tv_info_page.setVisibility(View.INVISIBLE);
						tv_hint_download.setVisibility(View.INVISIBLE);
						progbar_refresh_thumbenail.setVisibility(View.VISIBLE);
						img_newsfeed_mask.setVisibility(View.VISIBLE);
						img_newsfeed_thumb.setVisibility(View.VISIBLE);
						tv_newsfeed_date_info.setVisibility(View.VISIBLE);
						break;
					case downloading:
						// Visibilities are set only on entering this state; later notifications
						// while downloading just push the progress.
						if(old_state != state){
							img_hint_download.setVisibility(View.INVISIBLE);
							tv_info_page.setVisibility(View.INVISIBLE);
							progbar_refresh_thumbenail.setVisibility(View.INVISIBLE);
							tv_newsfeed_date_info.setVisibility(View.VISIBLE);
							img_newsfeed_mask.setVisibility(View.VISIBLE);
							img_newsfeed_thumb.setVisibility(View.VISIBLE);
							progbar_download.setVisibility(View.VISIBLE);
							tv_hint_download.setVisibility(View.VISIBLE);
						}
						// Runs after the bar is made visible, because changeProgress ignores a
						// hidden bar.
						changeProgress(newsFeedObj.getDownloadProgress());
						break;
					case queuedDownload:
						img_hint_download.setVisibility(View.INVISIBLE);
						progbar_download.setVisibility(View.INVISIBLE);
						progbar_refresh_thumbenail.setVisibility(View.INVISIBLE);
						img_newsfeed_mask.setVisibility(View.VISIBLE);
						img_newsfeed_thumb.setVisibility(View.VISIBLE);
						tv_info_page.setVisibility(View.VISIBLE);
						tv_hint_download.setVisibility(View.VISIBLE);
						tv_newsfeed_date_info.setVisibility(View.VISIBLE);
						break;
					case pauseDownload:
						progbar_refresh_thumbenail.setVisibility(View.INVISIBLE);
						progbar_download.setVisibility(View.VISIBLE);
						img_newsfeed_mask.setVisibility(View.VISIBLE);
						img_hint_download.setVisibility(View.VISIBLE);
						img_newsfeed_thumb.setVisibility(View.VISIBLE);
						tv_hint_download.setVisibility(View.VISIBLE);
						tv_info_page.setVisibility(View.VISIBLE);
						tv_newsfeed_date_info.setVisibility(View.VISIBLE);
						break;
					case unzipping:
						img_hint_download.setVisibility(View.INVISIBLE);
						progbar_download.setVisibility(View.INVISIBLE);
						tv_info_page.setVisibility(View.INVISIBLE);
						tv_hint_download.setVisibility(View.INVISIBLE);
						progbar_refresh_thumbenail.setVisibility(View.VISIBLE);
						img_newsfeed_mask.setVisibility(View.VISIBLE);
						img_newsfeed_thumb.setVisibility(View.VISIBLE);
						tv_newsfeed_date_info.setVisibility(View.VISIBLE);
						break;
					case goodToRead:
						progbar_download.setVisibility(INVISIBLE);
						progbar_refresh_thumbenail.setVisibility(INVISIBLE);
						
						img_newsfeed_mask.setVisibility(INVISIBLE);
						img_hint_download.setVisibility(INVISIBLE);
						tv_hint_download.setVisibility(INVISIBLE);
						tv_info_page.setVisibility(INVISIBLE);
						
						img_newsfeed_thumb.setVisibility(VISIBLE);
						tv_newsfeed_date_info.setVisibility(VISIBLE);
						break;
					default:
						break;
				 }
				 // Sizing runs after the visibilities above, because calcAndSetAttr fills only the
				 // views that are now visible.
				 if (old_state != state) {
					 calcAndSetAttr();
					 old_state = state;
				 }

			}
		});
	}
	
	public ImageView getThumbnailView(){
		return img_newsfeed_thumb;
	}
	
	public String getObjId() {
		return objId;
	}

	public void setObjId(String objId) {
		this.objId = objId;
	}
	
	/**
	 * Width is the thumbnail's measured height times 0.74; a 200 px thumbnail gives a 148 px mask.
	 * If the thumbnail is not yet measured the width is 0 and every step is skipped, which leaves
	 * onDraw to retry.
	 */
	protected void calcAndSetAttr() {
		if (newsFeedObj != null) {
			NewsFeedObj.NewsFeedState state = newsFeedObj.getNewsFeedState();
			ViewGroup.LayoutParams lp = img_newsfeed_mask.getLayoutParams();
			thumbnail_width = (int) (img_newsfeed_thumb.getMeasuredHeight() * MASK_WIDTH_RATIO);
			if (thumbnail_width > 0)
				lp.width = thumbnail_width;
			if (img_newsfeed_mask.getVisibility() == VISIBLE && thumbnail_width > 0) {
				img_newsfeed_mask.setLayoutParams(lp);
			}
			if (tv_hint_download.getVisibility() == VISIBLE && thumbnail_width > 0) {
				// Only these four states set the hint text; in any other state the previous text
				// stays.
				if(state == NewsFeedState.available)
					tv_hint_download.setText(R.string.text_hint_download_newsfeed);
				else if(state == NewsFeedState.downloading)
					tv_hint_download.setText(R.string.text_pause_download_newsfeed);
				else if(state == NewsFeedState.pauseDownload)
					tv_hint_download.setText(R.string.text_resume_download_newsfeed);
				else if(state == NewsFeedState.queuedDownload) 
					tv_hint_download.setText(R.string.text_queue_download_newsfeed);
				
				tv_hint_download.adjustTextSize(lp.width);
			}
			if (tv_info_page.getVisibility() == VISIBLE && thumbnail_width > 0) {
				// The page count and pages_text are joined directly, and the trimmed file size
				// goes on a second line when present.
				String text = newsFeedObj.getPagesCount() + pages_text;
				
				if(newsFeedObj.getItemFileSize() != null){
					text += "\n"+newsFeedObj.getItemFileSize().trim();
				}
				tv_info_page.setText(text);
				// The page info gets half the mask width, for example 74 px for a 148 px mask.
				tv_info_page.adjustTextSize(lp.width * PAGE_INFO_RATIO);
			}
			if (tv_newsfeed_date_info.getVisibility() == VISIBLE && thumbnail_width > 0) {
				tv_newsfeed_date_info.setText(newsFeedObj.getDisplayDate());
				
				//ADJST date text size according to it's position
				if(newsFeedObj.getIdx() < LATEST_EDITION_COUNT){
					// A date in one of the first two editions gets the mask width plus one adjust
					// factor; later editions get two.
					tv_newsfeed_date_info.adjustDateSize(lp.width + CONFIG.DATE_WIDTH_ADJUST_FACTOR);

				}else{
					tv_newsfeed_date_info.adjustDateSize(lp.width + 2 * CONFIG.DATE_WIDTH_ADJUST_FACTOR);
				}
			}
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Retries sizing once the thumbnail has a measured width. After a successful pass,
		// thumbnail_width is non-zero, so this does not run on every draw.
		if(thumbnail_width == 0 && img_newsfeed_thumb.getMeasuredWidth() > 0){
			calcAndSetAttr();
		}
	}
	
	/**
	 * Values above 100 are clamped to 100. An update is applied only if it differs from the
	 * current value by at least 2: with the bar at 40, a value of 41 is skipped and 42 is set. A
	 * hidden or missing bar is left alone.
	 */
	public void changeProgress(int value){
		if(progbar_download != null && progbar_download.getVisibility() == View.VISIBLE){
			int curprogress = progbar_download.getProgress();
			if(value >= PROGRESSBAR_MAX_DOWNLOAD )
				value = PROGRESSBAR_MAX_DOWNLOAD;
			if(Math.abs(value - curprogress) >= PROGRESSBAR_UPDATE_INC){
				progbar_download.setProgress(value);
				progbar_download.invalidate();
			}
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		newsFeedObj = (NewsFeedObj) observable;
		// Here the thumbnail is set whatever its visibility, unlike in setThumbnail_bm.
		if(newsFeedObj.getThumbnail() != null && host_activity != null){
			host_activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					img_newsfeed_thumb.setImageBitmap(newsFeedObj.getThumbnail());					
				}
			});
			
		}
		// Runs on the notifying thread; refreshView posts its own UI work.
		refreshView();
	}
	
}
