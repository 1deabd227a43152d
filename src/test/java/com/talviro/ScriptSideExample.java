/*
 * Prints, in one Robolectric test method, what three parts produce for fixed inputs. First come
 * PhoneNumbersUtil's formats of one number for region NO. Next, any log lines the stub Runtime
 * writes while a dialog handles a back key press. Last, the contacts ContactsTask reads back after
 * rows for two contacts are inserted into ContactsProviderStub. The main looper is idled after the
 * dialog is shown and after initContacts, so work posted to the main thread runs before the next
 * step.
 */
package com.talviro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.view.KeyEvent;

import com.pelmeria.gen.android.app.Dialog_vendor_2_557369_DialogImpl;
import com.talviro.BroadcastReceiver.PhoneNumbersUtil;
import com.talviro.stubs.ContactsProviderStub;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Example, not part of the test run: the calls the app's JavaScript half makes to the Java classes
 * (number formats, the script-extended Dialog, the phone's contacts).
 * mvn test -Dtest=ScriptSideExample -Dnumber=+4722334455
 */
@RunWith(RobolectricTestRunner.class)
public class ScriptSideExample {

    @Test
    public void run() throws Exception {
        // Without a number system property the default is used; "NO" is then the region given to
        // both formatters.
        String number = System.getProperty("number", "+4722334455");
        System.out.println("display: " + PhoneNumbersUtil.formatNumberForDisplay(number, "NO"));
        System.out.println("E.164:   " + PhoneNumbersUtil.formatNumberToE164(number, "NO"));
        System.out.println("parsed:  " + Arrays.toString(PhoneNumbersUtil.parsePhoneNumber(number)));

        // setup() takes the activity through create, start and resume, so it can host a dialog and
        // supply getCacheDir below.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Dialog_vendor_2_557369_DialogImpl dialog = new Dialog_vendor_2_557369_DialogImpl(activity);
        dialog.show();
        // Runs the tasks posted to the main looper so the dialog is showing before key events
        // reach it.
        shadowOf(Looper.getMainLooper()).idle();
        // A full press is sent, down then up; handling the down event alone would not complete the
        // back key.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The stub Runtime logs every callJSMethod under the tag "Runtime" and returns null, so
        // each line printed here is one call that was forwarded.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Runtime")) {
            System.out.println("runtime received: " + item.msg);
        }

        // The phone's contacts, as a user added them.
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        File photo = new File(activity.getCacheDir(), "ola.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String olaPhoto = Uri.fromFile(photo).toString();
        // Two name rows for one contact, one holding only a given name and one a family name, with
        // null where a part is absent.
        ContactRows.insert(activity, 1, "Ola Nordmann", olaPhoto, StructuredName.CONTENT_ITEM_TYPE, "Ola Nordmann", "Ola");
        ContactRows.insert(activity, 1, "Ola Nordmann", olaPhoto, StructuredName.CONTENT_ITEM_TYPE, "Ola Nordmann", null, "Nordmann");
        // The same number in two writings; the stub's phone lookup compares with
        // PhoneNumberUtils.compare, so either form finds contact 1. The types "2", "3" and "0"
        // equal Phone.TYPE_MOBILE, TYPE_WORK and TYPE_CUSTOM.
        ContactRows.insert(activity, 1, "Ola Nordmann", olaPhoto, Phone.CONTENT_ITEM_TYPE, "+47 912 34 567", "2");
        ContactRows.insert(activity, 1, "Ola Nordmann", olaPhoto, Phone.CONTENT_ITEM_TYPE, "+4791234567", "3");
        // Only the custom type carries its own label, here "Cabin".
        ContactRows.insert(activity, 1, "Ola Nordmann", olaPhoto, Phone.CONTENT_ITEM_TYPE, "22 33 44 55", "0", "Cabin");
        ContactRows.insert(activity, 1, "Ola Nordmann", olaPhoto, Email.CONTENT_ITEM_TYPE, "ola@example.com", "1");
        ContactRows.insert(activity, 1, "Ola Nordmann", olaPhoto, StructuredPostal.CONTENT_ITEM_TYPE,
                "Storgata 1, 0155 Oslo", "2", null, "Storgata 1", null, null, "Oslo", null, "0155", "Norway");
        String unreadable = "content://com.android.contacts/contacts/2/photo";
        ContactRows.insert(activity, 2, "Kari Hansen", unreadable, StructuredName.CONTENT_ITEM_TYPE, "Kari Hansen", "Kari", "Hansen");
        ContactRows.insert(activity, 2, "Kari Hansen", unreadable, Email.CONTENT_ITEM_TYPE, "kari@work.example", "2");

        // The callback prints each contact with its numbers, e-mails and addresses, labels in
        // brackets, which shows how the duplicate numbers and split names were merged.
        ContactsTask.initContacts(activity, contacts -> {
            for (ContactsTask.Contact contact : contacts) {
                // The photo is printed only as present or absent, since the bitmap is blank.
                System.out.println("contact " + contact.id + ": " + contact.name.getName() + ", photo: " + (contact.photo != null ? "yes" : "no"));
                for (ContactsTask.PhoneNumber phone : contact.phoneNumbers) System.out.println("  number " + phone.value + " (" + phone.label + ")");
                for (ContactsTask.Email email : contact.emailAddresses) System.out.println("  e-mail " + email.value + " (" + email.label + ")");
                for (ContactsTask.Address address : contact.postalAddresses) System.out.println("  address " + address.location + " (" + address.label + ")");
            }
        }).get();
        // Lets a callback that initContacts posted to the main looper run before the test method
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
