/*
 * Checks user text against fixed regular expressions for entity names and email addresses. It also
 * rewrites text by replacing special characters or by URL-encoding it. Null input is invalid for
 * both validators and comes back unchanged from both rewriters.
 */
package com.fenlatro.mobile.tripjournal.common;

import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextInputValidator {
    // characters to apply the \\ before them: <([{\^-=$!|]})?*+.>
    private static final String ENTITY_NAME_PATTERN = "([0-9a-zA-Z\\_\\s\\@\\&\\'])+";
    private static final String MAIL_PATTERN = "^[A-Za-z0-9.%_+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,}$";
    private static final String ENTITY_NAME_SPECIAL_CHARS_REPLACEMENT = "_";
    /**
     * Matches any character other than a letter, digit, underscore or whitespace; for example
     * Trip#1! becomes Trip_1_.
     */
    private static final String ENTITY_NAME_SPECIAL_CHARS_PATTERN = "[^0-9\\s\\w]";
    

    /**
     * Validates the ENTIRE given textInput agains: ENTITY_NAME_PATTERN
     * 
     * @param textInput
     *            user inputed text
     * @return true if the text is valid, false otherwise
     */

    public static boolean validateTextInput(String textInput) {
        if (textInput != null) {
            final Pattern pattern = Pattern.compile(ENTITY_NAME_PATTERN);
            final Matcher matcher = pattern.matcher(textInput);
            // matches requires the whole input to fit, so one disallowed character, such as the #
            // in Trip#1, fails it; an empty string fails too.
            if (matcher.matches()) {
                return true;
            }
        }
        return false;
    }

    public static String replaceEntityNameSpecialChars(String entityName) {
        return entityName != null ? entityName.replaceAll(ENTITY_NAME_SPECIAL_CHARS_PATTERN, ENTITY_NAME_SPECIAL_CHARS_REPLACEMENT) : entityName;
    }

    public static String htmlEncode(String textInput) {
        if (textInput != null) {
           
            textInput = textInput.replace(">", ENTITY_NAME_SPECIAL_CHARS_REPLACEMENT);
            textInput = textInput.replace("<", ENTITY_NAME_SPECIAL_CHARS_REPLACEMENT);
            try {
                // After angle brackets become underscores, URLEncoder turns spaces into + and
                // escapes the rest, so a<b c becomes a_b+c; on failure the replaced text is
                // returned unencoded.
                textInput = URLEncoder.encode(textInput, "UTF-8");
            } catch (Exception e) {
                LoggingUtil.e("URLEncoder", "Encoder not supported.", e);
            }
        }
        return textInput;
    }

    public static boolean validateEmailAddress(String emailAddress) {
        if (emailAddress != null) {
            final Pattern pattern = Pattern.compile(MAIL_PATTERN);
            final Matcher matcher = pattern.matcher(emailAddress);
            if (matcher.matches()) {
                return true;
            }
        }
        return false;

    }

}
