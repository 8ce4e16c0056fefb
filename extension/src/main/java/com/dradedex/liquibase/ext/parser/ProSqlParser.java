/*
 * Ranks one above the standard SQL parser and adds format, which pretty-prints a SQL block using
 * the sql-formatter library's default settings.
 */
package com.dradedex.liquibase.ext.parser;

import com.github.vertical_blank.sqlformatter.SqlFormatter;
import liquibase.util.StandardSqlParser;

public class ProSqlParser extends StandardSqlParser {

    @Override
    public int getPriority() {
        return super.getPriority() + 1;
    }

    public String format(String sqlBlock) {
        return SqlFormatter.format(sqlBlock);
    }
}
