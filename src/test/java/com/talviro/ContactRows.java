package com.talviro;

import android.content.ContentValues;
import android.content.Context;
import android.provider.ContactsContract.Data;

/** Adds rows to the contacts provider stand-in, as the phone's contacts app would. */
public final class ContactRows {

    /** One row of the data table; data holds DATA1, DATA2 and on, in that order. */
    public static void insert(Context context, long contactId, String displayName, String photoUri, String mimeType, String... data) {
        ContentValues values = new ContentValues();
        values.put(Data.CONTACT_ID, contactId);
        values.put(Data.DISPLAY_NAME, displayName);
        values.put(Data.PHOTO_THUMBNAIL_URI, photoUri);
        values.put(Data.MIMETYPE, mimeType);
        for (int i = 0; i < data.length; i++) values.put("data" + (i + 1), data[i]);
        context.getContentResolver().insert(Data.CONTENT_URI, values);
    }
}
