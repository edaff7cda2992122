/*
 * Assigns an audio file to a picked contact as its custom ringtone. saveAs reads the contact from
 * the picker result Intent, describes the audio file as a MediaStore ringtone entry, and first
 * tries to rewrite existing audio rows with the same title. If any row changed, it scans the
 * matching audio store for that title to get a content URI; otherwise it inserts a new row. The
 * resulting URI is written to the contact's CUSTOM_RINGTONE column, and a toast reports success or
 * failure.
 */
package com.myapplication.helpers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.myapplication.R;
import com.myapplication.adapters.MyListAdapter;

import java.io.File;

public class SaveAsHelper {

    @Deprecated
    public void saveAs(String audioName, boolean isInFilesDir,Context context,Intent data) {

        Cursor cursor = null;
        try {
            //assign the audio to custom contact Ringtone:
            final Uri uri = data.getData();
            String title = MyListAdapter.RINGTONE_NAME;

            // For a picked URI ending in "/42", rawContactId is "42"; it is put into the contact
            // update values on both branches.
            String rawContactId = uri.getLastPathSegment();
            String[] projection = new String[] {
                    ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER
            };
            cursor = context.getContentResolver().query(uri, projection, null, null,
                    ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
            // Positions the contact cursor on its first row, which is only read later when the
            // contact id and name are fetched on either branch.
            cursor.moveToFirst();

            File source;
            // From the files folder the name comes from audioName, e.g. "bell" gives
            // "<files>/bell.mp3"; from the cache folder it always comes from the shared
            // RINGTONE_NAME, whatever audioName is.
            if (isInFilesDir){
                source = new File(MyListAdapter.getFilesFolderPath(context) + "/" + audioName + ".mp3");
            }else {
                source = new File(MyListAdapter.getCacheFolderPath(context) + "/" + title + ".mp3");
            }


            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, source.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
            // File.length() yields 0 when the file does not exist, so a missing source is still
            // described, with size 0.
            values.put(MediaStore.MediaColumns.SIZE, source.length());
            values.put(MediaStore.Audio.Media.ARTIST, context.getString(R.string.app_name));
            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
            values.put(MediaStore.Audio.Media.IS_ALARM, true);

            // Used only by the insert branch below; the update branch searches both stores by
            // title instead.
            Uri ringtoneUri = MediaStore.Audio.Media.getContentUriForPath(source.getAbsolutePath());
            ContentResolver contentResolver = context.getContentResolver();

            //update the entry if the ring tone already exists:
            int updatedExternal = 0, updatedInternal = 0;
            // updatedExternal counts external rows renamed by TITLE, updatedInternal internal
            // ones; an exception from the internal update leaves updatedInternal at 0 and keeps
            // updatedExternal.
            try{
                // If this external update throws, the internal update is skipped and both counts
                // stay 0, so the method falls through to inserting a new row.
                updatedExternal = contentResolver.update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        values, "TITLE=?", new String[] {title});
                updatedInternal = contentResolver.update(MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
                        values, "TITLE=?", new String[] {title});
            }catch(Exception e){
                updatedInternal = 0;
            }
            if (updatedExternal > 0 || updatedInternal > 0) {
                //look up the uri of the updated ring tone entry:
                RingtoneManager rman = new RingtoneManager(context);
                Cursor cursor_ = null;
                Uri mediaUri_ = null;

                // The lookup reads the store whose update changed rows, external first.
                if (updatedExternal > 0) {
                    // Queries the whole table with no selection; the loop below does the title
                    // filtering.
                    cursor_ = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
                    mediaUri_ = Uri.parse("content://media/external/audio/media");
                } else if (updatedInternal > 0) {
                    cursor_ = context.getContentResolver().query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, null, null, null, null);
                    mediaUri_ = Uri.parse("content://media/internal/audio/media");
                }
                cursor_.moveToFirst();

                Uri newUri = null;
                // Stops at the first row whose TITLE equals title ignoring case, e.g. "Bell"
                // matches "bell"; with no match newUri stays null and the error toast is shown.
                while (!cursor_.isAfterLast()) {
                    String string = cursor_.getString(cursor_.getColumnIndex("TITLE"));
                    if (title.compareToIgnoreCase(string) == 0)
                    {
                        int id = cursor_.getInt(cursor_.getColumnIndex(MediaStore.MediaColumns._ID)); //id of the matching ringtone entry
                        newUri = Uri.withAppendedPath(mediaUri_, "" + id);

                        break;
                    }
                    cursor_.moveToNext();
                }
                cursor_.close();
                if (newUri != null)   {
                    int id = 0;
                    String name = "";
                    try {
                        // Reads from the contact cursor positioned earlier, so the id and display
                        // name belong to the picked contact.
                        String contactId = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
                        name = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
                        Uri baseUri = ContactsContract.Contacts.CONTENT_URI;
                        Uri update_uri = Uri.withAppendedPath(baseUri, contactId); // appending which contact need to update ringtone to uri
                        ContentValues cv = new ContentValues();
                        cv.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
                        cv.put(ContactsContract.Contacts.CUSTOM_RINGTONE, newUri.toString());
                        ContentResolver cr = context.getContentResolver();
                        // update returns the number of changed rows, so any value above 0 counts
                        // as a successful assignment.
                        id = cr.update(update_uri, cv, null, null);
                    } catch(Exception e) {
                        e.printStackTrace();
                        // Any failure while writing the contact leaves id at 0, which selects the
                        // error toast below.
                        id = 0;
                    }

                    //set toast
                    if (id > 0){
                        // The message joins two string resources around the ringtone title and
                        // ends with the contact's display name.
                        Toast.makeText(context, context.getString(R.string.successfully_assign_to_1) + " " + title + " " +  context.getString(R.string.successfully_assign_to_2) +  " " + name, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, context.getString(R.string.error_setting_ringtone_to_contact), Toast.LENGTH_SHORT).show();
                    }

                } else {
                    Toast.makeText(context, context.getString(R.string.error_setting_ringtone_to_contact), Toast.LENGTH_SHORT).show();
                }
            } else {
                //no existing entry was updated. Inserting records to database..
                Uri newUri = contentResolver.insert(ringtoneUri, values);
                int id = 0;
                String name = "";
                // Unlike the update branch, there is no inner try here; a failure reading the
                // contact or updating it reaches the outer catch, which shows the same error
                // toast.
                String contactId = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
                name = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
                Uri baseUri = ContactsContract.Contacts.CONTENT_URI;
                Uri update_uri = Uri.withAppendedPath(baseUri, contactId);
                ContentValues cv = new ContentValues();
                cv.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
                // If insert returned null, toString() throws and the outer catch shows the error
                // toast instead of assigning.
                cv.put(ContactsContract.Contacts.CUSTOM_RINGTONE, newUri.toString());
                ContentResolver cr = context.getContentResolver();
                id = cr.update(update_uri, cv, null, null);
                if (id > 0)
                {
                    Toast.makeText(context, context.getString(R.string.successfully_assign_to_1) + " " + title + " " +  context.getString(R.string.successfully_assign_to_2) +  " " + name, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, context.getString(R.string.error_setting_ringtone_to_contact), Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            // Every exception not caught earlier ends here: it is logged and the user sees the
            // generic error toast.
            Log.d("on onActivityResult: ", e.toString());
            Toast.makeText(context, context.getString(R.string.error_setting_ringtone_to_contact), Toast.LENGTH_SHORT).show();
        } finally {
            // Closes the contact cursor on every path, including when a step above threw.
            if (cursor != null) cursor.close();
        }
    }
}
