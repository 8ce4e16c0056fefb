package com.dradedex.liquibase.ext.util;

/**
 * Helpers for text that SnakeYAML dumps in flow style.
 */
public final class ProSnakeYamlUtil {

    private ProSnakeYamlUtil() {
    }

    /**
     * Removes the type tags (such as {@code !!timestamp } or {@code !!com.example.Type }) that SnakeYAML writes
     * before values outside of quoted strings, leaving plain JSON; a null value becomes {@code null}.
     */
    public static String removeClassTypeMarksFromSerializedJson(String dump) {
        dump = dump.replace("!!null \"null\"", "null");
        StringBuilder out = new StringBuilder(dump.length());
        boolean inString = false;
        for (int i = 0; i < dump.length(); i++) {
            char c = dump.charAt(i);
            if (inString) {
                out.append(c);
                if (c == '\\' && i + 1 < dump.length()) {
                    out.append(dump.charAt(++i));
                } else if (c == '"') {
                    inString = false;
                }
            } else if (c == '!') {
                while (i + 1 < dump.length() && !Character.isWhitespace(dump.charAt(i + 1))) {
                    i++;
                }
                while (i + 1 < dump.length() && dump.charAt(i + 1) == ' ') {
                    i++;
                }
            } else {
                inString = c == '"';
                out.append(c);
            }
        }
        return out.toString();
    }
}
