package com.talviro.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.telephony.PhoneNumberUtils;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for the phone's contacts provider (authority com.android.contacts), which Robolectric
 * does not have; an example or test registers it with Robolectric.setupContentProvider. One data
 * table in Android's SQLite, with ContactsContract's column names: insert and query on
 * Data.CONTENT_URI (each row carries its contact id and display name), and the PhoneLookup filter
 * URI giving the _id of the contacts with a phone row that matches the asked number as the phone
 * compares numbers.
 */
public class ContactsProviderStub extends ContentProvider {
    private static final String TABLE = "data";
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                StringBuilder columns = new StringBuilder();
                for (int i = 1; i <= 10; i++) columns.append(", data").append(i).append(" TEXT");
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY, " + Data.CONTACT_ID + " INTEGER, "
                        + Data.DISPLAY_NAME + " TEXT, " + Data.PHOTO_THUMBNAIL_URI + " TEXT, " + Data.MIMETYPE + " TEXT"
                        + columns + ")");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (uri.toString().startsWith(ContactsContract.PhoneLookup.CONTENT_FILTER_URI.toString())) {
            return lookup(uri.getLastPathSegment());
        }
        return helper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    private Cursor lookup(String number) {
        Set<Long> contactIds = new LinkedHashSet<>();
        try (Cursor phones = helper.getReadableDatabase().query(TABLE, new String[]{Data.CONTACT_ID, Phone.NUMBER},
                Data.MIMETYPE + " = ?", new String[]{Phone.CONTENT_ITEM_TYPE}, null, null, null)) {
            while (phones.moveToNext()) {
                if (PhoneNumberUtils.compare(phones.getString(1), number)) {
                    contactIds.add(phones.getLong(0));
                }
            }
        }
        MatrixCursor result = new MatrixCursor(new String[]{ContactsContract.Contacts._ID});
        for (Long id : contactIds) result.addRow(new Object[]{id});
        return result;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, helper.getWritableDatabase().insert(TABLE, null, values));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
