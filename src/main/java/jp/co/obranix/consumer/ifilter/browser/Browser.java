package jp.co.obranix.consumer.ifilter.browser;

import crypto.ArsCryption;
import jp.co.obranix.consumer.ifilter.ars3client.OfficeCheckState;

/**
 * Process-wide browser objects: the server cipher (keyed from ENCODE_KEY when the common store
 * loads) and the office-connection state.
 */
public class Browser {
    public static final ArsCryption arsCryption = new ArsCryption();
    public static final OfficeCheckState checkOffice = new OfficeCheckState();
}
