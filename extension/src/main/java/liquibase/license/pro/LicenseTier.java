package liquibase.license.pro;

/**
 * The licence tier that a feature requires.
 */
public enum LicenseTier {
    PRO
}
