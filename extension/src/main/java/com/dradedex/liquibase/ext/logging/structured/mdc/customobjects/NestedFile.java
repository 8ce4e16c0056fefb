package com.dradedex.liquibase.ext.logging.structured.mdc.customobjects;

import lombok.Getter;

/** A flow file that a stage calls: its name, the calling stage and its path. */
@Getter
public class NestedFile {

    String name;

    String rootStage;

    String path;
}
