package norsavio.hym3.community;

/**
 * 이름 검색. 검색어의 한글 초성(ㄱ, ㄴ …)은 글자의 초성과, 나머지 글자는 그대로 비교하여 이름의 어느 위치에서든 이어서 맞으면 찾은 것으로 본다.
 */
public class CustomInitialKoreanSearch {

    private static final char[] INITIALS = {
            'ㄱ', 'ㄲ', 'ㄴ', 'ㄷ', 'ㄸ', 'ㄹ', 'ㅁ', 'ㅂ', 'ㅃ', 'ㅅ', 'ㅆ', 'ㅇ', 'ㅈ', 'ㅉ', 'ㅊ', 'ㅋ', 'ㅌ', 'ㅍ', 'ㅎ'
    };
    private static final char HANGUL_FIRST = '가';
    private static final char HANGUL_LAST = '힣';

    /**
     * @param ignoreCase true면 영문 대소문자를 구별하지 않음
     * @return 검색어가 비어 있으면 true
     */
    public static boolean matchString(String target, String search, boolean ignoreCase) {
        if (search.length() == 0) {
            return true;
        }
        if (ignoreCase) {
            target = target.toLowerCase();
            search = search.toLowerCase();
        }
        // Tries each start position in turn. When the search text is longer than the target the
        // loop never runs and the result is false.
        for (int start = 0; start + search.length() <= target.length(); start++) {
            int i = 0;
            while (i < search.length() && matchChar(target.charAt(start + i), search.charAt(i))) {
                i++;
            }
            if (i == search.length()) {
                return true;
            }
        }
        return false;
    }

    private static boolean matchChar(char targetChar, char searchChar) {
        // An exact match is checked first, so a lone jamo in the target also matches the same
        // typed initial.
        if (targetChar == searchChar) {
            return true;
        }
        if (isInitial(searchChar) && targetChar >= HANGUL_FIRST && targetChar <= HANGUL_LAST) {
            // Each initial covers 21 vowels × 28 finals = 588 syllables, so the offset divided by
            // 588 is the initial's index. For example, '나' is 1176 past '가', and 1176 / 588 = 2
            // gives 'ㄴ'.
            return INITIALS[(targetChar - HANGUL_FIRST) / (21 * 28)] == searchChar;
        }
        return false;
    }

    private static boolean isInitial(char c) {
        for (char initial : INITIALS) {
            if (initial == c) {
                return true;
            }
        }
        return false;
    }
}
