/*
 * Checks how ContactsTask.initContacts turns the contacts provider's data rows into Contact
 * objects. Rows are grouped by contact id and ordered by name, phone numbers are normalised and
 * deduplicated, and type codes become labels. Postal rows become locations, and photos are read
 * from their URI. Each test inserts rows through ContactRows into ContactsProviderStub, then loads
 * them through initContacts and the main looper.
 */
package com.talviro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import com.talviro.stubs.ContactsProviderStub;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactsTaskTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
    }

    @Test
    public void initContactsHandsTheContactsToTheCallerInNameOrder() throws Exception {
        // A real PNG file in the cache directory gives a photo URI that can be opened, unlike the
        // content URI in the unreadable-photo test.
        File photo = new File(app.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String photoUri = Uri.fromFile(photo).toString();
        // The rows are inserted out of order and mixed by kind, with contact 7's phone row first.
        // In a phone row DATA1 is the number and DATA2 its type code.
        ContactRows.insert(app, 7, "Per Berg", photoUri, Phone.CONTENT_ITEM_TYPE, "+47 912 34 567", "2");
        ContactRows.insert(app, 3, "anne Li", null, Email.CONTENT_ITEM_TYPE, "anne@example.com", "1");
        ContactRows.insert(app, 7, "Per Berg", photoUri, StructuredName.CONTENT_ITEM_TYPE, "Per Berg", "Per", "Berg");
        // The lower-case "anne Li" still sorts before "Per Berg", so upper case does not come
        // first in the name order.
        ContactRows.insert(app, 3, "anne Li", null, StructuredName.CONTENT_ITEM_TYPE, "anne Li", "anne", "Li");

        ContactsTask.Contact[] contacts = load();

        assertEquals(2, contacts.length);
        assertEquals(3, contacts[0].id);
        assertEquals("anne Li", contacts[0].name.getName());
        assertEquals("anne@example.com", contacts[0].emailAddresses.get(0).value);
        assertNull(contacts[0].photo);
        assertEquals(7, contacts[1].id);
        assertEquals("Per Berg", contacts[1].name.getName());
        // +47 912 34 567 is stored with its spaces removed as +4791234567, and type 2 gives
        // MOBILE.
        assertEquals("+4791234567", contacts[1].phoneNumbers.get(0).value);
        assertEquals("MOBILE", contacts[1].phoneNumbers.get(0).label);
        assertNotNull(contacts[1].photo);
        assertEquals(photoUri, contacts[1].photoUri);
    }

    @Test
    public void aSecondNameRowOnlyFillsBlankParts() throws Exception {
        ContactRows.insert(app, 1, "Ola", null, StructuredName.CONTENT_ITEM_TYPE, "Ola", "Ola", null);
        // The first name row sets Ola with no family name. The second row fills only the blank
        // family name, Nordmann, and its Ole does not replace Ola.
        ContactRows.insert(app, 1, "Ola", null, StructuredName.CONTENT_ITEM_TYPE, "Ola", "Ole", "Nordmann");

        assertEquals("Ola Nordmann", load()[0].name.getName());
    }

    @Test
    public void aRepeatedNumberIsDroppedAndTheFirstLabelKept() throws Exception {
        ContactRows.insert(app, 1, "Ola", null, Phone.CONTENT_ITEM_TYPE, "+47 22-33-44-55", "3");
        // Both rows normalise to +4722334455, so the second is dropped and the first row's type 3
        // gives WORK.
        ContactRows.insert(app, 1, "Ola", null, Phone.CONTENT_ITEM_TYPE, "+4722334455", "1");

        ContactsTask.Contact contact = load()[0];
        assertEquals(1, contact.phoneNumbers.size());
        assertEquals("WORK", contact.phoneNumbers.get(0).label);
    }

    @Test
    public void typeCodesGiveLabelsAndZeroTheCustomLabel() throws Exception {
        // A type of 0 takes its label from DATA3, Cabin and Union here. Each kind has its own
        // codes, so 17 gives WORK_MOBILE for a phone, 4 gives MOBILE for an email and 3 gives
        // OTHER for a postal row.
        ContactRows.insert(app, 1, "Ola", null, Phone.CONTENT_ITEM_TYPE, "22334455", "17");
        ContactRows.insert(app, 1, "Ola", null, Phone.CONTENT_ITEM_TYPE, "91234567", "0", "Cabin");
        ContactRows.insert(app, 1, "Ola", null, Email.CONTENT_ITEM_TYPE, "ola@example.com", "4");
        ContactRows.insert(app, 1, "Ola", null, Email.CONTENT_ITEM_TYPE, "ola@union.example", "0", "Union");
        ContactRows.insert(app, 1, "Ola", null, StructuredPostal.CONTENT_ITEM_TYPE, "Storgata 1", "3");

        ContactsTask.Contact contact = load()[0];
        assertEquals("WORK_MOBILE", contact.phoneNumbers.get(0).label);
        assertEquals("Cabin", contact.phoneNumbers.get(1).label);
        assertEquals("MOBILE", contact.emailAddresses.get(0).label);
        assertEquals("Union", contact.emailAddresses.get(1).label);
        assertEquals("OTHER", contact.postalAddresses.get(0).label);
    }

    @Test
    public void postalAddressReadsStreetCityAndPostcode() throws Exception {
        // DATA1 formatted, DATA2 type, DATA3 label, DATA4 street, DATA5 PO box, DATA6 neighbourhood,
        // DATA7 city, DATA8 region, DATA9 postcode, DATA10 country.
        ContactRows.insert(app, 1, "Ola", null, StructuredPostal.CONTENT_ITEM_TYPE,
                "Storgata 1, 0155 Oslo", "2", null, "Storgata 1", null, null, "Oslo", "Oslo", "0155", "Norway");
        ContactRows.insert(app, 1, "Ola", null, StructuredPostal.CONTENT_ITEM_TYPE,
                "Bergen", "1", null, null, null, null, "Bergen", null, null, null);

        ContactsTask.Contact contact = load()[0];
        // The location joins street, then city and postcode, as in "Storgata 1, Oslo 0155". The
        // formatted DATA1 and the region are not used, and the country is kept apart.
        assertEquals("Storgata 1, Oslo 0155", contact.postalAddresses.get(0).location.toString());
        assertEquals("Norway", contact.postalAddresses.get(0).location.country);
        assertEquals("WORK", contact.postalAddresses.get(0).label);
        // A row with only a city gives a location string that is just the city.
        assertEquals("Bergen", contact.postalAddresses.get(1).location.toString());
    }

    @Test
    public void aContactWhosePhotoCannotBeReadIsKeptWithoutOne() throws Exception {
        // The photo URI points at a content row the provider cannot open, yet the contact and its
        // number are still returned.
        ContactRows.insert(app, 1, "Ola", "content://com.android.contacts/contacts/1/photo", Phone.CONTENT_ITEM_TYPE, "22334455", "1");

        ContactsTask.Contact contact = load()[0];
        assertNull(contact.photo);
        assertEquals("22334455", contact.phoneNumbers.get(0).value);
    }

    /** As the script side calls it: the task runs in the background and answers on the main looper. */
    private ContactsTask.Contact[] load() throws Exception {
        AtomicReference<ContactsTask.Contact[]> received = new AtomicReference<>();
        // get() waits for the background task to finish, and the idle then delivers the result it
        // posted to the main looper.
        ContactsTask.initContacts(app, received::set).get();
        shadowOf(Looper.getMainLooper()).idle();
        return received.get();
    }
}
