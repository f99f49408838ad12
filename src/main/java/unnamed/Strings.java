package unnamed;

import java.util.Hashtable;

/**
 * Provides access to the configured string keys and values.
 */

public final class Strings {

    /**
     * Filled by Util.loadConfig through hasKey; getString only reads what earlier hasKey calls
     * have loaded.
     */
    private final static Hashtable table = new Hashtable();

    /**
     * Determines if a given key is defined.
     */
    public static boolean hasKey(String key) {
        // A null key loads the whole configuration first, so the keyed lookup on the next line
        // runs against a populated table.
        Util.loadConfig(null, table);
        return Util.loadConfig(key, table);
    }

    public static String getString(String key) {

        // A missing key is logged and comes back as "???" rather than null, so callers can always
        // display the result.
        String str  = (String)(table.get(key));

        if (str == null) {
            Util.log(-2, "SRSRC", "get", "not found: " + key);
            return "???";
        }
        return str;
    }

    /**
     * Collects the strings used by the address book view.
     */
    public static Hashtable getAddressBookStrings() {
        // The keys here are the view's own names, each mapped from a shared configuration key; the
        // command labels come from generic cmd.* entries.
        Hashtable saf = new Hashtable();
        saf.put("address.title", getString("view.addressbook.title"));
        saf.put("address.name", getString("view.addressbook.name"));
        saf.put("address.address", getString("view.addressbook.address"));
        saf.put("address.enter.address", getString("view.addressbook.enter.address"));
        saf.put("address.cmd.delete", getString("cmd.delete"));
        saf.put("address.cmd.new", getString("cmd.new"));
        saf.put("address.cmd.save", getString("cmd.save"));
        saf.put("address.cmd.view", getString("cmd.view"));
        return saf;

    }

}
