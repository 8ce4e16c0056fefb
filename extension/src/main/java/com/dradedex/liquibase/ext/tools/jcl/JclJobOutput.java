/*
 * Holds one line of fetched JCL job output with its row number.
 */
package com.dradedex.liquibase.ext.tools.jcl;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class JclJobOutput {

    private int rowNum;

    private String text;

}
