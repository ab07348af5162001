/*
 * Checks user-entered text against fixed patterns for mobile numbers, emails, passwords, ids,
 * names, digit strings, nicknames and codes. Each method compiles its pattern and returns true
 * only when the whole input matches.
 */
package norsavio.hym3.community;

import java.util.regex.Pattern;

public final class Regex {
    /**
     * For example, "010-1234-5678" matches: the prefix is 010, the middle group starts with a
     * nonzero digit and has 3 or 4 digits, and the last group has 4 digits; "010-0123-4567" fails
     * because its middle group starts with 0.
     */
    private final static String    regex_mobile = "^01[016789]-[1-9]{1}[0-9]{2,3}-[0-9]{4}$";
    private final static String    regex_email = "^([a-zA-Z0-9]|_|-|\\.){3,30}@[a-zA-Z0-9]{1,15}\\.[a-zA-Z0-9]{1,15}(\\.[a-zA-Z0-9]{1,5}){0,2}$";
    private final static String    regex_pw = "^([0-9]|[a-z]|[A-Z]){6,24}$";
    private final static String    regex_id = "^([0-9]|[a-z]|[A-Z]|-|_){4,30}$";
    /**
     * Accepts Hangul syllables, ASCII letters and digits only, 2 to 10 characters, so any space or
     * punctuation fails.
     */
    private final static String    regex_name = "^([가-힣]|[a-z]|[A-Z]|[0-9]){2,10}$";
    private final static String    regex_number = "^[0-9]{7,8}$";
    private final static String    regex_nickName = "^([가-힣]|[a-z]|[A-Z]|[0-9]){2,30}$";
    /**
     * An uppercase U followed by one or more digits, such as "U12"; a lowercase u fails.
     */
    private final static String    regex_scaleCode = "^U\\d+$";

    /**
     * matches() needs the entire string to fit the pattern, and a null input makes matcher throw
     * NullPointerException.
     */
    public static boolean CF_MacherMobile(final String input) {
        return Pattern.compile(regex_mobile).matcher(input).matches();
    }

    public static boolean CF_MacherEmail(final String input) {
        return Pattern.compile(regex_email).matcher(input).matches();
    }

    public static boolean CF_MacherPw(final String input) {
        return Pattern.compile(regex_pw).matcher(input).matches();
    }

    public static boolean CF_MacherId(final String input) {
        return Pattern.compile(regex_id).matcher(input).matches();
    }

    public static boolean CF_MacherName(final String input) {
        return Pattern.compile(regex_name).matcher(input).matches();
    }

    public static boolean CF_MacherNumber(final String input) {
        return Pattern.compile(regex_number).matcher(input).matches();
    }

    public static boolean CF_MacherNickName(final String input) {
        return Pattern.compile(regex_nickName).matcher(input).matches();
    }

    public static boolean CF_MacherScaleCode(final String input) {
        return Pattern.compile(regex_scaleCode).matcher(input).matches();
    }
}
