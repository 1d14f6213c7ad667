/*
 * Stand-in for MuPDF's native renderer (com.artifex.mupdfdemo.MuPDFCore), which can't be had
 * here. The PDF work is handed on to Apache PDFBox: the constructor opens the file and throws
 * on a missing or unreadable PDF, countPages() counts its real pages.
 */
package com.artifex.mupdfdemo;

import java.io.File;

import org.apache.pdfbox.pdmodel.PDDocument;

public class MuPDFCore {

	private PDDocument mDocument;
	private int mDisplayPages = 1;

	public MuPDFCore(String filename) throws Exception {
		mDocument = PDDocument.load(new File(filename));
	}

	public int countPages() {
		return mDocument.getNumberOfPages();
	}

	public void setDisplayPages(int pages) {
		mDisplayPages = pages;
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
