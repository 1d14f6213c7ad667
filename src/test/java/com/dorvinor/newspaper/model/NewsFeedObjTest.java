/*
 * Unit tests, run under Robolectric, of NewsFeedObj's static list helpers (lookup by id, filter by
 * state, sorting by date) and of the observer notice it sends on each state change. Editions are
 * built with the edition helper below, so each date follows from its id.
 */
package com.dorvinor.newspaper.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dorvinor.newspaper.model.NewsFeedObj.NewsFeedState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewsFeedObjTest {

	/**
	 * Builds an edition whose date is taken from its id. The state is written to the field
	 * directly, not through setNewsFeedState.
	 */
	private static NewsFeedObj edition(String id, NewsFeedState state) {
		NewsFeedObj obj = new NewsFeedObj();
		obj.setId(id);
		// The date is the text after the first underscore, with the remaining underscores turned
		// into hyphens; for example, an id "ABC_1_2_3" gives "1-2-3".
		obj.setDate(id.substring(id.indexOf('_') + 1).replace('_', '-'));
		obj.newsFeedState = state;
		return obj;
	}

	@Test
	public void lookupFilterAndNewestFirstSort() {
		NewsFeedObj oldest = edition("ODT_2026_11_30", NewsFeedState.goodToRead);
		NewsFeedObj newest = edition("ODT_2026_12_16", NewsFeedState.available);
		NewsFeedObj middle = edition("ODT_2026_12_01", NewsFeedState.goodToRead);
		// The list is a mutable copy because sortObjListByDate reorders the list it is given; the
		// check after the sort looks at this same list.
		List<NewsFeedObj> list = new ArrayList<NewsFeedObj>(Arrays.asList(oldest, newest, middle));

		assertSame(middle, NewsFeedObj.getObj(list, "ODT_2026_12_01"));
		assertNull(NewsFeedObj.getObj(list, "ODT_2026_12_02"));
		// A different object with the same id and another state still counts as present, so hasObj
		// compares ids, not object identity.
		assertTrue(NewsFeedObj.hasObj(list, edition("ODT_2026_12_16", NewsFeedState.notAvailable)));
		assertFalse(NewsFeedObj.hasObj(null, newest));

		assertEquals(Arrays.asList(oldest, middle), NewsFeedObj.getObjList(list, NewsFeedState.goodToRead));
		// A null list gives an empty list rather than null.
		assertTrue(NewsFeedObj.getObjList(null, NewsFeedState.goodToRead).isEmpty());

		NewsFeedObj.sortObjListByDate(list);
		assertEquals(Arrays.asList(newest, middle, oldest), list);
	}

	@Test
	public void observersAreToldOfEachStateChange() {
		NewsFeedObj obj = edition("ODT_2026_12_16", NewsFeedState.available);
		final List<Object> seen = new ArrayList<Object>();
		// Records the observable's state at the moment of each notice, so the list shows how many
		// notices came and what each one saw.
		obj.addObserver((observable, arg) -> seen.add(((NewsFeedObj) observable).getNewsFeedState()));

		obj.setNewsFeedState(NewsFeedState.downloading);
		// Setting the same state a second time still notifies, and updateStateOfObj sends one more
		// notice, which is why three entries are expected.
		obj.setNewsFeedState(NewsFeedState.downloading);
		NewsFeedObj.updateStateOfObj(obj);
		assertEquals(Arrays.asList(NewsFeedState.downloading, NewsFeedState.downloading, NewsFeedState.downloading), seen);
	}
}
