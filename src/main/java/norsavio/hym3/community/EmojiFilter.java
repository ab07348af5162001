/*
 * Rejects any typed or pasted text containing a UTF-16 surrogate character, which covers
 * characters outside the Basic Multilingual Plane, such as most emoji.
 */
package norsavio.hym3.community;

import android.text.InputFilter;
import android.text.Spanned;

public class EmojiFilter implements InputFilter
{
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
    {
        for (int index = start; index < end; index++)
        {
            int type = Character.getType(source.charAt(index));

            if (type == Character.SURROGATE)
            {
                // Returning an empty string drops the whole inserted chunk, not just the
                // surrogate.
                return "";
            }
        }
        // Returning null keeps the input unchanged.
        return null;
    }
}
