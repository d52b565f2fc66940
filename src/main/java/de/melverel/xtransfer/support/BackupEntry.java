package de.melverel.xtransfer.support;

/**
 * One field of a backup record: its name and value, the record's section, and whether it is the
 * record's last field.
 */
public class BackupEntry {
    final String section;
    final String name;
    final String value;
    final boolean last;

    BackupEntry(String section, String name, String value, boolean last) {
        this.section = section;
        this.name = name;
        this.value = value;
        this.last = last;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
