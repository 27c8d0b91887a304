/*
 * Keeps a flat set of name/value entries as child elements of one XML root in a profile file. The
 * constructor picks the file path from the web configuration, else under systemPath, else a
 * relative path. execute dispatches on the "action" input: get only reads, update and delete load,
 * change and save the table, and replace saves a new table built only from the inputs. After any
 * action the file is read again and every entry is pushed out as a "profile:"-prefixed output.
 * There is no cache, so each lookup re-reads and re-parses the file.
 */
package TelmeTec;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class ProfileStore {

    public static final String PROFILE_FILE = "WEB-INF/RSSBus.xml";
    public static final String ROOT_ELEMENT = "RSSBusGlobalProfile";
    private static final String NAMESPACE = "http://www.profiles.example/ns?Profile/v2/";

    /**
     * Only null if mapPath returns null. loadProfile then yields an empty table, and saveProfile
     * writes nothing without raising an error.
     */
    private String profilePath = null;

    public ProfileStore(String systemPath) {
        WebConfig webConfig = ServerContext.getWebConfig();

        if (webConfig != null) {
            this.profilePath = webConfig.mapPath("~/WEB-INF/RSSBus.xml");
        } else if (systemPath != null) {
            this.profilePath = PathUtil.combine(systemPath, "WEB-INF/RSSBus.xml");
        } else {
            this.profilePath = "WEB-INF/RSSBus.xml";
        }
    }

    /**
     * Only inputs named "profile:*" are used. For example, action=update with profile:Theme=dark
     * stores key "theme" with value "dark" and leaves other entries intact.
     */
    public void execute(ConnectorContext context) throws ProfileException {
        String action = context.getInput("action");
        if (!action.equals("get")) {
            String[] names = context.getInputs().matchNames("profile:*");
            String parameterName;
            Hashtable table;
            if (action.equals("update")) {
                table = this.loadProfile();

                for (int i = 0; i < names.length; ++i) {
                    parameterName = names[i];
                    // The "profile:" prefix is removed, and the name is stored in lower case as loadProfile reads it.
                    table.put(parameterName.substring("profile:".length()).toLowerCase(), context.getInput(parameterName));
                }

                this.saveProfile(table);
            } else if (action.equals("delete")) {
                table = this.loadProfile();

                for (int i = 0; i < names.length; ++i) {
                    table.remove(names[i].substring("profile:".length()).toLowerCase());
                }

                this.saveProfile(table);
            } else {
                if (!action.equals("replace")) {
                    // Reached for any action other than get, update, delete and replace.
                    throw new ProfileException("rsb:profile", "Examplesoft profile does not support \'" + action + "\', only get, update, delete, and replace methods are supported.");
                }

                // Unlike update, keys keep their case here. loadProfile lowercases element names
                // when it reads them, so the outputs that follow still show lower-case names.
                table = new Hashtable();

                for (int i = 0; i < names.length; ++i) {
                    parameterName = names[i];
                    table.put(parameterName.substring("profile:".length()), context.getInput(parameterName));
                }

                this.saveProfile(table);
            }
        }

        this.returnProfile(context);
    }

    public Hashtable loadProfile() throws ProfileException {
        Hashtable table = null;
        FileInputStream profileFile = null;

        try {
            if (table == null) {
                table = new Hashtable();
                // A missing file yields an empty table rather than an error.
                if (!StringUtil.isNullOrEmpty(this.profilePath) && (new File(this.profilePath)).exists()) {
                    PropertyList list = new PropertyList(this, this);
                    list.setBuildDom(true);
                    profileFile = new FileInputStream(this.profilePath);
                    ByteAccumulator accumulator = new ByteAccumulator();
                    byte[] buf = new byte[4096];

                    int len;
                    while ((len = profileFile.read(buf)) > 0) {
                        accumulator.append(buf, 0, len);
                    }

                    list.parse(Base64Util.bytesToString(accumulator.toByteArray()));
                    list.setXPath("/RSSBusGlobalProfile/");

                    // Child elements are addressed from 1. The XPath is moved back to the root
                    // after each read so the next index is taken relative to the root. If two
                    // children share a name after lowercasing, the later one wins.
                    for (int i = 1; i <= list.current.getChildCount(); ++i) {
                        list.setXPath("/RSSBusGlobalProfile/[" + i + "]");
                        String name = list.getElementName();
                        String value = list.getElementText();
                        table.put(name.toLowerCase(), value);
                        list.setXPath("/RSSBusGlobalProfile/");
                    }
                }
            }
        } catch (Throwable e) {
            // a profile that cannot be read is reported rather than returned in part
            throw new ProfileException("rsb:profile", "Could not read the profile in WEB-INF/RSSBus.xml. The read failed because of the following error. " + CodecException.describe(e));
        } finally {
            if (profileFile != null) {
                try {
                    profileFile.close();
                } catch (Exception e) {
                    ;
                }
            }

        }

        return table;
    }

    /**
     * Lower-cases the name to match the stored keys; returns null when the entry is absent.
     */
    public String getProfileValue(String name) throws ProfileException {
        return (String) this.loadProfile().get(name.toLowerCase());
    }

    /**
     * Reads the file again, so the outputs show what was actually saved. Their order follows
     * Hashtable enumeration and is not fixed.
     */
    private void returnProfile(ConnectorContext context) throws ProfileException {
        Hashtable table = this.loadProfile();
        Enumeration keys = table.keys();

        while (keys.hasMoreElements()) {
            String pattern = (String) keys.nextElement();
            context.setOutput("profile:" + pattern, (String) table.get(pattern));
        }

        context.pushOutput();
    }

    private void saveProfile(Hashtable table) throws ProfileException {
        FileOutputStream profileFile = null;

        try {
            if (this.profilePath != null) {
                String document = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<RSSBusGlobalProfile xmlns=\"http://www.profiles.example/ns?Profile/v2/\">\n";

                String key;
                // Each key is checked before its element is appended. An invalid key throws before
                // the file is opened, so the existing file stays untouched. Values are
                // XML-escaped; keys are not escaped, only validated.
                for (Enumeration keys = table.keys(); keys.hasMoreElements(); document = document + "<" + key + ">" + PathUtil.escapeXml((String) table.get(key)) + "</" + key + ">\n") {
                    key = (String) keys.nextElement();
                    if (!isElementName(key)) {
                        throw new ProfileException("rsb:profile", "Profile entry name '" + key + "' is not a valid XML element name.");
                    }
                }

                document = document + "</RSSBusGlobalProfile>";
                // Passing false truncates the file, so the whole profile is replaced.
                profileFile = new FileOutputStream(this.profilePath, false);
                byte[] xml = Base64Util.stringToBytes(document);
                profileFile.write(xml, 0, xml.length);
                return;
            }
        } catch (Throwable e) {
            throw new ProfileException("rsb:profile", "Could not write to the profile in WEB-INF/RSSBus.xml. The write failed because of the following error. " + CodecException.describe(e));
        } finally {
            if (profileFile != null) {
                try {
                    profileFile.close();
                } catch (Exception e) {
                    ;
                }
            }

        }

    }

    /**
     * The first character must be a letter, '_' or ':'. Later characters may also be digits, '-'
     * or '.'. For example, "2col" fails and "my-key.1" passes. Character.isLetter also accepts
     * non-ASCII letters.
     */
    private static boolean isElementName(String name) {
        if (name == null || name.length() == 0) {
            return false;
        }
        char first = name.charAt(0);
        if (!Character.isLetter(first) && first != '_' && first != ':') {
            return false;
        }
        for (int i = 1; i < name.length(); ++i) {
            char c = name.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '_' && c != ':' && c != '-' && c != '.') {
                return false;
            }
        }
        return true;
    }
}
