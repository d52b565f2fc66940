/*
 * Serves insert, query and the MediaStore scan_file call from plain SQLite tables; update and
 * delete change nothing, and getType knows no type.
 */
package phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract.CommonDataKinds;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.github.mangstadt.vinnie.io.VObjectPropertyValues;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.parameter.AddressType;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.ImageType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.Address;
import ezvcard.property.Birthday;
import ezvcard.property.Nickname;
import ezvcard.property.Organization;
import ezvcard.property.Photo;
import ezvcard.property.StructuredName;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the phone's own content providers, which can't be had here: contacts
 * (com.android.contacts), call log (call_log), SMS and MMS (sms, mms, mms-sms) and media (media).
 * Rows are kept in one in-memory SQLite database and come only from inserts. The tests and the
 * start example register one instance under every authority above; the app does not know of it.
 */
public class PhoneProviders extends ContentProvider {
    public static final String[] AUTHORITIES = {"com.android.contacts", "call_log", "sms", "mms", "mms-sms", "media"};

    private static final String[] SCHEMA = {
            "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, account_type TEXT, account_name TEXT)",
            "CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT, data1, data2, data3,"
                    + " data4, data5, data6, data7, data8, data9, data10, data11, data12, data13, data14, data15)",
            "CREATE VIEW contacts AS SELECT _id, _id AS lookup FROM raw_contacts",
            "CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, type INTEGER, date INTEGER, duration INTEGER)",
            "CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY, address TEXT)",
            "CREATE TABLE threads (_id INTEGER PRIMARY KEY, recipient_ids TEXT)",
            "CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, date INTEGER, read INTEGER,"
                    + " status INTEGER, type INTEGER, body TEXT)",
            // recipient_ids is column 3, as the SMS export reads it
            "CREATE VIEW conversations AS SELECT threads._id AS _id, MAX(sms.date) AS date,"
                    + " COUNT(sms._id) AS message_count, recipient_ids FROM threads"
                    + " LEFT JOIN sms ON sms.thread_id = threads._id GROUP BY threads._id",
            "CREATE TABLE pdu (_id INTEGER PRIMARY KEY, thread_id INTEGER, date INTEGER, m_id TEXT, sub TEXT, ct_t TEXT,"
                    + " msg_box INTEGER, read INTEGER, rr INTEGER, read_status INTEGER, m_size INTEGER, m_type INTEGER)",
            "CREATE TABLE part (_id INTEGER PRIMARY KEY, mid INTEGER, seq INTEGER, ct TEXT, name TEXT, chset INTEGER,"
                    + " cl TEXT, text TEXT, _data TEXT)",
            "CREATE TABLE addr (_id INTEGER PRIMARY KEY, msg_id INTEGER, address TEXT, type INTEGER, charset INTEGER)",
            "CREATE VIEW complete_conversations AS SELECT thread_id, NULL AS ct_t, date FROM sms"
                    + " UNION ALL SELECT thread_id, ct_t, date FROM pdu",
            "CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT)",
            "CREATE TABLE video (_id INTEGER PRIMARY KEY, _data TEXT)",
            "CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT)",
            "CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, media_type INTEGER)",
    };
    /** The media_type values of the files table (0 to 3), and the table each kind also goes into. */
    private static final List<String> MEDIA_KINDS = Arrays.asList("", "image", "audio", "video");
    private static final String[] MEDIA_TABLES = {"files", "images", "audio", "video"};

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String statement : SCHEMA) {
            db.execSQL(statement);
        }
        return true;
    }

    /**
     * The table behind a URI: contacts/..., call_log/calls, sms, mms, mms/part, mms/N/part,
     * mms/N/addr, mms-sms/..., media/external/{images,video,audio}/media, media/external/file.
     */
    private static String table(Uri uri) {
        List<String> path = uri.getPathSegments();
        switch (uri.getAuthority()) {
            case "call_log":
                return "calls";
            case "sms":
                return "sms";
            case "mms":
                return path.isEmpty() ? "pdu" : path.get(path.size() == 2 ? 1 : 0);
            case "media":
                return path.get(1).equals("file") ? "files" : path.get(1);
            default:
                return path.get(0).replace('-', '_');
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (uri.getPath().equals("/threadID")) {
            return threadOf(uri.getQueryParameters("recipient"));
        }
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    /** Finds or makes the thread of these recipients, as Telephony.Threads.getOrCreateThreadId asks. */
    private Cursor threadOf(List<String> recipients) {
        List<Long> ids = new ArrayList<Long>();
        for (String address : recipients) {
            ids.add(idOf("canonical_addresses", "address", address));
        }
        long threadId = idOf("threads", "recipient_ids", TextUtils.join(" ", ids));
        return db.rawQuery("SELECT _id FROM threads WHERE _id = ?", new String[]{String.valueOf(threadId)});
    }

    private long idOf(String table, String column, String value) {
        try (Cursor cursor = db.query(table, new String[]{"_id"}, column + " = ?", new String[]{value}, null, null, null)) {
            if (cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        }
        ContentValues values = new ContentValues();
        values.put(column, value);
        return db.insert(table, null, values);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        row.remove("_id");
        String table = table(uri);
        List<String> path = uri.getPathSegments();
        if (uri.getAuthority().equals("mms") && path.size() == 2) {
            row.put(table.equals("part") ? "mid" : "msg_id", path.get(0));
        }
        long id = db.insert(table, null, row);
        if (id == -1) {
            return null;
        }
        return table.equals("part") ? Uri.parse("content://mms/part/" + id) : ContentUris.withAppendedId(uri, id);
    }

    /**
     * MediaStore.scanFile: the file goes into the files table, and into the table of its media
     * type.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"scan_file".equals(method)) {
            return null;
        }
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(arg));
        int mediaType = mime == null ? 0 : Math.max(0, MEDIA_KINDS.indexOf(mime.substring(0, mime.indexOf('/'))));
        ContentValues values = new ContentValues();
        values.put("_data", arg);
        if (mediaType != 0) {
            db.insert(MEDIA_TABLES[mediaType], null, values);
        }
        values.put("media_type", mediaType);
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/" + db.insert("files", null, values)));
        return out;
    }

    /**
     * contacts/as_multi_vcard/KEYS: the vCards of those contacts. mms/part/N: the part's bytes,
     * written by the opener in "w" mode.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file;
        try {
            if (uri.getAuthority().equals("com.android.contacts")) {
                file = File.createTempFile("contacts", ".vcf", getContext().getCacheDir());
                Ezvcard.write(composeVCards(uri.getLastPathSegment().split(":"))).version(VCardVersion.V3_0).go(file);
            } else {
                file = new File(getContext().getCacheDir(), "part" + uri.getLastPathSegment());
                if (mode.contains("w")) {
                    ContentValues values = new ContentValues();
                    values.put("_data", file.getPath());
                    db.update("part", values, "_id = ?", new String[]{uri.getLastPathSegment()});
                    return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
                }
            }
        } catch (IOException e) {
            throw new FileNotFoundException(e.toString());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    private List<VCard> composeVCards(String[] lookupKeys) {
        List<VCard> cards = new ArrayList<VCard>();
        for (String key : lookupKeys) {
            VCard card = new VCard();
            try (Cursor row = db.query("data", null, "raw_contact_id = ?", new String[]{key}, null, null, "_id")) {
                while (row.moveToNext()) {
                    addProperty(card, row);
                }
            }
            cards.add(card);
        }
        return cards;
    }

    private static void addProperty(VCard card, Cursor row) {
        String mimeType = row.getString(row.getColumnIndexOrThrow("mimetype"));
        String data1 = row.getString(row.getColumnIndexOrThrow("data1"));
        int data2 = row.getInt(row.getColumnIndexOrThrow("data2"));
        switch (mimeType) {
            case CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE:
                StructuredName name = new StructuredName();
                name.setGiven(string(row, CommonDataKinds.StructuredName.GIVEN_NAME));
                name.setFamily(string(row, CommonDataKinds.StructuredName.FAMILY_NAME));
                addAll(name.getAdditionalNames(), string(row, CommonDataKinds.StructuredName.MIDDLE_NAME));
                addAll(name.getPrefixes(), string(row, CommonDataKinds.StructuredName.PREFIX));
                addAll(name.getSuffixes(), string(row, CommonDataKinds.StructuredName.SUFFIX));
                card.setStructuredName(name);
                card.setFormattedName(data1);
                break;
            case CommonDataKinds.Phone.CONTENT_ITEM_TYPE:
                TelephoneType[][] phoneTypes = {{}, {TelephoneType.HOME}, {TelephoneType.CELL}, {TelephoneType.WORK},
                        {TelephoneType.WORK, TelephoneType.FAX}, {TelephoneType.HOME, TelephoneType.FAX}, {TelephoneType.PAGER}};
                card.addTelephoneNumber(data1, data2 < phoneTypes.length ? phoneTypes[data2] : new TelephoneType[0]);
                break;
            case CommonDataKinds.Email.CONTENT_ITEM_TYPE:
                EmailType[][] emailTypes = {{}, {EmailType.HOME}, {EmailType.WORK}};
                card.addEmail(data1, data2 < emailTypes.length ? emailTypes[data2] : new EmailType[0]);
                break;
            case CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE:
                Address address = new Address();
                address.setPoBox(string(row, CommonDataKinds.StructuredPostal.POBOX));
                address.setStreetAddress(string(row, CommonDataKinds.StructuredPostal.STREET));
                address.setLocality(string(row, CommonDataKinds.StructuredPostal.CITY));
                address.setRegion(string(row, CommonDataKinds.StructuredPostal.REGION));
                address.setPostalCode(string(row, CommonDataKinds.StructuredPostal.POSTCODE));
                address.setCountry(string(row, CommonDataKinds.StructuredPostal.COUNTRY));
                address.getTypes().add(data2 == 1 ? AddressType.HOME : data2 == 2 ? AddressType.WORK : AddressType.get("other"));
                card.addAddress(address);
                break;
            case CommonDataKinds.Organization.CONTENT_ITEM_TYPE:
                if (data1 != null) {
                    Organization organization = new Organization();
                    organization.getValues().add(data1);
                    card.setOrganization(organization);
                }
                if (string(row, CommonDataKinds.Organization.TITLE) != null) {
                    card.addTitle(string(row, CommonDataKinds.Organization.TITLE));
                }
                break;
            case CommonDataKinds.Note.CONTENT_ITEM_TYPE:
                card.addNote(data1);
                break;
            case CommonDataKinds.Website.CONTENT_ITEM_TYPE:
                card.addUrl(data1);
                break;
            case CommonDataKinds.Event.CONTENT_ITEM_TYPE:
                try {
                    card.setBirthday(new Birthday(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(data1)));
                } catch (ParseException e) {
                    card.setBirthday(new Birthday(data1));
                }
                break;
            case CommonDataKinds.Nickname.CONTENT_ITEM_TYPE:
                Nickname nickname = new Nickname();
                nickname.getValues().add(data1);
                card.addNickname(nickname);
                break;
            case CommonDataKinds.Photo.CONTENT_ITEM_TYPE:
                card.addPhoto(new Photo(row.getBlob(row.getColumnIndexOrThrow(CommonDataKinds.Photo.PHOTO)), ImageType.JPEG));
                break;
            default:
                List<String> fields = new ArrayList<String>();
                fields.add(mimeType);
                for (int i = 1; i <= 15; i++) {
                    String value = row.getString(row.getColumnIndexOrThrow("data" + i));
                    fields.add(value == null ? "" : value);
                }
                card.addExtendedProperty("X-ANDROID-CUSTOM", VObjectPropertyValues.writeSemiStructured(fields, false, false));
        }
    }

    private static String string(Cursor row, String column) {
        return row.getString(row.getColumnIndexOrThrow(column));
    }

    private static void addAll(List<String> list, String spaced) {
        if (spaced != null) {
            list.addAll(Arrays.asList(spaced.split(" ")));
        }
    }

    /**
     * Always null in this stub, unlike the platform's providers, which report a MIME type for
     * their URIs, such as CallLog.Calls.CONTENT_TYPE for the calls directory.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Changes no row and returns 0, unlike the platform's providers, which apply the update to the
     * matching rows and return their count. Here only openFile writes an update, straight to the
     * database.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * Deletes nothing and returns 0, whereas the platform's providers remove the matching rows and
     * return how many they removed.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
