/*
 * Binds PrefsCounter to the file name "except_authority.dat"; the package-private constructor
 * limits creation to app.device.
 */
package app.device;

public class ExceptAuthoritySettings extends PrefsCounter {
    ExceptAuthoritySettings() {
        super("except_authority.dat");
    }
}
