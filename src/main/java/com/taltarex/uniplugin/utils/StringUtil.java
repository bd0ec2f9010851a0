/*
 * Static helpers for Android text work: regex checks for plates, phone numbers, emails, account
 * numbers and identity numbers; MD5 hex digests; number formatting through DecimalFormat patterns
 * built at run time; span, clipboard and asset helpers; and an InputFilter that keeps an
 * EditText's integer value within bounds. The only static fields are the two lookup arrays used by
 * identity-number validation. An identity number goes from isIDCardValid to the 15- or
 * 18-character validator, which checks the digits, a two-character prefix against cityCode and a
 * birth date that must survive a parse-and-format round trip. The 18-character validator also
 * checks a weighted checksum. shrinkNum2Readable and the String overload of formatFloat both
 * delegate to the float formatFloat.
 */
package com.taltarex.uniplugin.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.widget.EditText;

import androidx.annotation.ColorRes;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String Util
 */
public class StringUtil {

    /**
     * Uses isEmpty, so null, empty and the literal text "null" in any case are rejected before
     * matching. The pattern needs a leading character from a fixed set or A–Z, one letter, an
     * optional character from a second set, four letters or digits, then one or two final
     * characters, so a match is seven to nine characters long.
     */
    public static boolean isCarLicensePlate(String carLicensePlate) {
        if (isEmpty(carLicensePlate)) {
            return false;
        }
        return carLicensePlate.matches("^[京津沪渝冀豫云辽黑湘皖鲁新苏浙赣鄂桂甘晋蒙陕吉闽贵粤青藏川宁琼使领A-Z]{1}[A-Z]{1}[警京津沪渝冀豫云辽黑湘皖鲁新苏浙赣鄂桂甘晋蒙陕吉闽贵粤青藏川宁琼]{0,1}[A-Z0-9]{4}[A-Z0-9挂学警港澳]{1,2}$");
    }

    /**
     * Hashes the string's bytes in the platform default charset and hex-encodes them, giving 32
     * lowercase hex characters. If MD5 is unavailable, the input itself is returned unchanged. A
     * null content throws NullPointerException.
     */
    public static String getMD5(String content) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] bytes = md.digest(content.getBytes());
            return printHexBinary(bytes);
        } catch (NoSuchAlgorithmException e) {
            return content;
        }
    }

    /**
     * Masks each byte with 0xFF so a negative byte becomes 0–255 instead of a sign-extended int,
     * then pads single digits with a leading zero; e.g. byte -1 gives "ff" and byte 10 gives "0a".
     * The output is lowercase and exactly twice the array length.
     */
    public static String printHexBinary(byte[] data) {
        StringBuilder r = new StringBuilder(data.length * 2);
        for (byte b : data) {
            String hex = Integer.toHexString(0xFF & b);
            if (hex.length() == 1) {
                r.append('0');
            }
            r.append(hex);
        }
        return r.toString();
    }

    /**
     * Values of 10000 or more are divided by 10000 before formatting, so 123456 with decimal 1
     * becomes 12.3456 and then "12.3". When a context and a non-zero resId are both given, the
     * formatted number is the single format argument of that string resource. Otherwise the bare
     * number is returned.
     */
    public static String shrinkNum2Readable(Context context, float num, int decimal, boolean zeroDecimalVanishing, @StringRes int resId) {
        if (num >= 10000) {
            BigDecimal value = new BigDecimal(num).divide(new BigDecimal(10000));
            return context != null && resId != 0 ? context.getString(resId, formatFloat(value.floatValue(), decimal, zeroDecimalVanishing)) : formatFloat(value.floatValue(), decimal, zeroDecimalVanishing);
        } else {
            return context != null && resId != 0 ? context.getString(resId, formatFloat(num, decimal, zeroDecimalVanishing)) : String.valueOf(formatFloat(num, decimal, zeroDecimalVanishing));
        }
    }

    /**
     * Appends to the existing filters instead of replacing them, so a length limit already set
     * keeps working and this bound runs after it. Calling it twice stacks two bound filters, and
     * each of them must accept the text. A null editText does nothing.
     */
    public static void setMaxMinValueFilter(EditText editText, Integer min, Integer max) {
        if (editText != null) {
            InputFilter[] filters = editText.getFilters();
            List<InputFilter> list = new ArrayList<>();
            if (filters != null && filters.length > 0) {
                list.addAll(Arrays.asList(filters));
            }
            list.add(new MaxMinValue(min, max));
            editText.setFilters(list.toArray(new InputFilter[0]));
        }
    }

    /**
     * Context must be non-null. The value is placed as a plain-text clip with the given label and
     * replaces the current primary clip.
     */
    public static void copyToClipboard(Context context, String label, String value) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(label, value));
    }

    /**
     * Scales by 100 and truncates toward zero, so 0.256 gives "25%". Locale.US keeps the digits
     * ASCII whatever the device locale.
     */
    public static String getPercentString(float percent) {
        return String.format(Locale.US, "%d%%", (int) (percent * 100));
    }

    /**
     * With a valid range (minNum > 0 and maxNum ≥ minNum), the text must have minNum to maxNum
     * characters, each a CJK ideograph from the two listed blocks or a word character; e.g. range
     * 2–4 accepts "ab_1" but not "a". Otherwise any length of ASCII letters, digits, underscore or
     * the main CJK block passes, and the two lookaheads forbid a leading or trailing underscore.
     */
    public static boolean isNumTextSimplified(String text, int minNum, int maxNum) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        String regex;
        if (minNum > 0 && maxNum >= minNum) {
            regex = "^[\\u4E00-\\u9FA5\\uF900-\\uFA2D\\w]{" + minNum + "," + maxNum + "}$";
        } else {
            regex = "^(?!_)(?!.*?_$)[a-zA-Z0-9_\\u4e00-\\u9fa5]+$";
        }
        Pattern regexp = Pattern.compile(regex);
        Matcher matcher = regexp.matcher(text);
        return matcher.matches();
    }

    /**
     * Accepts one or more ASCII letters, digits or underscores with no underscore at either end,
     * so "a_b" passes while "_ab" and "ab_" fail.
     */
    public static boolean isNumText(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        String regex = "^(?!_)(?!.*?_$)[a-zA-Z0-9_]+$";
        Pattern regexp = Pattern.compile(regex);
        Matcher matcher = regexp.matcher(text);
        return matcher.matches();
    }

    /**
     * Requires exactly 11 digits, starting with 1 and followed by a digit from 3 to 9. The trim
     * check only rejects all-blank text. The untrimmed text is matched, so surrounding spaces
     * fail.
     */
    public static boolean isPhoneNum(String phoneNum) {
        if (TextUtils.isEmpty(phoneNum) || phoneNum.trim().length() <= 0) {
            return false;
        }
        String regex = "^[1][3-9][0-9]{9}$";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(phoneNum);
        return m.matches();
    }

    /**
     * The anchored pattern makes this true only when the whole string is one or more characters
     * from U+4E00–U+9FA5. The loop exits after the first find. Null and empty give false.
     */
    public static boolean onlyChinese(String content) {
        boolean bool = false;
        if (content != null) {
            Matcher matcher = Pattern.compile("^[\\u4e00-\\u9fa5]+$").matcher(content);//根据编码
            while (matcher.find()) {
                bool = true;
                break;
            }
        }

        return bool;
    }

    /**
     * The search is unanchored, so a single character in U+4E00–U+9FA5 anywhere makes this true.
     * The range is written with Java source escapes, which compile to the same characters as regex
     * escapes.
     */
    public static boolean hasContainChinese(String content) {
        boolean bool = false;
        if (content != null) {
            Pattern pt = Pattern.compile("[\u4e00-\u9fa5]");
            Matcher ms = pt.matcher(content);
            while (ms.find()) {
                bool = true;
                break;
            }
        }
        return bool;
    }

    public static boolean isEmail(String email) {
        if (TextUtils.isEmpty(email)) {
            return false;
        }
        String str = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
        Pattern p = Pattern.compile(str);
        Matcher m = p.matcher(email);
        return m.matches();
    }

    /**
     * Also treats the text "null" in any letter case as empty, so callers such as
     * isCarLicensePlate and formatFloat(String, ...) reject it too.
     */
    public static boolean isEmpty(String str) {
        return TextUtils.isEmpty(str) || str.equalsIgnoreCase("null");
    }

    /**
     * A negative start, an empty or reversed range, or an end past the length returns the input
     * unchanged instead of throwing. Otherwise the bold span goes on a new SpannableString built
     * from the input. INCLUSIVE_EXCLUSIVE means text inserted at start takes the style and text
     * inserted at end does not.
     */
    public static Spannable addBold(Spannable spannable, int start, int end) {
        if (TextUtils.isEmpty(spannable)
                ||start < 0
                || end <= start
                || end > spannable.length()) {
            return spannable;
        }
        SpannableString str = new SpannableString(spannable);
        str.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return str;
    }

    /**
     * Uses the same range guard as addBold. A zero colorRes returns the original spannable.
     * Otherwise the colour resource is resolved through ContextCompat, so context must be
     * non-null.
     */
    public static Spannable addColor(Context context, Spannable spannable, int start, int end, @ColorRes int colorRes) {
        if (TextUtils.isEmpty(spannable)
                || start < 0
                || end <= start
                || end > spannable.length()) {
            return spannable;
        }
        SpannableString str = new SpannableString(spannable);
        if (colorRes != 0) {
            int color = ContextCompat.getColor(context, colorRes);
            str.setSpan(new ForegroundColorSpan(color), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            return str;
        }
        return spannable;
    }


    /**
     * Accepts only digits, with a first digit of 1–9 and a length of at least five; e.g. "10000"
     * passes, and "01234" and "1234" fail. matches() requires the whole string to fit.
     */
    public static boolean isValidQQ(String qqStr) {
        boolean flag = false;
        if (!TextUtils.isEmpty(qqStr)) {
            Pattern pattern;
            Matcher matcher;
            try {
                pattern = Pattern.compile("[1-9][0-9]{4,}");
                matcher = pattern.matcher(qqStr);
                if (matcher.matches()) {
                    flag = true;
                }
            } catch (Exception e) {
            }
        }

        return flag;
    }

    /**
     * Reads the asset line by line and joins the lines without their terminators, so "a\nb" comes
     * back as "ab". Decoding uses the platform default charset. Any IOException, including a
     * missing asset, yields null. The stream is closed in finally whether or not reading
     * succeeded.
     */
    public static String getStringFromAssets(Context context, String fileName) {
        String result = null;
        InputStream is = null;
        try {
            is = context.getAssets().open(fileName);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            result = sb.toString();
        } catch (IOException e) {
        } finally {
            try {
                if (is != null) is.close();
            } catch (IOException e) {
            }
        }
        return result;
    }

    /**
     * 计算字符长度，中文､日本汉字2位，英文1位
     */
    public static int counterChars(String str) {
        // Char values 1–126 count 1 and every other value counts 2, so "ab中" gives 4. Counting
        // goes by UTF-16 unit, so a character stored as a surrogate pair counts 4.
        if (TextUtils.isEmpty(str)) {
            return 0;
        }
        int counterI = 0, length = str.length();
        char tmp;
        for (int i = 0; i < length; i++) {
            tmp = str.charAt(i);
            if (tmp > 0 && tmp < 127) {
                ++counterI;
                continue;
            }
            counterI += 2;
        }
        return counterI;
    }


    /**
     * Walks from the end so that deleteCharAt does not shift the indices still to be visited; e.g.
     * "a b\n" becomes "ab". Only space, newline, tab and carriage return are removed; other
     * whitespace such as a non-breaking space stays.
     */
    public static String removeBlanks(String str) {
        if (str == null) {
            return null;
        }
        StringBuilder buffer = new StringBuilder();
        buffer.append(str);
        for (int i = buffer.length() - 1; i >= 0; i--) {
            if (' ' == buffer.charAt(i)
                    || '\n' == buffer.charAt(i)
                    || '\t' == buffer.charAt(i)
                    || '\r' == buffer.charAt(i)) {
                buffer.deleteCharAt(i);
            }
        }
        return buffer.toString();
    }

    /**
     * 获得32位UUID
     */
    public static String get32UUID() {
        // Removing the four hyphens from the 36-character random UUID leaves 32 hex characters.
        String uuid = UUID.randomUUID().toString().replaceAll("-", "");
        return uuid;
    }

    /**
     * 获得36位UUID
     */
    public static String get36UUID() {
        // Keeps the hyphenated 8-4-4-4-12 form, 36 characters in all.
        String uuid = UUID.randomUUID().toString();
        return uuid;
    }


    /**
     * 百分比
     *
     * @param dividend 被除数
     * @param divisor  除数
     */
    public static int longDivPercent(long dividend, long divisor) {
        // A zero divisor returns 0 instead of throwing. The quotient is computed in double, then
        // scaled and truncated toward zero, so 1 of 3 gives 33 and 2 of 3 gives 66. The narrowing
        // cast clamps results beyond int range to Integer.MAX_VALUE or MIN_VALUE.
        if (divisor == 0) {
            return 0;
        }
        double div1 = Double.parseDouble(String.valueOf(dividend));
        double div2 = Double.parseDouble(String.valueOf(divisor));
        double result = div1 / div2;
        final int dest = (int) (result * 100);
        return dest;
    }

    /**
     * Null, empty, "null" and unparsable text all return an empty string. Otherwise the parsed
     * float goes to the float overload; e.g. "3.5" with 2 decimals gives "3.50".
     */
    public static String formatFloat(String value, int miniDecimalSize, boolean zeroDecimalVanishing) {
        if (!isEmpty(value)) {
            try {
                float num = Float.valueOf(value);
                return formatFloat(num, miniDecimalSize, zeroDecimalVanishing);
            } catch (NumberFormatException e) {
                return "";
            }
        }
        return "";
    }

    /**
     * Builds a DecimalFormat pattern in which "#0" keeps at least one integer digit and
     * miniDecimalSize zeros after a dot force exactly that many decimals. The decimals are left
     * out only when zeroDecimalVanishing is set and the fraction is zero: 5.0 with 2 gives "5"
     * when vanishing and "5.00" otherwise, while 5.25 gives "5.25" either way. Rounding is
     * DecimalFormat's default half-even, using the default locale's symbols.
     */
    public static String formatFloat(float value, int miniDecimalSize, boolean zeroDecimalVanishing) {
        float num = value;
        float tmp = num - (int) Math.floor(num);
        StringBuilder formatRule = new StringBuilder();
        formatRule.append("#0");
        if (miniDecimalSize > 0) {
            if (tmp > 0 || !zeroDecimalVanishing) {
                formatRule.append(".");
                for (int i = 0; i < miniDecimalSize; i++) {
                    formatRule.append("0");
                }
            }
        }
        DecimalFormat decimalFormat = new DecimalFormat(formatRule.toString());
        return decimalFormat.format(value);
    }

    public static String formatFloatDotWithoutLastZero(float value, int miniDecimalSize, boolean zeroDecimalVanishing) {
        float num = value;
        // The fraction comes from BigDecimals of the float's decimal strings, so 4.35f yields
        // exactly 0.35 rather than the binary approximation.
        BigDecimal b1 = new BigDecimal(String.valueOf(num)); //这里有构造函数 可以直接转换成new BigDecimal(4.35635635)
        BigDecimal b2 = new BigDecimal(String.valueOf((int) num));
        float tmp = b1.subtract(b2).floatValue();
        StringBuilder formatRule = new StringBuilder();
        formatRule.append("#");
        int intValue = (int) num;
        while (true) {
            // Each division by 1000 that leaves a positive quotient adds a ",###" section, so
            // 1234567 gives "#,###,###". An integer part below 1000, or a negative one, adds none
            // and falls back to "#0".
            intValue = intValue / 1000;
            if (intValue <= 0) {
                break;
            }
            formatRule.append(",###");
        }
        if (formatRule.length() == 1) {
            formatRule.append("0");
        }
        if (miniDecimalSize > 0) {
            if (tmp > 0 || !zeroDecimalVanishing) {
                StringBuilder e = new StringBuilder();
                // f holds the first miniDecimalSize fraction digits as a whole number, truncated;
                // e.g. fraction 0.5 with 2 decimals gives 50.
                float f = (int) (tmp * (float) Math.pow(10, miniDecimalSize));
                boolean t;
                if (f > 0) {
                    for (int i = 0; i < miniDecimalSize; i++) {
                        // Dividing the float by 10 keeps any remainder as a fraction, so once a
                        // non-zero digit has been passed every later position is non-zero modulo
                        // 10 and adds a zero. The count is therefore the kept decimals after
                        // trailing zeros are dropped: 50 gives one decimal (4.5), 5 gives two
                        // (4.05) and 35 gives two (4.35).
                        t = f % 10 == 0;
                        f = f / 10;
                        if (!t) {
                            e.append("0");
                        }
                    }
                } else if (!zeroDecimalVanishing) {
                    for (int i = 0; i < miniDecimalSize; i++) {
                        e.append("0");
                    }
                }
                if (e.length() > 0) {
                    formatRule.append(".").append(e);
                }
            }
        }
        DecimalFormat decimalFormat = new DecimalFormat(formatRule.toString());
        return decimalFormat.format(value);
    }

    /**
     * Builds the same grouped integer pattern as formatFloatDotWithoutLastZero, but shows exactly
     * miniDecimalSize decimals whenever any are shown, as formatFloat does; e.g. 1234.5 with 2
     * gives "1,234.50".
     */
    public static String formatFloatDot(float value, int miniDecimalSize, boolean zeroDecimalVanishing) {
        float num = value;
        BigDecimal b1 = new BigDecimal(String.valueOf(num)); //这里有构造函数 可以直接转换成new BigDecimal(4.35635635)
        BigDecimal b2 = new BigDecimal(String.valueOf((int) num));
        float tmp = b1.subtract(b2).floatValue();
        StringBuilder formatRule = new StringBuilder();
        formatRule.append("#");
        int intValue = (int) num;
        while (true) {
            intValue = intValue / 1000;
            if (intValue <= 0) {
                break;
            }
            formatRule.append(",###");
        }
        if (formatRule.length() == 1) {
            formatRule.append("0");
        }
        if (miniDecimalSize > 0) {
            if (tmp > 0 || !zeroDecimalVanishing) {
                formatRule.append(".");
                for (int i = 0; i < miniDecimalSize; i++) {
                    formatRule.append("0");
                }
            }
        }
        DecimalFormat decimalFormat = new DecimalFormat(formatRule.toString());
        return decimalFormat.format(value);
    }

    /**
     * Each character whose index lies in [startIndex, endIndex) is replaced by the whole mask
     * string, so a multi-character mask lengthens the result. Spaces in that range are kept unless
     * spaceVisible is true. E.g. "abcdefgh" with 2, 5 and "*" gives "ab***fgh". Indices outside
     * the text just mask fewer characters or none. Null or empty text or mask returns text
     * unchanged.
     */
    public static String hideMiddleText(String text, int startIndex, int endIndex, String mask, boolean spaceVisible) {
        if (!TextUtils.isEmpty(text) && !TextUtils.isEmpty(mask)) {

            StringBuilder sb = new StringBuilder();


            for (int i = 0; i < text.length(); i++) {
                boolean space = text.charAt(i) == ' ';
                if (i >= startIndex && i < endIndex
                        && (!space || (space && spaceVisible))) {
                    sb.append(mask);
                } else {
                    sb.append(text.charAt(i));
                }
            }
            text = sb.toString();
        }
        return text;
    }

    /**
     * Routes by length: exactly 15 characters goes to the 15-character check, and any other length
     * goes to the 18-character check, which rejects lengths other than 18. Null or empty gives
     * false.
     */
    public static boolean isIDCardValid(String ID) {
        if (!TextUtils.isEmpty(ID)) {
            if (ID.length() == 15) {
                return validate15IDCard(ID);
            }
            return validate18Idcard(ID);
        } else {
            return false;
        }
    }

    /**
     * The * quantifier lets an empty string pass. Only ASCII 0–9 count as digits.
     */
    private static boolean isDigital(String str) {
        return str.matches("^[0-9]*$");
    }

    /**
     * Two-character prefixes accepted at the start of an identity number. checkProvinceid searches
     * them linearly by string equality.
     */
    private static String[] cityCode = {"11", "12", "13", "14", "15", "21", "22",      //省份
            "23", "31", "32", "33", "34", "35", "36", "37", "41", "42",
            "43", "44", "45", "46", "50", "51", "52", "53", "54", "61",
            "62", "63", "64", "65", "71", "81", "82", "91"};

    /**
     * The comparison uses equals on the array entries, so a null argument returns false.
     */
    private static boolean checkProvinceid(String provinceid) {
        for (String id : cityCode) {
            if (id.equals(provinceid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The checks run cheapest first: length, then ASCII digits in the first 17 characters, the
     * two-character prefix, characters 7–14 as a real yyyyMMdd date, and finally the last
     * character against the weighted checksum. The digit check must come before converCharToInt,
     * whose parseInt would otherwise throw.
     */
    public static boolean validate18Idcard(String iDStr) {
        if (iDStr == null) {
            return false;
        }
        if (iDStr.length() != 18) {
            return false;
        }
        String verifyCode = iDStr.substring(0, 17);
        if (!isDigital(verifyCode)) {
            return false;
        }
        String provinceid = iDStr.substring(0, 2);
        if (!checkProvinceid(provinceid)) {
            return false;
        }
        String birthday = iDStr.substring(6, 14);
        // SimpleDateFormat is lenient by default and rolls an out-of-range day or month into a
        // later month. Formatting the parsed date back and comparing it with the input rejects
        // such values.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
        try {
            Date birthDate = simpleDateFormat.parse(birthday);
            if (!simpleDateFormat.format(birthDate).equals(birthday)) {
                return false;
            }
        } catch (ParseException e) {
            return false;
        }

        String checkCode = iDStr.substring(17, 18);
        char[] iDCharArray = verifyCode.toCharArray();    //将前17位数字转换成char数组

        int[] power17Integer = converCharToInt(iDCharArray);      //将char数组转换成Inteager数组
        // Each of the 17 digits is multiplied by the weight at the same position in power, and the
        // products are summed.
        int powerSum = getPowerSum(power17Integer);

        String checkCode18 = getCheckCodeBySum(powerSum);
        if (checkCode18 == null) {
            return false;
        }
        // The comparison ignores case, so a final "X" matches the lowercase "x" returned for
        // remainder 2.
        if (!checkCode.equalsIgnoreCase(checkCode18)) {
            return false;
        }

        return true;
    }

    /**
     * Position-by-position weights for the first 17 digits. Its length must equal the digit
     * array's length, or getPowerSum returns 0.
     */
    private static int[] power = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};

    /**
     * Maps the remainder to the expected last character; e.g. a sum of 189 leaves 189 % 11 = 2 and
     * expects "x", and a sum of 110 leaves 0 and expects "1". Only a negative remainder reaches
     * default and returns null.
     */
    private static String getCheckCodeBySum(int sum) {
        String checkCode = null;
        switch (sum % 11) {
            case 10:
                checkCode = "2";
                break;
            case 9:
                checkCode = "3";
                break;
            case 8:
                checkCode = "4";
                break;
            case 7:
                checkCode = "5";
                break;
            case 6:
                checkCode = "6";
                break;
            case 5:
                checkCode = "7";
                break;
            case 4:
                checkCode = "8";
                break;
            case 3:
                checkCode = "9";
                break;
            case 2:
                checkCode = "x";
                break;
            case 1:
                checkCode = "0";
                break;
            case 0:
                checkCode = "1";
                break;
            default:
                break;
        }
        return checkCode;
    }


    /**
     * The inner loop adds only when j equals i, so the result is the dot product of iArr and
     * power; e.g. leading digits 1 and 2 contribute 1*7 + 2*9 = 25. Mismatched lengths return 0.
     */
    private static int getPowerSum(int[] iArr) {
        int iSum = 0;

        if (power.length == iArr.length) {

            for (int i = 0; i < iArr.length; i++) {
                for (int j = 0; j < power.length; j++) {
                    if (i == j) {
                        iSum = iSum + iArr[i] * power[j];
                    }
                }
            }
        }
        return iSum;
    }


    /**
     * Each char is parsed separately, so any non-digit throws NumberFormatException;
     * validate18Idcard calls it only after isDigital has passed.
     */
    private static int[] converCharToInt(char[] ca) throws NumberFormatException {
        int[] iArr = new int[ca.length];
        int i = 0;
        for (char c : ca) {
            iArr[i++] = Integer.parseInt(String.valueOf(c));
        }
        return iArr;
    }


    /**
     * All 15 characters must be digits with an accepted prefix, and characters 7–12 must
     * round-trip as a yyMMdd date. Unlike the 18-character form, this form has no check character
     * to verify.
     */
    public static boolean validate15IDCard(String iDStr) {

        if (iDStr == null) {
            return false;
        }
        if (iDStr.length() != 15) {
            return false;
        }
        if (!isDigital(iDStr)) {
            return false;
        }
        String provinceid = iDStr.substring(0, 2);
        if (!checkProvinceid(provinceid)) {
            return false;
        }
        String birthday = iDStr.substring(6, 12);

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyMMdd");

        Date birthDate = null;
        try {
            birthDate = simpleDateFormat.parse(birthday);
            if (!simpleDateFormat.format(birthDate).equals(birthday)) {
                return false;
            }
        } catch (ParseException e) {
            return false;
        }
        return true;
    }

    public static boolean isCarNumber(String carnumber) {
        if (TextUtils.isEmpty(carnumber)) {
            return false;
        }
        String carnumRegex = "^[京津沪渝冀豫云辽黑湘皖鲁新苏浙赣鄂桂甘晋蒙陕吉闽贵粤青藏川宁琼使领A-Z][A-Z][警京津沪渝冀豫云辽黑湘皖鲁新苏浙赣鄂桂甘晋蒙陕吉闽贵粤青藏川宁琼]?[A-Z0-9]{4}[A-Z0-9挂学警台港澳]$";

        return carnumber.trim().matches(carnumRegex);
    }

    /**
     * Vets each edit by the full text the field would hold afterwards. Returning null accepts the
     * edit, and returning "" replaces the inserted text with nothing. Either bound may be null for
     * no limit on that side.
     */
    private static class MaxMinValue implements InputFilter {
        Integer mMin;
        Integer mMax;

        public MaxMinValue(Integer min, Integer max) {
            this.mMin = min;
            this.mMax = max;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            try {
                // The text the field would hold is parsed before the null-bound checks, so
                // non-integer or overflowing text is rejected even when both bounds are null.
                String text = dest.subSequence(0, dstart) + source.subSequence(start, end).toString()
                        + dest.subSequence(dend, dest.length());
                // A pure deletion has an empty source, so even when its result fails a check the
                // returned "" still lets it through; the bounds only block insertions and
                // replacements. parseInt also accepts a leading minus sign.
                int input = Integer.parseInt(text);
                // Text shorter than the minimum's digits may still grow to reach it.
                boolean partial = mMin != null && text.length() < String.valueOf(mMin).length();
                if (mMin == null && mMax == null) {
                    return null;
                }
                if (mMin == null && mMax != null) {
                    if (input <= mMax) {
                        return null;
                    }
                } else if (mMin != null && mMax == null) {
                    if (input >= mMin || partial) {
                        return null;
                    }
                } else if ((input >= mMin || partial) && input <= mMax) {
                    return null;
                }
            } catch (NumberFormatException e) {
            }
            // Reached for unparsable text and for values outside the bounds. The empty replacement
            // drops the typed characters and leaves the field as it was.
            return "";
        }
    }
}
