/*
 * Converts raw phone strings into display form, E.164 form or split parts using libphonenumber,
 * with Norway (+47, region NO) as the assumed home. Both format methods first run normalizeNumber,
 * then parse with the caller's default region. On any exception they log it and return the value
 * as far as it got. parsePhoneNumber recognises 10xx prefixes and a trailing 00, and returns a
 * three-element array of region, interchange code and number.
 */
package com.talviro.BroadcastReceiver;

import android.util.Log;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

public class PhoneNumbersUtil {
    private static String TAG = "PhoneNumbersUtil";

    public static String formatNumberForDisplay(String rawNumber, String defaultCountryCode) {
        Log.v(TAG, String.format("formatNumberforDisplay(%s, %s)",rawNumber,defaultCountryCode));
        // Null or empty input is returned unchanged.
        if(rawNumber==null||rawNumber.length()==0){
            return rawNumber;
        }
        String displayNumber = rawNumber;
        try {
            displayNumber = normalizeNumber(rawNumber);
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            Phonenumber.PhoneNumber parsedNumber = phoneUtil.parse(displayNumber, defaultCountryCode);
            // Numbers with country code 47 are shown in national format, and all others in
            // international format.
            displayNumber = phoneUtil.format(parsedNumber, (parsedNumber.getCountryCode() == 47) ? PhoneNumberUtil.PhoneNumberFormat.NATIONAL : PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
            Log.v(TAG, String.format("displayable number '%s'",displayNumber));
        }catch (Exception ex){
            Log.e(TAG, String.format("Failed to format '%s' with country code '%s'",displayNumber, defaultCountryCode), ex);
        }
        return  displayNumber;
    }

    public static  String formatNumberToE164(String rawNumber, String defaultCountryCode){
        Log.v(TAG, String.format("formatNumberToE164(%s, %s)",rawNumber,defaultCountryCode));
        String e164Number = rawNumber;
        if(rawNumber==null||rawNumber.length()==0){
            return e164Number;
        }
        try {
            e164Number = normalizeNumber(rawNumber);
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            Phonenumber.PhoneNumber parsedNumber = phoneUtil.parse(e164Number, defaultCountryCode);
            e164Number = phoneUtil.format(parsedNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
        }catch (Exception ex){
            Log.e(TAG, String.format("Failed to format '%s' with country code '%s'",e164Number, defaultCountryCode), ex);
        }
        Log.v(TAG, String.format("E164 number %s", e164Number));
        return e164Number;
    }

    private static String normalizeNumber(String phoneNumber){
        Log.v(TAG, String.format("normalizeNumber(%s)",phoneNumber));
        // The leading plus is recorded before non-digits are stripped, because stripping removes
        // it.
        boolean hasLeadingPlus = phoneNumber.startsWith("+");
        String digitsOnly = phoneNumber.replaceAll("\\D", "");
        // Digit strings of fewer than 5, or exactly 6 or 7, digits are returned bare, with any
        // plus dropped. For example, "12345678" (8 digits, no plus) becomes "+4712345678", and
        // "+47 12345678" (10 digits, plus) becomes "+4712345678".
        if(digitsOnly.length()>=5 && digitsOnly.length()!=6 && digitsOnly.length()!=7){
            // Five-digit strings get +47 even when a plus was present. Strings of 12 digits that
            // start with 58 get +47 only when they had no plus.
            if(digitsOnly.length() ==5 || ((digitsOnly.length()==8) && !hasLeadingPlus) || ((digitsOnly.length()==12) && digitsOnly.startsWith("58") && !hasLeadingPlus)){
                digitsOnly="+47" + digitsOnly;
            } else {
                if(hasLeadingPlus)digitsOnly="+" + digitsOnly;
            }
        }
        Log.v(TAG, String.format("normalizeNumber(%s) -> '%s'",phoneNumber,digitsOnly));
        return digitsOnly;
    }

    public static String[] parsePhoneNumber(String rawNumber){
        Log.v(TAG, String.format("parsePhoneNumber(%s)",rawNumber));
        String defaultCountryCode ="NO";
        String interchangeCode="";
        String phoneNumber=rawNumber;

        // Strings of 7 characters or fewer, and strings matching no branch, come back as {"NO",
        // "", rawNumber}.
        if(rawNumber != null && rawNumber.length() > 7){
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            // The four characters after "+4710" (indices 5 to 8) become the interchange code, and
            // the rest is the remainder. The length check of more than 8 ensures substring(5,9) is
            // in range.
            if(rawNumber.startsWith("+4710", 0) && rawNumber.length() > 8){
                return parsePhoneNumberWithCC(phoneUtil, "NO", rawNumber.substring(5,9), rawNumber.substring(9));
                /*Norwegian country code detected with leading plus sign.
                * If remainder of phoneNumber does not match any country code
                * then we  will assume that the remainder is a Norwegian number with
                * the leading 0-prefix. Use NO as default country code for those numbers.
                * The assumption can be wrong when dialing numbers in other countries
                * not using the +00 prefix:
                *   e.g.:   USA     +1
                *           Perú    +51 */
            } else if(rawNumber.startsWith("10", 0)){
                // Example: "1012340046123456" gives interchange "1234" and remainder "0046123456".
                // That remainder resolves to the region for code 46 with number "123456".
                return parsePhoneNumberWithCC(phoneUtil, "NO", rawNumber.substring(2,6), rawNumber.substring(6));
                /* Norwegian country code detected, probably a 10xx-call format
                 * If remainder of phoneNumber does not match any country code
                 * then we  will assume that the remainder is a Norwegian number with
                 * the leading 0-prefix */
            } else if(rawNumber.startsWith("+", 0) && rawNumber.endsWith("00")){
                try {
                    Phonenumber.PhoneNumber parsetDialedNumber = phoneUtil.parse(rawNumber.substring(0, rawNumber.length() - 2), "NO");
                    if (phoneUtil.isPossibleNumber(parsetDialedNumber)) {
                        phoneNumber = phoneUtil.format(parsetDialedNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
                    }
                }catch (Exception ex){
                    Log.e(TAG, String.format("Failed to parse '%s' with country code '%s'", rawNumber, defaultCountryCode), ex);
                }
            }
        }
        return new String[]{defaultCountryCode, interchangeCode, phoneNumber};

    }

    /**
     * Returns {region, interchangeCode, number}. The region comes from the first supported calling
     * code whose "00" prefix starts the remainder, and that prefix is then removed from the
     * number.
     */
    static  String[] parsePhoneNumberWithCC(PhoneNumberUtil phoneUtil, String defaultCountryCode, String interchangeCode, String remainingPhoneNumber){
        // Remainders of 4 characters or fewer, or not starting with "00", fall through and keep
        // the given default region.
        if(remainingPhoneNumber.length() > 4){
            if(remainingPhoneNumber.startsWith("00", 0)) {
                for (Integer countryCode : phoneUtil.getSupportedCallingCodes()) {
                    String prefix = "00" + countryCode;
                    if (remainingPhoneNumber.startsWith(prefix, 0)) {
                        return new String[]{phoneUtil.getRegionCodeForCountryCode(countryCode), interchangeCode, remainingPhoneNumber.substring(prefix.length())};
                    }
                }
            }
        }
        return new String[]{defaultCountryCode, interchangeCode, remainingPhoneNumber};
    }
}
