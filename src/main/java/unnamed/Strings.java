package unnamed;

import java.util.Hashtable;

/**
 * Provides access to the configured string keys and values.
 */

public final class Strings {

    /**
     * Filled by Util.loadConfig through loadBundle; getString only reads what earlier loadBundle
     * calls have loaded.
     */
    private final static Hashtable table = new Hashtable();

    /**
     * Loads the named string bundle, such as "/strings-en", and tells whether it was found.
     */
    public static boolean loadBundle(String bundle) {
        // The default configuration is loaded first, and the bundle's strings are added to it.
        Util.loadConfig(null, table);
        return Util.loadConfig(bundle, table);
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
        Hashtable strings = new Hashtable();
        strings.put("address.title", getString("view.addressbook.title"));
        strings.put("address.name", getString("view.addressbook.name"));
        strings.put("address.address", getString("view.addressbook.address"));
        strings.put("address.enter.address", getString("view.addressbook.enter.address"));
        strings.put("address.cmd.delete", getString("cmd.delete"));
        strings.put("address.cmd.new", getString("cmd.new"));
        strings.put("address.cmd.save", getString("cmd.save"));
        strings.put("address.cmd.view", getString("cmd.view"));
        return strings;

    }

}
