/*
 * Unit checks, with no server, for the pieces the contacts tab is built from. CharacterParser
 * turns Chinese text into pinyin, PinyinComparator orders ContactModel by sort letter with "#"
 * last, ContactAdapter maps a letter to its first row, and LetterListView turns a vertical touch
 * into a letter. sortedContacts feeds the comparator's output to the adapter test, so the
 * positions checked there follow the comparator's order.
 */
package com.talritix.driver.module.contacts;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The rules of the contacts tab: pinyin, sort order, letter lookup and the letter side bar.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsRulesTest {

	/**
	 * Only company and sort letter are set. The sort letter is given directly, not derived from
	 * the company.
	 */
	private static ContactModel contact(String company, String sortLetters) {
		ContactModel m = new ContactModel();
		m.setCompany(company);
		m.setSortLetters(sortLetters);
		return m;
	}

	private static List<ContactModel> sortedContacts() {
		// The list is a mutable copy because the adapter test later inserts into it.
		List<ContactModel> list = new ArrayList<ContactModel>(Arrays.asList(
				contact("123物流", "#"), contact("浙江运输", "Z"), contact("北京物流", "B"),
				contact("安徽货运", "A"), contact("包头快运", "B")));
		Collections.sort(list, new PinyinComparator());
		return list;
	}

	@Test
	public void characterParserGivesPinyinAndKeepsOtherCharacters() {
		CharacterParser parser = CharacterParser.getInstance();
		// Syllables are joined in lower case without spaces.
		assertEquals("beijingwuliu", parser.getSelling("北京物流"));
		assertEquals("lvse", parser.getSelling("绿色"));
		// Characters that are not Chinese pass through unchanged, with their case and spaces.
		assertEquals("abc-12 Z", parser.getSelling("abc-12 Z"));
		assertEquals("shanghaiA1", parser.getSelling("上海A1"));
		assertEquals("", parser.getSelling(""));
	}

	@Test
	public void comparatorOrdersByLetterThenPinyinWithHashLast() {
		List<String> companies = new ArrayList<String>();
		for (ContactModel m : sortedContacts()) {
			companies.add(m.getCompany());
		}
		// The two B companies are ordered by pinyin ("baotou" before "beijing"). "#" comes last
		// even though '#' sorts before letters in char order.
		assertEquals(Arrays.asList("安徽货运", "包头快运", "北京物流", "浙江运输", "123物流"), companies);
	}

	@Test
	public void positionForSectionFindsFirstRowOfLetterOrMinusOne() {
		List<ContactModel> list = sortedContacts();
		ContactAdapter adapter = new ContactAdapter(RuntimeEnvironment.getApplication(), list);
		// In the sorted list: A is at 0, B first at 1 (two rows), Z at 3, "#" at 4, and -1 for a
		// letter with no row.
		assertEquals(0, adapter.getPositionForSection('A'));
		assertEquals(1, adapter.getPositionForSection('B'));
		assertEquals(3, adapter.getPositionForSection('Z'));
		assertEquals(4, adapter.getPositionForSection('#'));
		assertEquals(-1, adapter.getPositionForSection('C'));

		// The adapter reads the caller's list itself, as ContactsFragment relies on.
		list.add(0, contact("长沙配送", "C"));
		adapter.notifyDataSetChanged();
		assertEquals(0, adapter.getPositionForSection('C'));

		// updateListView swaps in a new list. With an empty list every letter gives -1.
		adapter.updateListView(new ArrayList<ContactModel>());
		assertEquals(-1, adapter.getPositionForSection('A'));
	}

	@Test
	public void letterBarReportsEachNewLetterAndShowsItUntilRelease() {
		Context context = RuntimeEnvironment.getApplication();
		LetterListView bar = new LetterListView(context, null);
		// 27 letters on 270 px: 10 px each, A..Z then "#".
		bar.layout(0, 0, 20, 270);
		TextView dialog = new TextView(context);
		dialog.setVisibility(View.INVISIBLE);
		bar.setTextView(dialog);
		final List<String> letters = new ArrayList<String>();
		bar.setOnTouchingLetterChangedListener(new LetterListView.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				letters.add(s);
			}
		});

		// y 5 falls in slot 0, which is A, and the dialog appears.
		touch(bar, MotionEvent.ACTION_DOWN, 5);
		assertEquals(View.VISIBLE, dialog.getVisibility());
		assertEquals("A", dialog.getText().toString());
		// y 15 and y 18 both fall in slot 1, so B is reported only once. y 255 is slot 25 (Z) and
		// y 265 is slot 26 ("#").
		touch(bar, MotionEvent.ACTION_MOVE, 15);
		touch(bar, MotionEvent.ACTION_MOVE, 18);
		touch(bar, MotionEvent.ACTION_MOVE, 255);
		touch(bar, MotionEvent.ACTION_MOVE, 265);
		assertEquals("#", dialog.getText().toString());
		// A touch below the bar adds nothing after "#", and one above the bar reports "A", as the
		// list below shows.
		touch(bar, MotionEvent.ACTION_MOVE, 1000);
		touch(bar, MotionEvent.ACTION_MOVE, -40);
		assertEquals(Arrays.asList("A", "B", "Z", "#", "A"), letters);
		assertEquals(View.VISIBLE, dialog.getVisibility());

		// Release hides the dialog even when the finger is off the bar.
		touch(bar, MotionEvent.ACTION_UP, -40);
		assertEquals(View.INVISIBLE, dialog.getVisibility());

		// y 125 falls in slot 12, which is M.
		touch(bar, MotionEvent.ACTION_DOWN, 125);
		assertEquals("M", dialog.getText().toString());
		touch(bar, MotionEvent.ACTION_CANCEL, 125);
		assertEquals(View.INVISIBLE, dialog.getVisibility());
		assertEquals(Arrays.asList("A", "B", "Z", "#", "A", "M"), letters);
	}

	private static void touch(View view, int action, float y) {
		// x 10 is the middle of the 20 px bar. The event goes straight to onTouchEvent and is then
		// recycled back to the pool.
		MotionEvent event = MotionEvent.obtain(0, 0, action, 10, y, 0);
		view.onTouchEvent(event);
		event.recycle();
	}
}
