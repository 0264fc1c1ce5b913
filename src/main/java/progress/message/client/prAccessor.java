package progress.message.client;

import java.util.ResourceBundle;

/**
 * The message catalogue: the text of each error the library raises, by key, read from
 * messages.properties beside this class.
 */
public final class prAccessor
{
    /**
     * Loaded once at class initialisation; a missing bundle throws MissingResourceException there
     * and leaves the class unusable.
     */
    private static final ResourceBundle m_messages =
        ResourceBundle.getBundle("progress.message.client.messages");

    private prAccessor()
    {
    }

    /**
     * Returns the message for key; an unknown key throws MissingResourceException.
     */
    public static String getString(String key)
    {
        return m_messages.getString(key);
    }
}
