/*
 * Checks PhoneNumbersUtil with Norway as the default region. It covers display forms, E.164 forms,
 * and how parsePhoneNumber splits a dialled number into region, a code taken off the front, and
 * the remaining number.
 */
package com.talviro.BroadcastReceiver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhoneNumbersUtilTest {

    @Test
    public void formatsForDisplayNationalForNorwayAndInternationalOtherwise() {
        assertEquals("22 33 44 55", PhoneNumbersUtil.formatNumberForDisplay("+4722334455", "NO"));
        // A number from another country keeps its international form.
        assertEquals("+1 202-555-0123", PhoneNumbersUtil.formatNumberForDisplay("+12025550123", "NO"));
    }

    @Test
    public void formatsToE164WithTheNorwegianNormalizingRules() {
        assertEquals("+4722334455", PhoneNumbersUtil.formatNumberToE164("22 33 44 55", "NO"));
        // A five-digit number also gets +47, and 58 followed by ten digits stays whole under +47.
        assertEquals("+4712345", PhoneNumbersUtil.formatNumberToE164("12345", "NO"));
        // A number that already starts with + keeps its own country code and loses its spaces.
        assertEquals("+12345678", PhoneNumbersUtil.formatNumberToE164("+12 34 56 78", "NO"));
        assertEquals("+47581234567890", PhoneNumbersUtil.formatNumberToE164("581234567890", "NO"));
    }

    @Test
    public void returnsNullAndEmptyInputUnchanged() {
        assertNull(PhoneNumbersUtil.formatNumberForDisplay(null, "NO"));
        assertEquals("", PhoneNumbersUtil.formatNumberForDisplay("", "NO"));
        assertNull(PhoneNumbersUtil.formatNumberToE164(null, "NO"));
        assertEquals("", PhoneNumbersUtil.formatNumberToE164("", "NO"));
        // A null number parses to region NO, an empty code and a null number.
        assertArrayEquals(new String[]{"NO", "", null}, PhoneNumbersUtil.parsePhoneNumber(null));
    }

    @Test
    public void splitsTheInterchangeCodeOffDialledNumbers() {
        // After 47 come 10, the four-digit code 1234, then 0046 and a Swedish number, so the
        // region becomes SE. The same prefix with no +47 in front keeps region NO.
        assertArrayEquals(new String[]{"SE", "1234", "701234567"},
                PhoneNumbersUtil.parsePhoneNumber("+471012340046701234567"));
        assertArrayEquals(new String[]{"NO", "1234", "22334455"},
                PhoneNumbersUtil.parsePhoneNumber("10123422334455"));
        // Without the 10 prefix nothing is split off, and +4710123 is left whole.
        assertArrayEquals(new String[]{"NO", "", "1234567"}, PhoneNumbersUtil.parsePhoneNumber("1234567"));
        assertArrayEquals(new String[]{"NO", "", "+4710123"}, PhoneNumbersUtil.parsePhoneNumber("+4710123"));
    }

    @Test
    public void dropsTheTrailing00OfAnInternationalNumber() {
        // The trailing 00 is removed from +472233445500, leaving +4722334455.
        assertArrayEquals(new String[]{"NO", "", "+4722334455"}, PhoneNumbersUtil.parsePhoneNumber("+472233445500"));
    }
}
