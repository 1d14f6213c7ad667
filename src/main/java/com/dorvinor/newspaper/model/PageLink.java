package com.dorvinor.newspaper.model;

import android.graphics.Rect;

/**
 * A tappable area on a page: an article headline, a URL, a continuation, a gallery, a video or a
 * picture. getType tells which (see DatabaseHelper's link classes); getRect is the area in page
 * coordinates.
 */
public interface PageLink {

	public int getType();

	public Rect getRect();
}
