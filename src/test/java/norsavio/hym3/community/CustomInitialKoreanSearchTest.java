/*
 * Unit-tests CustomInitialKoreanSearch.matchString on a three-syllable name: an empty query,
 * leading or inner initials, mixed syllable and initial, and a plain substring all match.
 */
package norsavio.hym3.community;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CustomInitialKoreanSearchTest {

    @Test
    public void matchesByInitialConsonantsAndPlainText() {
        assertTrue(CustomInitialKoreanSearch.matchString("김수현", "", true));
        assertTrue(CustomInitialKoreanSearch.matchString("김수현", "ㄱㅅ", true));
        assertTrue(CustomInitialKoreanSearch.matchString("김수현", "ㅅㅎ", true));
        assertTrue(CustomInitialKoreanSearch.matchString("김수현", "김ㅅ", true));
        assertTrue(CustomInitialKoreanSearch.matchString("김수현", "수현", true));
        assertTrue(CustomInitialKoreanSearch.matchString("Dr. Kim", "kim", true));
        // These fail: ㄱㅎ skips the middle initial ㅅ, ㄲ is a different consonant from ㄱ, and ㄱㅅㅎ is
        // longer than 김수.
        assertFalse(CustomInitialKoreanSearch.matchString("김수현", "ㄱㅎ", true));
        assertFalse(CustomInitialKoreanSearch.matchString("김수현", "ㄲ", true));
        assertFalse(CustomInitialKoreanSearch.matchString("김수", "ㄱㅅㅎ", true));
    }
}
