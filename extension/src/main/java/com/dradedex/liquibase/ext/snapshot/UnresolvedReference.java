package com.dradedex.liquibase.ext.snapshot;

/**
 * Represents a snapshot-scope-local unresolved reference found in collected snapshot data.
 *
 * Raw snapshot references often use Liquibase object class names and snapshot IDs,
 * for example:
 * - {@code liquibase.structure.core.Table#public.users#users}
 * - {@code liquibase.structure.core.View#app#users_view}
 *
 * {@code referencedType} is a short type name such as {@code Table}; the
 * original class name and snapshot ID remain available in {@link #unresolvedRef()} for diagnostics.
 */
public record UnresolvedReference(
    String sourceObjectType,
    String sourceObjectName,
    String attributeName,
    String unresolvedRef,
    String referencedType,
    String referencedName
) {

    /**
     * Extracts the short type name from a reference string.
     *
     * For example, "liquibase.structure.core.Table#public.users#users" yields "Table".
     * Returns "Unknown" when the reference format is not recognized.
     *
     * @param ref the reference string in format "com.example.TypeName#schema.table#name"
     * @return the short type name such as "Table", or "Unknown" if format is unrecognized
     */
    public static String extractReferencedType(String ref) {
        if (ref == null || ref.isEmpty()) {
            return "Unknown";
        }
        int hashIndex = ref.indexOf('#');
        if (hashIndex > 0) {
            String className = ref.substring(0, hashIndex);
            int lastDot = className.lastIndexOf('.');
            if (lastDot > 0) {
                return className.substring(lastDot + 1);
            }
            return className;
        }
        return "Unknown";
    }

    /**
     * Extracts the snapshot ID portion from a reference string.
     *
     * For example, "liquibase.structure.core.Table#public.users#users" yields "public.users#users".
     *
     * @param ref the reference string in format "className#snapshotId" or "className#name#snapshotId"
     * @return the snapshot ID portion, or null when the input is null, empty,
     * or contains no snapshot ID separator
     */
    public static String extractSnapshotId(String ref) {
        if (ref == null || ref.isEmpty()) {
            return null;
        }
        int hashIndex = ref.indexOf('#');
        if (hashIndex > 0 && hashIndex < ref.length() - 1) {
            return ref.substring(hashIndex + 1);
        }
        return null;
    }

    /**
     * Determines whether a string is a snapshot reference (raw snapshot ID format).
     *
     * Requirements:
     * - No whitespace (space, tab, newline, carriage return)
     * - At most 300 characters
     * - Class name starts with lowercase
     * - No special characters: " ( ) ; , '
     *
     * @param value the value to check
     * @return true if this appears to be a snapshot reference
     */
    public static boolean isSnapshotReference(String value) {
        if (value == null || value.isEmpty()) {
            return false;
        }

        // Must be at most 300 chars
        if (value.length() > 300) {
            return false;
        }

        // No whitespace
        if (value.contains(" ") || value.contains("\n") || value.contains("\t") || value.contains("\r")) {
            return false;
        }

        // Must contain # separator (snapshot ID format)
        int hashIndex = value.indexOf('#');
        if (hashIndex <= 0 || hashIndex == value.length() - 1) {
            return false;
        }

        String className = value.substring(0, hashIndex);
        String snapshotId = value.substring(hashIndex + 1);

        // Class name must start with lowercase and contain dots (package separator)
        if (!className.contains(".")) {
            return false;
        }

        if (!Character.isLowerCase(className.charAt(0))) {
            return false;
        }

        // No special characters
        if (snapshotId.contains("(") || snapshotId.contains(")") ||
            snapshotId.contains(";") || snapshotId.contains(",") ||
            snapshotId.contains("'") || snapshotId.contains("\"")) {
            return false;
        }

        return true;
    }

    /**
     * Returns a normalized type/name display for console output.
     *
     * Example: {@code view: "users_view" references Table 'users'}.
     */
    public final String toDisplayString() {
        String refDisplay;
        if (referencedName != null) {
            refDisplay = referencedType + " '" + referencedName + "'";
        } else {
            refDisplay = "'" + unresolvedRef + "'";
        }

        return String.format("%s: \"%s\" references %s",
            sourceObjectType.toLowerCase(),
            sourceObjectName,
            refDisplay);
    }

}
