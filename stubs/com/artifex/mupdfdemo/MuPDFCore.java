/*
 * Stand-in for MuPDF's native renderer (com.artifex.mupdfdemo.MuPDFCore), which can't be had
 * here. The PDF work is handed on to Apache PDFBox: the constructor opens the file and throws
 * on a missing or unreadable PDF, countPages() counts its real pages, drawPage() renders a page
 * with PDFRenderer and copies the pixels into an android.graphics.Bitmap, searchPage() finds a
 * text with PDFTextStripper and gives the boxes of its characters.
 */
package com.artifex.mupdfdemo;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

public class MuPDFCore {

	private PDDocument mDocument;
	private PDFRenderer mRenderer;
	private int mDisplayPages = 1;

	public MuPDFCore(String filename) throws Exception {
		mDocument = PDDocument.load(new File(filename));
		mRenderer = new PDFRenderer(mDocument);
	}

	public int countPages() {
		return mDocument.getNumberOfPages();
	}

	public void setDisplayPages(int pages) {
		mDisplayPages = pages;
	}

	public int getDisplayPages() {
		return mDisplayPages;
	}

	/** the size of page (from 0) in PDF points, as it is shown (rotation applied) */
	public synchronized PointF getPageSize(int page) {
		PDRectangle box = mDocument.getPage(page).getCropBox();
		int rotation = mDocument.getPage(page).getRotation();
		if (rotation % 180 != 0) {
			return new PointF(box.getHeight(), box.getWidth());
		}
		return new PointF(box.getWidth(), box.getHeight());
	}

	/**
	 * Renders page (from 0) scaled to the given width; the height follows the page's shape.
	 * Returns null when the page can't be rendered.
	 */
	public synchronized Bitmap drawPage(int page, int width) {
		if (mDocument == null || width <= 0)
			return null;
		try {
			float scale = width / getPageSize(page).x;
			BufferedImage image = mRenderer.renderImage(page, scale, ImageType.RGB);
			int w = image.getWidth();
			int h = image.getHeight();
			int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
			Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
			return bitmap;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * The boxes (PDF points, origin top left) of each place on page (from 0) where text occurs,
	 * case ignored; empty when there is none.
	 */
	public synchronized RectF[] searchPage(int page, String text) {
		final StringBuilder pageText = new StringBuilder();
		final List<TextPosition> positions = new ArrayList<TextPosition>();
		try {
			PDFTextStripper stripper = new PDFTextStripper() {
				@Override
				protected void writeString(String string, List<TextPosition> textPositions) {
					for (TextPosition position : textPositions) {
						String unicode = position.getUnicode();
						for (int i = 0; i < unicode.length(); i++) {
							pageText.append(unicode.charAt(i));
							positions.add(position);
						}
					}
					// a break between the runs, so that no word runs into the next line
					pageText.append(' ');
					positions.add(null);
				}
			};
			stripper.setStartPage(page + 1);
			stripper.setEndPage(page + 1);
			stripper.getText(mDocument);
		} catch (IOException e) {
			return new RectF[0];
		}

		List<RectF> hits = new ArrayList<RectF>();
		String haystack = pageText.toString().toLowerCase();
		String needle = text.toLowerCase();
		int from = needle.length() == 0 ? -1 : haystack.indexOf(needle);
		while (from >= 0) {
			RectF hit = null;
			for (int i = from; i < from + needle.length(); i++) {
				TextPosition p = positions.get(i);
				if (p == null)
					continue;
				RectF box = new RectF(p.getXDirAdj(), p.getYDirAdj() - p.getHeightDir(),
						p.getXDirAdj() + p.getWidthDirAdj(), p.getYDirAdj());
				if (hit == null)
					hit = box;
				else
					hit.union(box);
			}
			if (hit != null)
				hits.add(hit);
			from = haystack.indexOf(needle, from + needle.length());
		}
		return hits.toArray(new RectF[hits.size()]);
	}

	public synchronized void onDestroy() {
		if (mDocument != null) {
			try {
				mDocument.close();
			} catch (java.io.IOException e) {
				// closing a document that is read only loses nothing
			}
			mDocument = null;
		}
	}
}
