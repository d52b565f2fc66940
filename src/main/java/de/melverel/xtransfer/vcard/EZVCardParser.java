/*
 * Turns one parsed vCard into a batch of ContentProviderOperations. The batch starts with an
 * insert of a raw contact that has no account. It then holds one Data insert per supported
 * property, and each insert points back to the raw contact through a back reference to operation
 * 0. The batch is applied in one call to the contacts provider, so a failure surfaces as an
 * exception from importContact. Helper methods pick Android type constants from vCard type
 * parameters and join multi-valued parts into single strings.
 */
package de.melverel.xtransfer.vcard;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import ezvcard.VCard;
import ezvcard.parameter.AddressType;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.Address;
import ezvcard.property.Birthday;
import ezvcard.property.Email;
import ezvcard.property.FormattedName;
import ezvcard.property.Nickname;
import ezvcard.property.Note;
import ezvcard.property.Organization;
import ezvcard.property.Photo;
import ezvcard.property.StructuredName;
import ezvcard.property.Telephone;
import ezvcard.property.Title;
import ezvcard.property.Url;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Inserts vCards as contacts: one raw contact and its data rows, in one batch per card.
 */
public class EZVCardParser {
    /**
     * Used only for its content resolver when the batch is applied.
     */
    private final Context context;

    public EZVCardParser(Context context) {
        this.context = context;
    }

    /**
     * Nothing here is caught: provider failures propagate to the caller as RemoteException or
     * OperationApplicationException.
     */
    public void importContact(VCard card) throws RemoteException, OperationApplicationException {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // This insert has to stay first, because every data row refers back to operation index 0
        // for its raw contact id.
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, null)
                .withValue(RawContacts.ACCOUNT_NAME, null)
                .build());

        StructuredName name = card.getStructuredName();
        FormattedName formattedName = card.getFormattedName();
        // A single name row is written when either name form exists. Its display name comes from
        // FN and its parts come from N.
        if (name != null || formattedName != null) {
            ContentValues values = new ContentValues();
            if (formattedName != null) {
                values.put(CommonDataKinds.StructuredName.DISPLAY_NAME, formattedName.getValue());
            }
            if (name != null) {
                values.put(CommonDataKinds.StructuredName.GIVEN_NAME, name.getGiven());
                values.put(CommonDataKinds.StructuredName.FAMILY_NAME, name.getFamily());
                // Additional names are joined with spaces, e.g. [Ann, Marie] gives "Ann Marie". An
                // empty list stores null.
                values.put(CommonDataKinds.StructuredName.MIDDLE_NAME, join(name.getAdditionalNames(), " "));
                values.put(CommonDataKinds.StructuredName.PREFIX, join(name.getPrefixes(), " "));
                values.put(CommonDataKinds.StructuredName.SUFFIX, join(name.getSuffixes(), " "));
            }
            addRow(ops, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, values);
        }

        for (Telephone telephone : card.getTelephoneNumbers()) {
            ContentValues values = new ContentValues();
            // When the number has no text form, the string form of its URI is stored instead.
            values.put(CommonDataKinds.Phone.NUMBER,
                    telephone.getText() != null ? telephone.getText() : String.valueOf(telephone.getUri()));
            values.put(CommonDataKinds.Phone.TYPE, phoneType(telephone.getTypes()));
            addRow(ops, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, values);
        }

        for (Email email : card.getEmails()) {
            List<EmailType> types = email.getTypes();
            ContentValues values = new ContentValues();
            values.put(CommonDataKinds.Email.ADDRESS, email.getValue());
            // HOME wins when both HOME and WORK are present; any other type maps to TYPE_OTHER.
            values.put(CommonDataKinds.Email.TYPE, types.contains(EmailType.HOME) ? CommonDataKinds.Email.TYPE_HOME
                    : types.contains(EmailType.WORK) ? CommonDataKinds.Email.TYPE_WORK : CommonDataKinds.Email.TYPE_OTHER);
            addRow(ops, CommonDataKinds.Email.CONTENT_ITEM_TYPE, values);
        }

        for (Address address : card.getAddresses()) {
            List<AddressType> types = address.getTypes();
            ContentValues values = new ContentValues();
            values.put(CommonDataKinds.StructuredPostal.POBOX, address.getPoBox());
            values.put(CommonDataKinds.StructuredPostal.STREET, address.getStreetAddress());
            values.put(CommonDataKinds.StructuredPostal.CITY, address.getLocality());
            values.put(CommonDataKinds.StructuredPostal.REGION, address.getRegion());
            values.put(CommonDataKinds.StructuredPostal.POSTCODE, address.getPostalCode());
            values.put(CommonDataKinds.StructuredPostal.COUNTRY, address.getCountry());
            // Same precedence as for emails: HOME, then WORK, then OTHER.
            values.put(CommonDataKinds.StructuredPostal.TYPE, types.contains(AddressType.HOME)
                    ? CommonDataKinds.StructuredPostal.TYPE_HOME : types.contains(AddressType.WORK)
                    ? CommonDataKinds.StructuredPostal.TYPE_WORK : CommonDataKinds.StructuredPostal.TYPE_OTHER);
            addRow(ops, CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, values);
        }

        Organization organization = card.getOrganization();
        List<Title> titles = card.getTitles();
        // At most one organization row is written, even when the card has several titles.
        if (organization != null || !titles.isEmpty()) {
            ContentValues values = new ContentValues();
            if (organization != null && !organization.getValues().isEmpty()) {
                // Only the first value, the organization name, is kept; any later unit values are
                // dropped.
                values.put(CommonDataKinds.Organization.COMPANY, organization.getValues().get(0));
            }
            if (!titles.isEmpty()) {
                // Only the first title is used.
                values.put(CommonDataKinds.Organization.TITLE, titles.get(0).getValue());
            }
            addRow(ops, CommonDataKinds.Organization.CONTENT_ITEM_TYPE, values);
        }

        for (Note note : card.getNotes()) {
            ContentValues values = new ContentValues();
            // Each note becomes its own row.
            values.put(CommonDataKinds.Note.NOTE, note.getValue());
            addRow(ops, CommonDataKinds.Note.CONTENT_ITEM_TYPE, values);
        }

        for (Url url : card.getUrls()) {
            ContentValues values = new ContentValues();
            values.put(CommonDataKinds.Website.URL, url.getValue());
            addRow(ops, CommonDataKinds.Website.CONTENT_ITEM_TYPE, values);
        }

        Birthday birthday = card.getBirthday();
        if (birthday != null) {
            ContentValues values = new ContentValues();
            // A full date is written as yyyy-MM-dd in Locale.US, so its digits are always ASCII.
            // Without a date, the birthday's text value is stored as given.
            values.put(CommonDataKinds.Event.START_DATE, birthday.getDate() != null
                    ? new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(birthday.getDate()) : birthday.getText());
            values.put(CommonDataKinds.Event.TYPE, CommonDataKinds.Event.TYPE_BIRTHDAY);
            addRow(ops, CommonDataKinds.Event.CONTENT_ITEM_TYPE, values);
        }

        for (Nickname nickname : card.getNicknames()) {
            ContentValues values = new ContentValues();
            // The values of one nickname property are joined with commas, e.g. [Bob, Bobby] gives
            // "Bob,Bobby".
            values.put(CommonDataKinds.Nickname.NAME, join(nickname.getValues(), ","));
            addRow(ops, CommonDataKinds.Nickname.CONTENT_ITEM_TYPE, values);
        }

        for (Photo photo : card.getPhotos()) {
            // A photo given only by URL has no embedded bytes and is skipped.
            if (photo.getData() == null) {
                continue;
            }
            ContentValues values = new ContentValues();
            values.put(CommonDataKinds.Photo.PHOTO, photo.getData());
            addRow(ops, CommonDataKinds.Photo.CONTENT_ITEM_TYPE, values);
        }

        // each X-ANDROID-CUSTOM is a row of its own mimetype: data1, data2, ... follow in order
        for (ContactScribe.CustomField field : card.getProperties(ContactScribe.CustomField.class)) {
            // An empty list has no mimetype to write the row under, so it is skipped.
            if (field.fields.isEmpty()) {
                continue;
            }
            ContentValues values = new ContentValues();
            // Index 0 is the mimetype, so list positions 1 to 15 fill data1 to data15, and later
            // positions are dropped. Empty strings leave their column unset, e.g. [vnd.x, a, "",
            // c] sets data1=a and data3=c.
            for (int i = 1; i < field.fields.size() && i <= 15; i++) {
                if (!field.fields.get(i).isEmpty()) {
                    values.put("data" + i, field.fields.get(i));
                }
            }
            addRow(ops, field.fields.get(0), values);
        }

        // All rows of this card are sent to the contacts provider in a single applyBatch call.
        context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
    }

    private static void addRow(ArrayList<ContentProviderOperation> ops, String mimeType, ContentValues values) {
        // The back reference fills RAW_CONTACT_ID with the id returned by operation 0. The
        // property values are added after the mimetype.
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, mimeType)
                .withValues(values)
                .build());
    }

    /**
     * Precedence is CELL, then PAGER, then WORK, then HOME; FAX only changes the work, home and
     * other results. For example, [WORK, FAX] gives TYPE_FAX_WORK, [CELL, FAX] gives TYPE_MOBILE,
     * and [FAX] alone gives TYPE_OTHER_FAX.
     */
    private static int phoneType(List<TelephoneType> types) {
        boolean fax = types.contains(TelephoneType.FAX);
        if (types.contains(TelephoneType.CELL)) {
            return CommonDataKinds.Phone.TYPE_MOBILE;
        } else if (types.contains(TelephoneType.PAGER)) {
            return CommonDataKinds.Phone.TYPE_PAGER;
        } else if (types.contains(TelephoneType.WORK)) {
            return fax ? CommonDataKinds.Phone.TYPE_FAX_WORK : CommonDataKinds.Phone.TYPE_WORK;
        } else if (types.contains(TelephoneType.HOME)) {
            return fax ? CommonDataKinds.Phone.TYPE_FAX_HOME : CommonDataKinds.Phone.TYPE_HOME;
        }
        return fax ? CommonDataKinds.Phone.TYPE_OTHER_FAX : CommonDataKinds.Phone.TYPE_OTHER;
    }

    private static String join(List<String> parts, String separator) {
        // An empty list gives null rather than an empty string, so the column is stored as null.
        return parts.isEmpty() ? null : TextUtils.join(separator, parts);
    }
}
