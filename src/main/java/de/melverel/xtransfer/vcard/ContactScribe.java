/*
 * Lets ez-vcard read and write the X-ANDROID-CUSTOM property as a CustomField holding a list of
 * strings. Parsing splits the semicolon-separated value into that list, and writing joins the list
 * back the same way.
 */
package de.melverel.xtransfer.vcard;

import com.github.mangstadt.vinnie.io.VObjectPropertyValues;

import ezvcard.VCardDataType;
import ezvcard.VCardVersion;
import ezvcard.io.ParseContext;
import ezvcard.io.scribe.VCardPropertyScribe;
import ezvcard.io.text.WriteContext;
import ezvcard.parameter.VCardParameters;
import ezvcard.property.VCardProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads Android's X-ANDROID-CUSTOM property: a mimetype, then the data fields of that row,
 * separated by ';'.
 */
public class ContactScribe extends VCardPropertyScribe<ContactScribe.CustomField> {

    public static class CustomField extends VCardProperty {
        /**
         * The mimetype first, then data1, data2 and so on.
         */
        public List<String> fields = new ArrayList<String>();
    }

    public ContactScribe() {
        super(CustomField.class, "X-ANDROID-CUSTOM");
    }

    @Override
    protected VCardDataType _defaultDataType(VCardVersion version) {
        // The property is treated as plain text in every vCard version.
        return VCardDataType.TEXT;
    }

    @Override
    protected String _writeText(CustomField property, WriteContext context) {
        // Joins the fields with ';' in vinnie's semi-structured format, escaping the values as
        // that format requires.
        return VObjectPropertyValues.writeSemiStructured(property.fields, false, true);
    }

    @Override
    protected CustomField _parseText(String value, VCardDataType dataType, VCardParameters parameters,
                                     ParseContext context) {
        CustomField property = new CustomField();
        // Splits on unescaped semicolons and unescapes each part, e.g. "vnd.x;a;b" gives [vnd.x,
        // a, b].
        property.fields.addAll(VObjectPropertyValues.parseSemiStructured(value));
        return property;
    }
}
