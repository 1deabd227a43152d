/*
 * Loads the device's contacts on a background thread and hands them back as an array of Contact
 * objects through a callback. One query reads email, phone, structured-name and postal rows from
 * the contacts Data table, sorted by lower-cased display name. Rows are grouped by contact ID into
 * a single Contact, each with an optional half-size photo. The nested Email, Name, PhoneNumber and
 * Address classes each parse the current cursor row by fixed column position, so they depend on
 * the order of the projection in loadContacts.
 */
package com.talviro;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The result type is the array that doInBackground builds off the main thread and that
 * onPostExecute passes on to the delegate.
 */
public class ContactsTask extends AsyncTask<Void, Void, ContactsTask.Contact[]>{

    /**
     * Implemented by the caller to receive the loaded contacts once the background load finishes.
     */
    public static interface AsyncResponse {
        void processFinish(Contact[] contacts);
    }


    /**
     * Tag for the timing line written to the debug log at the end of loadContacts.
     */
    static String TAG = "ContactsTask";
    private Context mContext;
    /**
     * May stay null, in which case the loaded contacts are discarded.
     */
    private AsyncResponse delegate = null;

    /**
     * Creates the task and starts it at once, returning the running task. An AsyncTask can be
     * executed only once, so each load needs a new instance made through this method or the
     * constructor.
     */
    public static ContactsTask initContacts(Context context, AsyncResponse delegate){
        ContactsTask task = new ContactsTask(context, delegate);
        task.execute();
        return task;
    }

    /**
     * Runs the whole query, photo decoding and grouping on the AsyncTask worker thread.
     */
    @Override
    protected Contact[] doInBackground(Void... voids) {
        return loadContacts();
    }

    /**
     * Runs on the main thread after doInBackground returns, so the delegate gets the array on the
     * thread that may update UI.
     */
    @Override
    protected void onPostExecute(Contact[] contacts)  {
        if (delegate != null) delegate.processFinish(contacts);
    }

    public ContactsTask(Context context, AsyncResponse delegate){
        this.mContext = context;
        this.delegate = delegate;
    }


    private Contact[] loadContacts() {

        // Keyed by contact ID so rows for the same person merge into one Contact. Insertion order
        // is kept, so the returned array follows the order in which each contact first appears in
        // the name-sorted cursor.
        Map<Integer, Contact> contactMap = new LinkedHashMap<Integer, Contact>();

        // The nested parsers read columns by index, and this order fixes them. Index 4 is the
        // generic DATA1 column, 5 and 6 are the type and custom label, and 7 to 13 are DATA4 to
        // DATA10. Inserting or reordering an entry here shifts every parser's fields.
        String[] projection = new String[] {
                ContactsContract.Data.CONTACT_ID,
                ContactsContract.Data.DISPLAY_NAME,
                ContactsContract.Data.PHOTO_THUMBNAIL_URI,
                ContactsContract.Data.MIMETYPE,
                ContactsContract.CommonDataKinds.Email.DATA,
                ContactsContract.CommonDataKinds.Email.TYPE,
                ContactsContract.CommonDataKinds.Email.LABEL,
                ContactsContract.Data.DATA4,
                ContactsContract.Data.DATA5,
                ContactsContract.Data.DATA6,
                ContactsContract.Data.DATA7,
                ContactsContract.Data.DATA8,
                ContactsContract.Data.DATA9,
                ContactsContract.Data.DATA10
        };

        // Start time for the elapsed-time figure logged after the cursor is closed.
        long startMillis = System.currentTimeMillis();

        // now we already have the column names, so call android's cursor
        Cursor contactCursor = null;

        long totalBytesLoaded = 0;


        // Selects only the four MIME types matched in the loop below. Rows of any other kind are
        // not returned, and the sort is case-insensitive by display name.
        contactCursor = this.mContext.getContentResolver().query(
                ContactsContract.Data.CONTENT_URI,
                projection,
                ContactsContract.Data.MIMETYPE + " = ? OR " + ContactsContract.Data.MIMETYPE + " = ? OR " + ContactsContract.Data.MIMETYPE + " = ? OR " + ContactsContract.Data.MIMETYPE + " = ?",
                new String[] {
                        ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE
                },
                "lower(" + ContactsContract.Data.DISPLAY_NAME + ")");

        try {
            if (contactCursor != null) {
                // Looked up by name because these three columns are shared by every row kind,
                // unlike the DATA columns the parsers read by position.
                int idIndex = contactCursor.getColumnIndex(ContactsContract.Data.CONTACT_ID);
                int imageIndex = contactCursor.getColumnIndex(ContactsContract.Data.PHOTO_THUMBNAIL_URI);
                int mimeTypeIndex = contactCursor.getColumnIndex(ContactsContract.Data.MIMETYPE);

                while(contactCursor.moveToNext()) {
                    int contactID = contactCursor.getInt(idIndex);
                    String imagePath = contactCursor.getString(imageIndex);
                    String mimeType = contactCursor.getString(mimeTypeIndex);



                    // The first row seen for a contact creates its Contact and decodes its photo,
                    // and later rows only add details to it.
                    Contact contact = contactMap.get(contactID);

                    if (null == contact) {
                        Bitmap bmap = null;

                        // Any failure here leaves the contact without a photo. This covers a null
                        // thumbnail URI, which makes Uri.parse throw, and a null result from
                        // decodeStream, which makes getByteCount throw.
                        try {
                            InputStream inputstream = this.mContext.getContentResolver().openInputStream(Uri.parse(imagePath));
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // A sample size of 2 halves the width and height, so a 96x96 thumbnail
                            // decodes as 48x48 with a quarter of the pixels.
                            options.inSampleSize = 2;
                            options.inJustDecodeBounds = false;
                            try {
                                bmap = BitmapFactory.decodeStream(inputstream, null, options);
                                // Only counted for the debug log, as the in-memory size of all
                                // decoded photos.
                                totalBytesLoaded += bmap.getByteCount();
                            }
                            finally {
                                if (inputstream != null) {
                                    inputstream.close();
                                }
                            }
                        } catch (Exception e) {
                            // photo missing or unreadable: the contact is kept without one
                            bmap = null;
                        }

                        contact = new Contact(contactID, bmap, imagePath);
                        contactMap.put(contactID, contact);
                    }

                    // Each row adds only to the list or field that matches its MIME type, and
                    // several rows of one type accumulate on the same contact.
                    if (mimeType.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)){
                        contact.emailAddresses.add(new Email(contactCursor));
                    }else if(mimeType.equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {
                        // A contact can have more than one structured-name row. The first becomes
                        // the name, and later ones only fill its blank given, middle, family or
                        // display-name parts.
                        Name name = new Name(contactCursor);
                        if (contact.name == null) {
                            contact.name = name;
                        } else {
                            contact.name.merge(name);
                        }
                    }else if(mimeType.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {

                        PhoneNumber phone = new PhoneNumber(contactCursor);

                        // Phone numbers are compared after PhoneNumber strips formatting, so "555
                        // 0100" and "555-0100" count as one, and only the first of them is kept
                        // with its label.
                        boolean phoneAlreadyPresent = false;
                        for (PhoneNumber phoneNumber : contact.phoneNumbers) {
                            if (phoneNumber.value != null && phoneNumber.value.equals(phone.value)) {
                                phoneAlreadyPresent = true;
                                break;
                            }
                        }

                        if (phoneAlreadyPresent == false) {
                            contact.phoneNumbers.add(phone);
                            continue;
                        }
                    }else if (mimeType.equals(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)) {
                        // Postal rows are not deduplicated, so two identical addresses both
                        // appear.
                        Address address = new Address(contactCursor);
                        contact.postalAddresses.add(address);
                    }
                }

            }
        } finally {
            // Closed in finally so the cursor is released even if a parser throws, for example on
            // a non-numeric type column.
            if (contactCursor != null) {
                contactCursor.close();
            }
        }

        long stopMillis = System.currentTimeMillis();
        long diffMillis = stopMillis - startMillis;
        // For example, 1530 ms is logged as "1.53s || 1530 ms".
        Log.d(TAG, contactMap.size() + " contacts loaded in: "
                + ((float)(diffMillis / 1000.0))
                + "s || "
                + diffMillis
                + " ms, byte count = " + totalBytesLoaded);

        // Returns an empty array, not null, when the cursor is null or has no matching rows.
        return contactMap.values().toArray(new Contact[0]);
    }

    /**
     * One person gathered from several Data rows. The lists are never null, but name stays null if
     * the contact has no structured-name row.
     */
    public static class Contact {

        public int id;
        public String photoUri;
        public Bitmap photo;
        public Name name;
        public ArrayList<Email> emailAddresses = new ArrayList<>();
        public ArrayList<Address> postalAddresses = new ArrayList<>();

        public ArrayList<PhoneNumber> phoneNumbers;

        public Contact(int id, Bitmap photo, String photoUri) {
            this.phoneNumbers = new ArrayList<>();

            this.id = id;
            // A missing thumbnail URI is stored as an empty string, so photoUri is never null even
            // when photo is.
            this.photoUri = photoUri == null ? "" : photoUri;

            this.photo = photo;
        }
    }

    public static class Email{
        public String value;
        public String label;

        /**
         * Reads the address from index 4 and the type and custom label from indexes 5 and 6 of the
         * current row.
         */
        public Email(Cursor cursor) {
            this.label = getEmailType(cursor.getString(5), cursor.getString(6));
            this.value = cursor.getString(4);
        }

        String getEmailType(String type, String customLabel) {
            if (type == null || type.trim().isEmpty()) {
                return "";
            }
            // A blank type gives "", 0 means a custom type whose label comes from customLabel
            // (which may be null), and 1 to 4 follow the email type constants. A non-numeric type
            // throws NumberFormatException, which this method does not catch.
            int typeCode = Integer.parseInt(type, 10);
            if (typeCode == ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM) {
                return customLabel;
            }
            if (typeCode == ContactsContract.CommonDataKinds.Email.TYPE_HOME) {
                return KnownLabel.HOME;
            }
            if (typeCode == ContactsContract.CommonDataKinds.Email.TYPE_WORK) {
                return KnownLabel.WORK;
            }
            if (typeCode == ContactsContract.CommonDataKinds.Email.TYPE_OTHER) {
                return KnownLabel.OTHER;
            }
            if (typeCode != ContactsContract.CommonDataKinds.Email.TYPE_MOBILE) {
                return "";
            }
            return KnownLabel.MOBILE;
        }
    }
    /**
     * One postal-address row, holding a label and its parts.
     */
    public static class Address{
        public String label;
        public AddressLocation location;

        /**
         * Fields come from DATA1 (formatted address), DATA4 (street), DATA7 to DATA10 (city,
         * region, postcode, country) and the type and label at 5 and 6. The country code is always
         * the empty string here.
         */
        public Address(Cursor cursor){
            this.label = getAddressType(cursor.getString(5), cursor.getString(6));
            this.location = new AddressLocation(
                    cursor.getString(7),
                    cursor.getString(10),
                    cursor.getString(11),
                    cursor.getString(12),
                    cursor.getString(13),
                    "",
                    cursor.getString(4));

        }

        /**
         * Follows the same rules as the email version. A blank type gives "", custom returns the
         * raw label, and any code other than custom, home, work or other maps to "".
         */
        public String getAddressType(String type, String customLabel) {
            if (type == null || type.trim().isEmpty()) {
                return "";
            }
            int typeCode = Integer.parseInt(type, 10);
            if (typeCode == ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM) {
                return customLabel;
            }
            if (typeCode == ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME) {
                return KnownLabel.HOME;
            }
            if (typeCode == ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK) {
                return KnownLabel.WORK;
            }
            if (typeCode != ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER) {
                return "";
            }
            return KnownLabel.OTHER;
        }
    }
    /**
     * Plain holder for address parts. Any of them can be null except countryCode as set by
     * Address.
     */
    public static class AddressLocation {
        public String street, city, state, postalCode, country, countryCode, formatted;
        public AddressLocation(String street, String city, String state, String postalCode, String country, String countryCode, String formatted){
            this.street = street;
            this.city = city;
            this.state = state;
            this.postalCode = postalCode;
            this.country = country;
            this.countryCode = countryCode;
            this.formatted = formatted;
        }

        @Override
        public String toString() {
            // Builds "street, city postcode", leaving out missing parts. For example, street "1
            // Main St", city "Springfield" and a null postcode give "1 Main St, Springfield", and
            // with only a postcode "12345" the result is "12345".
            String ret = "";
            ret += ((city != null ? city : "") + " " + (postalCode != null ? postalCode : "")).trim();
            if(street != null){
                if(!ret.isEmpty()){
                    ret = street + ", " + ret;
                }else{
                    ret = street;
                }
            }
            return ret;
        }
    }
    /**
     * Name parts from a structured-name row, plus its phonetic parts.
     */
    public static class Name{
        public String given, middle, family, prefix, suffix, displayname;

        public NamePhonetic phonetic;

        /**
         * Indexes follow DATA1 to DATA6 of a structured-name row: display name at 4, given 5,
         * family 6, prefix 7, middle 8 and suffix 9.
         */
        public Name(Cursor cursor) {
            this.given = cursor.getString(5);
            this.middle = cursor.getString(8);
            this.family = cursor.getString(6);
            this.prefix = cursor.getString(7);
            this.suffix = cursor.getString(9);
            this.displayname = cursor.getString(4);

            this.phonetic = new NamePhonetic(cursor);
        }

        /**
         * Joins first and last name and trims, so a missing half leaves no stray space.
         */
        public String getName(){
            return (getFirstName() + " " + getLastName()).trim();
        }

        /**
         * Falls back to the display name only when given, middle and family are all blank. For
         * example, with those three null and displayname "Ana Ruiz", it returns "Ana Ruiz", and
         * getName returns the same.
         */
        public String getFirstName() {
            String name = (getField(this.given) + " " + getField(this.middle)).trim();
            if (!name.isEmpty() || this.displayname == null || !getLastName().isEmpty()) {
                return name;
            }
            return this.displayname;
        }

        public String getLastName() {
            return getField(this.family);
        }

        /**
         * Only fills parts that are blank here and present in other, trimming the copied value.
         * Existing values are never overwritten, and prefix, suffix and phonetic parts are not
         * merged.
         */
        public void merge(Name other) {
            if (other.given != null && getField(this.given).isEmpty()) {
                this.given = other.given.trim();
            }
            if (other.middle != null && getField(this.middle).isEmpty()) {
                this.middle = other.middle.trim();
            }
            if (other.family != null && getField(this.family).isEmpty()) {
                this.family = other.family.trim();
            }
            if (other.displayname != null && getField(this.displayname).isEmpty()) {
                this.displayname = other.displayname.trim();
            }
        }


        private String getField(String value) {
            return value != null ? value.trim() : "";
        }
    }
    /**
     * Phonetic given, middle and family names from DATA7 to DATA9 of the same structured-name row.
     */
    public static class NamePhonetic {
        public String given, middle, family;

        public NamePhonetic(Cursor cursor){
            this.given = cursor.getString(10);
            this.middle = cursor.getString(11);
            this.family = cursor.getString(12);
        }
    }

    public static class PhoneNumber {
        public String label;
        public String value;

        /**
         * Reads the type and custom label from indexes 5 and 6 and the number from index 4.
         */
        public PhoneNumber(Cursor cursor){
            this.label = getPhoneType(cursor.getString(5), cursor.getString(6));

            String number = cursor.getString(4);
            // Keeps the first character as it is and removes every non-digit after it. For
            // example, "+1 (555) 010-0000" becomes "+15550100000". A null number becomes "", which
            // the duplicate check in loadContacts then skips as a match target.
            this.value = number != null ? number.replaceAll("(?!^+)\\D", "") : "";
        }

        String getPhoneType(String type, String customLabel) {
            if (type == null || type.trim().isEmpty()) {
                return "";
            }

            // A non-numeric type throws NumberFormatException here and ends the whole load, since
            // loadContacts does not catch it. Unlisted codes give "".
            switch (Integer.parseInt(type, 10)) {
                case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM:
                    return customLabel;
                case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                    return KnownLabel.HOME;
                case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                    return KnownLabel.MOBILE;
                case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                    return KnownLabel.WORK;
                case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
                    return KnownLabel.FAX_WORK;
                case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
                    return KnownLabel.FAX_HOME;
                case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
                    return KnownLabel.PAGER;
                case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
                    return KnownLabel.OTHER;
                case ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK:
                    return KnownLabel.CALLBACK;
                case ContactsContract.CommonDataKinds.Phone.TYPE_CAR:
                    return KnownLabel.CAR;
                case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
                    return KnownLabel.COMPANY_MAIN;
                case ContactsContract.CommonDataKinds.Phone.TYPE_ISDN:
                    return KnownLabel.ISDN;
                case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN:
                    return KnownLabel.MAIN;
                case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX:
                    return KnownLabel.OTHER_FAX;
                case ContactsContract.CommonDataKinds.Phone.TYPE_RADIO:
                    return KnownLabel.RADIO;
                case ContactsContract.CommonDataKinds.Phone.TYPE_TELEX:
                    return KnownLabel.TELEX;
                case ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD:
                    return KnownLabel.TTY_TDD;
                case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
                    return KnownLabel.WORK_MOBILE;
                case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER:
                    return KnownLabel.WORK_PAGER;
                case ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT:
                    return KnownLabel.ASSISTANT;
                case ContactsContract.CommonDataKinds.Phone.TYPE_MMS:
                    return KnownLabel.MMS;
                default:
                    return "";
            }
        }
    }


    /**
     * Fixed label strings returned by the type mappers, so callers can compare labels without
     * depending on platform type codes. Several constants are not returned by any mapper in this
     * class.
     */
    interface KnownLabel {
        String ASSISTANT = "ASSISTANT";
        String BLOG = "BLOG";
        String CALLBACK = "CALLBACK";
        String CAR = "CAR";
        String COMPANY_MAIN = "COMPANY_MAIN";
        String FAX_HOME = "FAX_HOME";
        String FAX_WORK = "FAX_WORK";
        String FTP = "FTP";
        String HOME = "HOME";
        String HOMEPAGE = "HOMEPAGE";
        String ISDN = "ISDN";
        String MAIN = "MAIN";
        String MMS = "MMS";
        String MOBILE = "MOBILE";
        String OTHER = "OTHER";
        String OTHER_FAX = "OTHER_FAX";
        String PAGER = "PAGER";
        String PROFILE = "PROFILE";
        String RADIO = "RADIO";
        String SCHOOL = "SCHOOL";
        String TELEX = "TELEX";
        String TTY_TDD = "TTY_TDD";
        String WORK = "WORK";
        String WORK_MOBILE = "WORK_MOBILE";
        String WORK_PAGER = "WORK_PAGER";
    }
}
