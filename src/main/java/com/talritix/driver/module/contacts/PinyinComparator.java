package com.talritix.driver.module.contacts;

import java.util.Comparator;

/**
 * Orders contacts by sort letter, "#" after every letter, then by the pinyin of the company name.
 */
public class PinyinComparator implements Comparator<ContactModel> {

	private CharacterParser characterParser = CharacterParser.getInstance();

	@Override
	public int compare(ContactModel o1, ContactModel o2) {
		boolean other1 = o1.getSortLetters().equals("#");
		boolean other2 = o2.getSortLetters().equals("#");
		if (other1 != other2) {
			return other1 ? 1 : -1;
		}
		int ret = o1.getSortLetters().compareTo(o2.getSortLetters());
		if (ret != 0) {
			return ret;
		}
		return characterParser.getSelling(o1.getCompany()).compareToIgnoreCase(characterParser.getSelling(o2.getCompany()));
	}
}
