/*
 * Restores a YAML snapshot file as a ProRestoredDatabaseSnapshot when a Pro license is valid, and
 * otherwise hands the work to the parent parser. parse builds a loader with createYaml and reads
 * the resource into a map. It then finds the "snapshot" root, creates an offline Database from the
 * stored short name, copies the metadata and loads the tree. Finally it checks for unresolved
 * references. handleUnresolvedReferences uses the ignoreMissingReferences scope value to decide
 * whether the message from buildUnresolvedReferencesMessage is logged as a warning or thrown.
 */
package com.dradedex.liquibase.ext.parser;

import com.dradedex.liquibase.ext.snapshot.ProRestoredDatabaseSnapshot;
import com.dradedex.liquibase.ext.snapshot.UnresolvedReference;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;

import liquibase.GlobalConfiguration;
import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.OfflineConnection;
import liquibase.exception.LiquibaseParseException;
import liquibase.license.LicenseServiceUtils;
import liquibase.parser.core.ParsedNode;
import liquibase.parser.core.yaml.YamlSnapshotParser;
import liquibase.resource.Resource;
import liquibase.resource.ResourceAccessor;
import liquibase.servicelocator.PrioritizedService;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.util.SnakeYamlUtil;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;
import org.yaml.snakeyaml.resolver.Resolver;

/**
 * Extension of {@link YamlSnapshotParser} that restores snapshots as a
 * {@link ProRestoredDatabaseSnapshot} and reports references that cannot
 * be resolved.
 */
public class ProYamlSnapshotParser extends YamlSnapshotParser implements PrioritizedService {

  /**
   * Passed to the loader as its code point limit, set to the largest int value.
   */
  private static final int CODE_POINT_LIMIT = Integer.MAX_VALUE;

  @SuppressWarnings("unchecked")
  @Override
  public DatabaseSnapshot parse(String path, ResourceAccessor resourceAccessor) throws LiquibaseParseException {
    
    // Without a valid Pro license the parent's snapshot type is returned and no
    // unresolved-reference check runs.
    if (!LicenseServiceUtils.isProLicenseValid()) {
      return super.parse(path, resourceAccessor);
    }
    
    Yaml yaml = createYaml();

    try {
      Resource resource = resourceAccessor.get(path);
      if (resource == null) {
        throw new LiquibaseParseException(path+" does not exist");
      }
      else {
        Map<?,?> snapshotData;
        try (InputStream inputStream = resource.openInputStream()) {
          snapshotData = getParsedYamlFromInputStream(yaml, inputStream);
        }
        
        // The document must have a top-level "snapshot" key, and other top-level keys are never
        // read; a missing key raises the "root snapshot node" error.
        Map<?, Object> rootMap = (Map<?, Object>) snapshotData.get("snapshot");
        if (rootMap == null) {
          throw new LiquibaseParseException("Could not find root snapshot node");
        }
        Map<?,Object> databaseMap = (Map<?,Object>) rootMap.get("database");
        String databaseShortName = (String) databaseMap.get("shortName");
        // The registered database is used only for its class; a fresh instance is built with the
        // no-argument constructor and given an offline connection, so restoring needs no live
        // database.
        Database database = DatabaseFactory.getInstance().getDatabase(databaseShortName).getClass().getConstructor().newInstance();
        database.setConnection(new OfflineConnection("offline:" + databaseShortName, null));
        
        ProRestoredDatabaseSnapshot snapshot = new ProRestoredDatabaseSnapshot(database);

        // The whole root map becomes the value of one "snapshot" node, which is what load reads
        // from.
        ParsedNode parsedNode = new ParsedNode(null, "snapshot");
        parsedNode.setValue(rootMap);

        // Keys are turned into strings with String.valueOf, so a numeric key 1 is stored as "1";
        // the values are kept exactly as they were parsed.
        Map<?, ?> metadata = (Map<?, ?>) rootMap.get("metadata");
        if (metadata != null) {
          for (Map.Entry<?, ?> entry : metadata.entrySet()) {
            snapshot.getMetadata().put(String.valueOf(entry.getKey()), entry.getValue());
          }
        }

        snapshot.load(parsedNode, resourceAccessor);

        // Runs only after load has restored the objects; it can throw, and the snapshot built so
        // far is then discarded.
        handleUnresolvedReferences(snapshot, path);

        return snapshot;
      }

    }
    catch (LiquibaseParseException lpe) {
      throw lpe;
    }
    catch (Exception e) {
      throw new LiquibaseParseException(e);
    } 
  }
  
  /**
   * Checks for unresolved references in the snapshot and either logs warnings
   * or throws an error based on the ignoreMissingReferences setting.
   * 
   * @param snapshot The snapshot being restored
   * @param snapshotPath The path to the snapshot file
   * @throws LiquibaseParseException if there are unresolved references and ignoreMissingReferences is not true
   */
  protected void handleUnresolvedReferences(ProRestoredDatabaseSnapshot snapshot, String snapshotPath) 
      throws LiquibaseParseException {
    List<UnresolvedReference> unresolvedRefs = snapshot.getUnresolvedReferences();
    if (unresolvedRefs.isEmpty()) {
      return;
    }
    
    // A missing setting (null) counts as false, so by default unresolved references stop the
    // parse.
    Boolean ignoreMissingReferences = Scope.getCurrentScope().get("ignoreMissingReferences", Boolean.class);
    
    String message = buildUnresolvedReferencesMessage(unresolvedRefs, snapshotPath, ignoreMissingReferences);
    
    if (Boolean.TRUE.equals(ignoreMissingReferences)) {
      // Log as WARNING with standard logging
      Scope.getCurrentScope().getLog(getClass()).warning(message);
    } else {
      // Throw error to halt the operation
      throw new LiquibaseParseException(message);
    }
  }
  
  /**
   * Builds a formatted error/warning message for unresolved references.
   */
  protected String buildUnresolvedReferencesMessage(List<UnresolvedReference> unresolvedRefs, 
      String snapshotPath, Boolean ignoreMissingReferences) {
    StringBuilder sb = new StringBuilder();
    
    // Only the header and the first suggested action depend on the flag. The reference list and
    // the regenerate advice are the same in both cases; for example, two references give two "  -
    // " lines.
    if (Boolean.TRUE.equals(ignoreMissingReferences)) {
      sb.append("WARNING: The snapshot ('").append(snapshotPath)
        .append("') references schema object(s) which cannot be resolved:\n");
    } else {
      sb.append("ERROR: The snapshot ('").append(snapshotPath)
        .append("') references schema object(s) which cannot be resolved,\n");
      sb.append("but '--ignore-missing-references' is set to 'false'.\n");
    }
    
    for (UnresolvedReference ref : unresolvedRefs) {
      sb.append("  - ").append(ref.toDisplayString()).append("\n");
    }
    
    sb.append("Suggested Actions:\n");
    if (Boolean.TRUE.equals(ignoreMissingReferences)) {
      sb.append("  1. Abort operations with unresolved object references by setting the command argument '--ignore-missing-references=false' or\n");
      sb.append("     'LIQUIBASE_COMMAND_IGNORE_MISSING_REFERENCES=FALSE' and re-run the operation.\n");
    } else {
      sb.append("  1. Ignore unresolved object references by setting the command argument '--ignore-missing-references=true' (defaults to 'false') or\n");
      sb.append("     'LIQUIBASE_COMMAND_IGNORE_MISSING_REFERENCES=TRUE' and re-run the operation.\n");
    }
    sb.append("  2. Regenerate the snapshot '").append(snapshotPath)
      .append("' making sure to include the schemas and objects which are noted above as inaccessible and re-run the command.\n");
    
    return sb.toString();
  }

  private Yaml createYaml() {
    LoaderOptions loaderOptions = new LoaderOptions();
    // Set through the Liquibase helper rather than directly on LoaderOptions.
    SnakeYamlUtil.setCodePointLimitSafely(loaderOptions, CODE_POINT_LIMIT);

    Representer representer = new Representer(new DumperOptions());
    DumperOptions dumperOptions = initDumperOptions(representer);

    // SafeConstructor yields plain maps, lists and scalars, and the Map casts in parse rely on
    // that.
    return new Yaml(
        new SafeConstructor(loaderOptions),
        representer,
        dumperOptions,
        loaderOptions,
        new Resolver());
  }

  /**
   * Copies the representer's flow style, scalar style, read-only property setting and time zone
   * into new dumper options, so the two agree.
   */
  private static DumperOptions initDumperOptions(Representer representer) {
    DumperOptions options = new DumperOptions();
    options.setDefaultFlowStyle(representer.getDefaultFlowStyle());
    options.setDefaultScalarStyle(representer.getDefaultScalarStyle());
    options.setAllowReadOnlyProperties(representer.getPropertyUtils().isAllowReadOnlyProperties());
    options.setTimeZone(representer.getTimeZone());
    return options;
  }

  private Map<?, ?> getParsedYamlFromInputStream(Yaml yaml, InputStream inputStream) throws LiquibaseParseException {
    Map<?, ?> parsedParams;
    // Decoded with the configured output file encoding. A document whose top level is not a
    // mapping fails the Map cast inside this try, so it is reported as a syntax error too.
    try (InputStreamReader streamReader = new InputStreamReader(inputStream, GlobalConfiguration.OUTPUT_FILE_ENCODING.getCurrentValue())) {
      parsedParams = yaml.load(streamReader);
    } catch (Exception e) {
      // The message names the first supported file extension.
      throw new LiquibaseParseException("Syntax error in " + getSupportedFileExtensions()[0] + ": " + e.getMessage(), e);
    }
    return parsedParams;
  }

  @Override
  public int getPriority() {
    return 10;
  }
}
