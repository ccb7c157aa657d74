/*
 * String helpers for display text: plural word choice, capitalization, phone number cleanup,
 * address pieces, lenient number parsing, and a Builder that joins non-blank pieces with
 * separators placed only between them. stripOfCity and getCityFromAddress take apart the "street
 * (city), house" form produced by GeoUtils.makeFullAddress. isEmpty treats blank text as empty and
 * is used by the other helpers here and in GeoUtils.
 */
package ru.zenrenix.tmtaxicaller.utils;

import android.content.Context;
import android.widget.TextView;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.zenrenix.tmtaxicaller.domain.Address;

public class StringUtils
{
    /**
     * Picks one of three forms by the last digit: endingsMap[0] for 1, [1] for 2 to 4, [2]
     * otherwise, with 10 to 20 forced to [2]. Examples: 21 gives [0], 3 gives [1], 12 gives [2],
     * 25 gives [2]. The array needs at least three entries, and negative counts give a negative
     * remainder and fall to [2].
     */
    public static String getWordByCount(int count, String[] endingsMap)
    {
        String word;

        if (10 <= count && count <= 20)
            word = endingsMap[2];
        else
        {
            switch (count % 10)
            {
                case 1:
                    word = endingsMap[0];
                    break;
                case 2:
                case 3:
                case 4:
                    word = endingsMap[1];
                    break;
                default:
                    word = endingsMap[2];
            }
        }

        return word;
    }

    /**
     * Null or empty input returns ""; only the first char is uppercased and the rest is left as
     * given.
     */
    public static String capitalize(String value)
    {
        StringBuilder stringBuilder;

        if ((value == null) || (value.length() == 0))
            return "";

        stringBuilder = new StringBuilder(value);
        stringBuilder.setCharAt(0, Character.toUpperCase(stringBuilder.charAt(0)));

        return stringBuilder.toString();
    }

    /**
     * Keeps digits, turns each '+' into the URL-encoded "%2B" and drops everything else, so "+7
     * (900) 12-34" becomes "%2B79001234". The index skips past the inserted text so its '%' and
     * 'B' are not deleted on the next pass. The value must not be null.
     */
    public static String cleanPhoneNumber(String value)
    {
        StringBuilder stringBuilder;
        char currentSymbol;

        stringBuilder = new StringBuilder(value);

        for (int i = 0; i < stringBuilder.length(); )
        {
            currentSymbol = stringBuilder.charAt(i);
            if (('0' <= currentSymbol) && (currentSymbol <= '9'))
                i += 1;
            else if (currentSymbol == '+')
            {
                stringBuilder.deleteCharAt(i);
                stringBuilder.insert(i, "%2B");
                i += "%2B".length();
            }
            else
                stringBuilder.deleteCharAt(i);
        }

        return stringBuilder.toString();
    }

    /**
     * Returns the text before the first comma, or the whole string when there is none: "Town, Main
     * St" gives "Town". The input must not be null.
     */
    public static String extractCity(String subTitleAddressString)
    {
        int pos = subTitleAddressString.indexOf(",");
        return (pos >= 0) ? subTitleAddressString.substring(0, pos) : subTitleAddressString;
    }

    public static boolean isEmpty(String str)
    {
        return (str == null || str.trim().length() == 0);
    }

    public static boolean isTextViewEmpty(TextView textView)
    {
        return textView == null || isEmpty(textView.getText().toString());
    }

    /**
     * Each caption is followed by a newline, the last one included; an empty list gives "".
     */
    public static String toAddressesString(List<Address> addresses)
    {
        StringBuilder builder = new StringBuilder();
        for (Address address : addresses){
            builder.append(address.getCaption()).append("\n");
        }
        return builder.toString();
    }

    /**
     * Accepts a comma as decimal separator, so "3,5" gives 3.5. An empty string or any parse
     * failure returns defValue, and s must not be null.
     */
    public static double parseDouble(String s, double defValue)
    {
        double result = defValue;
        if (!s.equals(""))
        {
            try
            {
                result = Double.valueOf(s.replace(",", "."));
            } catch (Throwable t) {}
        }
        return result;
    }

    /**
     * Removes the first parenthesized group and the whitespace around it: "Main St (Town), 5"
     * becomes "Main St, 5". Null gives null.
     */
    public static String stripOfCity(String fullAddress)
    {
        if (fullAddress != null)
            return fullAddress.replaceFirst("\\s*\\([^\\)]*\\)\\s*", "");
        else
            return null;
    }

    /**
     * Returns the text inside the first pair of parentheses ("Main St (Town), 5" gives "Town"), or
     * null when there is none or the input is null.
     */
    public static String getCityFromAddress(String original)
    {
        String city = null;
        if (original != null)
        {
            Pattern pattern = Pattern.compile("\\(([^\\)]*)\\)");
            Matcher matcher = pattern.matcher(original);
            if (matcher.find())
                city = matcher.group(1);
        }
        return city;
    }

    /**
     * Accumulates pieces and writes a separator only when text is already present, so the first
     * piece has no leading separator. Blank values are skipped, which keeps separators from
     * doubling. The method adding the new piece decides which separator goes before it.
     */
    public static class Builder
    {
        private StringBuilder mInternalBuilder = new StringBuilder();

        private StringBuilder addSemicolonIfNotEmpty()
        {
            if (mInternalBuilder.length() > 0)
                mInternalBuilder.append("; ");
            return mInternalBuilder;
        }

        private StringBuilder addNewLineIfNotEmpty()
        {
            if (mInternalBuilder.length() > 0)
                mInternalBuilder.append("\n");
            return mInternalBuilder;
        }

        private StringBuilder addCommaANdSpaceIfNotEmpty()
        {
            if (mInternalBuilder.length() > 0)
                mInternalBuilder.append(", ");
            return mInternalBuilder;
        }


        /**
         * Formats the string resource id with value as its argument and adds the result on a new
         * line.
         */
        public Builder addLineIfNotEmpty(Context context, int id,  String value)
        {
            if (!StringUtils.isEmpty(value))
                addNewLineIfNotEmpty()
                    .append(context.getString(id, value));
            return this;
        }

        public Builder addWithCommaAndSpaceIfNotEmpty(Context context, int id,  String value)
        {
            if (!StringUtils.isEmpty(value))
                addCommaANdSpaceIfNotEmpty()
                        .append(context.getString(id, value));
            return this;
        }

        public Builder addLineIfNotEmpty(String format, String value)
        {
            if (!StringUtils.isEmpty(value))
                addNewLineIfNotEmpty()
                        .append(String.format(format, value));
            return this;
        }

        public Builder addLineIfNotEmpty(String value)
        {
            if (!StringUtils.isEmpty(value))
                addNewLineIfNotEmpty()
                        .append(value);
            return this;
        }

        /**
         * Uppercases only the first char of the text accumulated so far; later additions are not
         * affected.
         */
        public Builder capitalize()
        {
            if (mInternalBuilder.length() > 0)
            {
                mInternalBuilder.replace(0, 1, mInternalBuilder.substring(0, 1).toUpperCase());
            }
            return this;
        }

        public Builder addSemicolonIfNotEmpty(String value)
        {
            if (!StringUtils.isEmpty(value))
                addSemicolonIfNotEmpty()
                        .append(value);
            return this;
        }


        public String build()
        {
            return mInternalBuilder.toString();
        }



    }

}
