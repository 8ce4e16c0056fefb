/*
 * Builds one PostgreSQL ALTER TYPE statement that applies every add, alter and drop attribute
 * action held by the statement, always in that order. validate rejects a statement that has no
 * type name, or whose three action lists are all null or empty. generateSql then walks each
 * non-empty list. For each attribute it escapes the name through the Database and appends the type
 * text, the collation and any trailing clause. Commas go between items within a list and between
 * groups, so the output is a single comma-separated action list after the qualified type name. The
 * generator applies only to Postgres databases, at database priority.
 */
package com.dradedex.liquibase.ext.sqlgenerator.compositetype;

import com.dradedex.liquibase.ext.appdba.type.CompositeType;
import com.dradedex.liquibase.ext.appdba.type.DataTypeAttribute;
import com.dradedex.liquibase.ext.appdba.type.dto.AddDataTypeAttribute;
import com.dradedex.liquibase.ext.appdba.type.dto.AlterDataTypeAttribute;
import com.dradedex.liquibase.ext.appdba.type.dto.DropDataTypeAttribute;
import com.dradedex.liquibase.ext.statement.compositetype.AlterCompositeTypeAttributesStatement;

import java.util.Iterator;

import liquibase.database.Database;
import liquibase.database.core.PostgresDatabase;
import liquibase.exception.ValidationErrors;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.core.AbstractSqlGenerator;

import org.apache.commons.lang3.StringUtils;

public class AlterCompositeTypeAttributesGenerator extends AbstractSqlGenerator<AlterCompositeTypeAttributesStatement> {

    /**
     * Restricts this generator to PostgreSQL connections, so other databases get no SQL from it.
     */
    @Override
    public boolean supports(AlterCompositeTypeAttributesStatement statement, Database database) {
        return database instanceof PostgresDatabase;
    }

    @Override
    public int getPriority() {
        return PRIORITY_DATABASE;
    }

    @Override
    public ValidationErrors validate(AlterCompositeTypeAttributesStatement statement, Database database, SqlGeneratorChain<AlterCompositeTypeAttributesStatement> sqlGeneratorChain) {
        ValidationErrors validationErrors = new ValidationErrors();

        validationErrors.checkRequiredField("typeName", statement.getName());
        // A null list counts the same as an empty one. The statement fails only when all three are
        // null or empty, since generateSql would otherwise emit just ALTER TYPE and the name.
        if ((statement.getAddAttributes() == null || statement.getAddAttributes().isEmpty())
            && (statement.getAlterAttributes() == null || statement.getAlterAttributes().isEmpty())
            && (statement.getDropAttributes() == null || statement.getDropAttributes().isEmpty())) {
            validationErrors.addError("You must specify at least one attribute");
        }
        return validationErrors;
    }

    @Override
    public Sql[] generateSql(AlterCompositeTypeAttributesStatement statement, Database database, SqlGeneratorChain<AlterCompositeTypeAttributesStatement> sqlGeneratorChain) {
        StringBuilder sqlBuffer = new StringBuilder();
        // These flags decide which groups are written and where the commas between groups go. A
        // null list is treated as absent, so generateSql never iterates a null list.
        final boolean hasAddAttributes = statement.getAddAttributes() != null && !statement.getAddAttributes().isEmpty();
        final boolean hasAlterAttributes = statement.getAlterAttributes() != null && !statement.getAlterAttributes().isEmpty();
        final boolean hasDropAttributes = statement.getDropAttributes() != null && !statement.getDropAttributes().isEmpty();
        sqlBuffer.append("ALTER TYPE ")
            .append(database.escapeObjectName(statement.getCatalogName(), statement.getSchemaName(), statement.getName(), CompositeType.class));

        if(hasAddAttributes) {
            Iterator<AddDataTypeAttribute> iterator = statement.getAddAttributes().iterator();
            while (iterator.hasNext()) {
                AddDataTypeAttribute addAttribute = iterator.next();
                sqlBuffer.append(" ADD ATTRIBUTE ")
                    .append(database.escapeObjectName(addAttribute.getName(), DataTypeAttribute.class))
                    .append(" ")
                    .append(addAttribute.getType());
                // The collation is emitted as a double-quoted identifier, exactly as given. A null
                // or empty collation skips the clause.
                if(StringUtils.isNotEmpty(addAttribute.getCollation())) {
                    sqlBuffer.append(" COLLATE \"").append(addAttribute.getCollation()).append("\"");
                }
                // The onCreate text is appended verbatim after the type, with no checking, and
                // only when it is non-empty.
                if(StringUtils.isNotEmpty(addAttribute.getOnCreate())) {
                    sqlBuffer.append(" ").append(addAttribute.getOnCreate());
                }
                // A comma goes only between items of this group, and the last item gets none. The
                // comma between groups is added by the join checks below.
                if(iterator.hasNext()) {
                    sqlBuffer.append(",");
                }
            }

        }

        // Joins the add group to the alter group. Example with unquoted names: adding a as int and
        // altering b to text gives ALTER TYPE t ADD ATTRIBUTE a int, ALTER ATTRIBUTE b SET DATA
        // TYPE text.
        if(hasAddAttributes && hasAlterAttributes) {
            sqlBuffer.append(",");
        }
        if(hasAlterAttributes) {
            Iterator<AlterDataTypeAttribute> iterator = statement.getAlterAttributes().iterator();
            while (iterator.hasNext()) {
                AlterDataTypeAttribute alterAttribute = iterator.next();
                sqlBuffer.append(" ALTER ATTRIBUTE ")
                    .append(database.escapeObjectName(alterAttribute.getName(), DataTypeAttribute.class))
                    .append(" SET DATA TYPE ")
                    .append(alterAttribute.getNewType());
                if(StringUtils.isNotEmpty(alterAttribute.getCollation())) {
                    sqlBuffer.append(" COLLATE \"").append(alterAttribute.getCollation()).append("\"");
                }
                if(StringUtils.isNotEmpty(alterAttribute.getOnUpdate())) {
                    sqlBuffer.append(" ").append(alterAttribute.getOnUpdate());
                }
                if(iterator.hasNext()) {
                    sqlBuffer.append(",");
                }
            }

        }

        // The drop group needs a leading comma when either earlier group was written. So adds and
        // drops with no alters still get exactly one comma between them, and drops alone get none.
        if((hasAddAttributes || hasAlterAttributes) && hasDropAttributes) {
            sqlBuffer.append(",");
        }
        if(hasDropAttributes) {
            Iterator<DropDataTypeAttribute> iterator = statement.getDropAttributes().iterator();
            while (iterator.hasNext()) {
                DropDataTypeAttribute dropAttribute = iterator.next();
                sqlBuffer.append(" DROP ATTRIBUTE ");
                // IF EXISTS sits between DROP ATTRIBUTE and the escaped name, and appears only for
                // attributes flagged ifExists.
                if(dropAttribute.isIfExists()) {
                    sqlBuffer.append("IF EXISTS ");
                }
                sqlBuffer.append(database.escapeObjectName(dropAttribute.getName(), DataTypeAttribute.class));
                if(StringUtils.isNotEmpty(dropAttribute.getOnDelete())) {
                    sqlBuffer.append(" ").append(dropAttribute.getOnDelete());
                }
                if(iterator.hasNext()) {
                    sqlBuffer.append(",");
                }
            }
        }

        // The whole change is returned as a single UnparsedSql, so all the actions run as one
        // ALTER TYPE statement rather than one statement per attribute.
        return new Sql[] {
                new UnparsedSql(sqlBuffer.toString())
        };
    }
}
