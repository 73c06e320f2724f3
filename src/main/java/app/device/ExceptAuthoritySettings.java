package app.device;

/**
 * Settings store backed by the file except_authority.dat.
 */
public class ExceptAuthoritySettings extends SettingsFile {
    ExceptAuthoritySettings() {
        super("except_authority.dat");
    }
}
