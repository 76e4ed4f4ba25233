package uk.co.talsatra.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class SmsUtil {

    public static Integer CODING_7BIT = 0;
    public static Integer CODING_UCS2 = 2;
    public static String CODING_7BIT_STRING = "0";
    public static String CODING_UCS2_STRING = "2";

    /**
     * Characters of the GSM default alphabet mapped to the number of septets
     * each one takes in a message.
     **/
    private static HashMap<Integer, Integer> charactersMap = new HashMap<Integer, Integer>();
    static {
        charactersMap.put(64, 1); // @
        charactersMap.put(163, 1); // £
        charactersMap.put(36, 1); // $
        charactersMap.put(165, 1); // ¥
        charactersMap.put(232, 1); // è
        charactersMap.put(233, 1); // é
        charactersMap.put(249, 1); // ù
        charactersMap.put(242, 1); // ò
        charactersMap.put(199, 1); // Ç
        charactersMap.put(10, 1); // \n
        charactersMap.put(216, 1); // Ø
        charactersMap.put(248, 1); // ø
        charactersMap.put(13, 1); // \r
        charactersMap.put(197, 1); // Å
        charactersMap.put(229, 1); // å
        charactersMap.put(236, 1); // ì
        charactersMap.put(916, 1); // Δ
        charactersMap.put(95, 1); // _
        charactersMap.put(934, 1); // Φ
        charactersMap.put(915, 1); // Γ
        charactersMap.put(923, 1); // Λ
        charactersMap.put(937, 1); // Ω
        charactersMap.put(928, 1); // Π
        charactersMap.put(936, 1); // Ψ
        charactersMap.put(931, 1); // Σ
        charactersMap.put(920, 1); // Θ
        charactersMap.put(926, 1); // Ξ
        charactersMap.put(12, 2); // \f
        charactersMap.put(94, 2); // ^
        charactersMap.put(123, 2); // {
        charactersMap.put(125, 2); // }
        charactersMap.put(92, 2); // backslash
        charactersMap.put(91, 2); // [
        charactersMap.put(93, 2); // ]
        charactersMap.put(124, 2); // |
        charactersMap.put(198, 1); // Æ
        charactersMap.put(230, 1); // æ
        charactersMap.put(223, 1); // ß
        charactersMap.put(201, 1); // É
        charactersMap.put(32, 1); // <space>
        charactersMap.put(33, 1); // !
        charactersMap.put(34, 1); // "
        charactersMap.put(35, 1); // #
        charactersMap.put(164, 1); // ¤
        charactersMap.put(37, 1); // %
        charactersMap.put(38, 1); // &
        charactersMap.put(39, 1); // '
        charactersMap.put(40, 1); // (
        charactersMap.put(41, 1); // )
        charactersMap.put(42, 1); // *
        charactersMap.put(43, 1); // +
        charactersMap.put(44, 1); // ,
        charactersMap.put(45, 1); // -
        charactersMap.put(46, 1); // .
        charactersMap.put(47, 1); // /
        charactersMap.put(48, 1); // 0
        charactersMap.put(49, 1); // 1
        charactersMap.put(50, 1); // 2
        charactersMap.put(51, 1); // 3
        charactersMap.put(52, 1); // 4
        charactersMap.put(53, 1); // 5
        charactersMap.put(54, 1); // 6
        charactersMap.put(55, 1); // 7
        charactersMap.put(56, 1); // 8
        charactersMap.put(57, 1); // 9
        charactersMap.put(58, 1); // :
        charactersMap.put(59, 1); // ;
        charactersMap.put(60, 1); // <
        charactersMap.put(61, 1); // =
        charactersMap.put(62, 1); // >
        charactersMap.put(63, 1); // ?
        charactersMap.put(161, 1); // ¡
        charactersMap.put(65, 1); // A
        charactersMap.put(66, 1); // B
        charactersMap.put(67, 1); // C
        charactersMap.put(68, 1); // D
        charactersMap.put(69, 1); // E
        charactersMap.put(70, 1); // F
        charactersMap.put(71, 1); // G
        charactersMap.put(72, 1); // H
        charactersMap.put(73, 1); // I
        charactersMap.put(74, 1); // J
        charactersMap.put(75, 1); // K
        charactersMap.put(76, 1); // L
        charactersMap.put(77, 1); // M
        charactersMap.put(78, 1); // N
        charactersMap.put(79, 1); // O
        charactersMap.put(80, 1); // P
        charactersMap.put(81, 1); // Q
        charactersMap.put(82, 1); // R
        charactersMap.put(83, 1); // S
        charactersMap.put(84, 1); // T
        charactersMap.put(85, 1); // U
        charactersMap.put(86, 1); // V
        charactersMap.put(87, 1); // W
        charactersMap.put(88, 1); // X
        charactersMap.put(89, 1); // Y
        charactersMap.put(90, 1); // Z
        charactersMap.put(196, 1); // Ä
        charactersMap.put(214, 1); // Ö
        charactersMap.put(209, 1); // Ñ
        charactersMap.put(220, 1); // Ü
        charactersMap.put(167, 1); // §
        charactersMap.put(191, 1); // ¿
        charactersMap.put(97, 1); // a
        charactersMap.put(98, 1); // b
        charactersMap.put(99, 1); // c
        charactersMap.put(100, 1); // d
        charactersMap.put(101, 1); // e
        charactersMap.put(102, 1); // f
        charactersMap.put(103, 1); // g
        charactersMap.put(104, 1); // h
        charactersMap.put(105, 1); // i
        charactersMap.put(106, 1); // j
        charactersMap.put(107, 1); // k
        charactersMap.put(108, 1); // l
        charactersMap.put(109, 1); // m
        charactersMap.put(110, 1); // n
        charactersMap.put(111, 1); // o
        charactersMap.put(112, 1); // p
        charactersMap.put(113, 1); // q
        charactersMap.put(114, 1); // r
        charactersMap.put(115, 1); // s
        charactersMap.put(116, 1); // t
        charactersMap.put(117, 1); // u
        charactersMap.put(118, 1); // v
        charactersMap.put(119, 1); // w
        charactersMap.put(120, 1); // x
        charactersMap.put(121, 1); // y
        charactersMap.put(122, 1); // z
        charactersMap.put(228, 1); // ä
        charactersMap.put(246, 1); // ö
        charactersMap.put(241, 1); // ñ
        charactersMap.put(252, 1); // ü
        charactersMap.put(224, 1); // à

    }

    /**
     * Constants for calculating message count
     **/
    /**
     * 70 characters in a Unicode message message that fits in a single SMS
     **/
    private static final int UNICODE_SINGLE_SMS_LENGTH = 70;

    /** 67 characters in a Unicode message that is part of a bigger SMS **/
    private static final int UNICODE_CONCATENATED_SMS_LENGTH = 67;

    /** 160 characters in a normal message message that fits in a single SMS **/
    private static final int NORMAL_SINGLE_SMS_LENGTH = 160;

    /** 153 characters in a normal message that is part of a bigger SMS **/
    private static final int NORMAL_CONCATENATED_SMS_LENGTH = 153;

    /**
     * True when at least one character is outside the GSM map, so the whole text has to go out as
     * UCS-2. Empty text is not Unicode; null text throws.
     */
    public static boolean isUnicode(String text) {
        if (getLengthOfSmsIfNotUnicode(text) == -1) {
            return true;
        }
        return false;
    }

    /**
     * Returns the length of the text in GSM septets, or -1 when the text
     * contains a character outside the GSM default alphabet.
     */
    public static int getLengthOfSmsIfNotUnicode(String text) {
        // Each UTF-16 unit is looked up on its own, so a character outside the basic plane (two
        // surrogate units) always gives -1. Escape characters add 2, e.g. "a{b" gives 1 + 2 + 1 =
        // 4.
        int length = 0;
        for (int i = 0; i < text.length(); i++) {
            if (!charactersMap.containsKey((int) text.charAt(i))) {
                return -1;
            }
            length += charactersMap.get((int) text.charAt(i));
        }
        return length;
    }

    /**
     * The GSM branch counts septets and the Unicode branch counts UTF-16 units. Empty text gives
     * 1, never 0.
     */
    public static int getMessagesCount(String text) {
        int textLength = getLengthOfSmsIfNotUnicode(text);
        if (textLength == -1) {
            if (text.length() <= UNICODE_SINGLE_SMS_LENGTH) {
                return 1;
            } else {
                // For example, 71 units give ceil(71 / 67) = 2 parts, since a split message keeps
                // 3 fewer characters per part.
                double smsCount = (((double) text.length()) / (double) UNICODE_CONCATENATED_SMS_LENGTH);
                return (int) Math.ceil(smsCount);
            }
        } else {
            if (textLength <= NORMAL_SINGLE_SMS_LENGTH) {
                return 1;
            } else {
                // For example, 161 septets give ceil(161 / 153) = 2 parts. 160 septets still fit
                // in one.
                double smsCount = (((double) textLength) / (double) NORMAL_CONCATENATED_SMS_LENGTH);
                return (int) Math.ceil(smsCount);
            }
        }
    }

    /**
     * Only CODING_UCS2 picks the 70/67 limits. Any other value, null included, is counted as
     * 7-bit. Length here is text.length(), so a two-septet character counts once, unlike
     * getMessagesCount.
     */
    public static int getCodingBasedMessagesCount(String text, Integer coding) {
        int textLength = text.length();
        if (CODING_UCS2.equals(coding)) {
            if (textLength <= UNICODE_SINGLE_SMS_LENGTH) {
                return 1;
            } else {
                double smsCount = (((double) textLength) / (double) UNICODE_CONCATENATED_SMS_LENGTH);
                return (int) Math.ceil(smsCount);
            }
        } else {
            if (textLength <= NORMAL_SINGLE_SMS_LENGTH) {
                return 1;
            } else {
                double smsCount = (((double) textLength) / (double) NORMAL_CONCATENATED_SMS_LENGTH);
                return (int) Math.ceil(smsCount);
            }
        }
    }

    public static int getCodingBasedMessagesCount(String text, String coding) {
        // Integer.valueOf throws NumberFormatException for null or non-numeric coding.
        return getCodingBasedMessagesCount(text, Integer.valueOf(coding));
    }

    /**
     * Convinience Method Provided for hiding KannelUtil Implementation. This
     * method converts Urdu into UTF Encoded URL format.
     **/
    public static String toEncodedUrdu(String str) throws Exception {
        return KannelUtil.convertTextForUTFEncodingURLEncoded(str, "UCS-2");
    }

    /**
     * This method constructs a WAP Push SI message carrying the given link,
     * a subject and a priority header.
     * 
     * @param link
     * @param subject
     * @return an HexString representation of the message that can be sent
     *         through SMS
     **/
    public static String toWapPushString(String link, String subject) {
        String tmpLink = new String(link);

        if (tmpLink.toLowerCase().startsWith("http://")) {
            tmpLink = tmpLink.substring(7);
        }

        // User Data Header and start of the SI document
        String str = "%00%06%16%AE%96%6C%6F%63%61%6C%68%6F%73%74%3A%31%33%31%33%32%00%8D%EA%B4%80%02";

        // Add URL Header
        str += "%05%6A%00%45%C6%0C%03" + StringUtil.stringToHex(tmpLink) + "%00";

        // Add SUBJECT Header
        str += "%08%01%03" + StringUtil.stringToHex(subject) + "%00";

        // Add Priority Header
        str += "%01%01";

        // The result is a chain of percent-escaped bytes in a fixed order: header, URL, subject,
        // then priority. Moving a segment changes the message.
        return str;
    }

    public static boolean isValidMsisdn(String msisdn) {
        if (msisdn == null || msisdn.equals("")) {
            return false;
        }

        // Accepted only when the number is exactly 12 digits starting with "923", e.g.
        // "923001234567".
        if (msisdn.length() == 12 && msisdn.startsWith("923")) {
            if (!StringUtil.isNumber(msisdn)) {
                return false; // Invalid characters
            }

            return true;
        }

        return false;
    }

    public static boolean isValidRecipient(String number) {
        if (isValidMsisdn(number)) {
            return true;
        } else if (StringUtil.isNumber(number) && number.length() <= 12) {
            return true;
        }

        return false;
    }

    /**
     * This function will convert an urdu string to 16 bit character. Message
     * coding must be set to UCS-2 while sending this text.
     * 
     * @param text
     * @return Urdu representation of the given text.
     * @throws UnsupportedEncodingException
     */
    public static String convertToUrdu(final String text)
            throws UnsupportedEncodingException {
        // Null and empty text are returned unchanged.
        if (text == null || text.equals("")) {
            return text;
        }

        // URLDecoder throws IllegalArgumentException on a malformed "%" escape.
        String str = StringUtil.stringToHex(URLDecoder.decode(text, "Cp1252"));
        str = StringUtil.replaceAll(str, "%", "");
        // Tempory measure for setting up Top Bytes
        if (text.length() >= 3) {
            str = StringUtil.appendPrefix(str, text.substring(1, 3));
        }
        str = StringUtil.hexToString(str, 4);

        return str;
    }

    public static String extractKeywordFromSms(String sms) {
        if (sms == null) {
            return null;
        } else if (sms.trim().equals("")) {
            return "";
        }

        // Only a plain space splits the keyword, so text separated by tabs is returned whole. A
        // leading space gives "" because the index is 0.
        int indexOfSpace = -1;
        if ((indexOfSpace = sms.indexOf(' ')) != -1) {
            return sms.substring(0, indexOfSpace);
        }

        return sms;
    }

    /**
     * @param msisdn
     * @return 923xxxxxxxxx
     */
    public static String convertMsisdnTo92Format(String msisdn) {
        // Null throws. For example, "+923001234567", "03001234567" and "00923001234567" all become
        // "923001234567". Other input is only trimmed.
        msisdn = msisdn.trim();

        if (msisdn.startsWith("+")) {
            msisdn = StringUtil.removeStart(msisdn, "+");
        } else if (msisdn.startsWith("03") && msisdn.length() == 11) {
            msisdn = msisdn.replaceFirst("03", "923");
        }

        // This runs after the "+" step, so "+00923…" with 14 characters left is also reduced.
        if (msisdn.startsWith("00923") && msisdn.length() == 14) {
            msisdn = StringUtil.removeStart(msisdn, "00");
        }

        return msisdn;
    }

    /**
     * @param msisdn
     * @return 3xxxxxxxxx (without country code)
     */
    public static String convertMsisdnTo3xxFormat(String msisdn) {
        msisdn = msisdn.trim();

        // "92" is tested before "+92"; neither overlaps the other. For example, "923001234567",
        // "+923001234567" and "03001234567" all become "3001234567".
        if (msisdn.startsWith("92")) {
            msisdn = msisdn.substring(2);
        } else if (msisdn.startsWith("+92")) {
            msisdn = msisdn.substring(3);
        } else if (msisdn.startsWith("03") && msisdn.length() == 11) {
            msisdn = msisdn.substring(1);
        }

        if (msisdn.startsWith("00923") && msisdn.length() == 14) {
            // Removes "0092", e.g. "00923001234567" becomes "3001234567".
            msisdn = msisdn.substring(4);
        }

        return msisdn;
    }

    public static String replaceInvalidCharacters(String messageText) {
        // Each CRLF pair would cost 2 septets in the GSM count; as a single "\n" it costs 1.
        messageText = StringUtil.replaceAll(messageText, "\r\n", "\n");
        return messageText;
    }

    public static void main(String args[]) {

        // Printing Characters Map

        for (Map.Entry<Integer, Integer> entry : charactersMap.entrySet()) {
            int code = entry.getKey();
            char c = (char) code;
            int numBytes = entry.getValue();

            System.out.printf(
                    "ASCII: %d | CHARACTER: %s | Number Of Bytes: %d\n", code,
                    c, numBytes);
        }

        // Sms Count Test
        String str = "123456789 123456789 123456789 123456789 123456789 123456789 123456789 123456789 123456789 123456789 "
                + "123456789 123456789 123456789 123456789 123456789 ";
        // 150 characters doubled gives 300.
        str += str; // 300 Chars

        int length = str.length();
        System.out.println("Length = 300 ? " + (length == 300));

        System.out.println("English Sms Count = 1 ? "
                + (SmsUtil.getCodingBasedMessagesCount("", CODING_7BIT_STRING) == 1));

        // ceil(300 / 153) = 2.
        System.out.println("English Sms Count = 2 ? "
                + (SmsUtil.getCodingBasedMessagesCount(str, CODING_7BIT_STRING) == 2));

        System.out.println("Unicode/UCS2/Urdu Sms Count = 1 ? "
                + (SmsUtil.getCodingBasedMessagesCount("", CODING_UCS2_STRING) == 1));

        // ceil(300 / 67) = 5.
        System.out.println("Unicode/UCS2/Urdu Sms Count = 5 ? "
                + (SmsUtil.getCodingBasedMessagesCount(str, CODING_UCS2_STRING) == 5));

    }
}
