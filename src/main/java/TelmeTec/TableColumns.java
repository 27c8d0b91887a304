/*
 * Builds one output row per column for a requested table from OData metadata. execute configures
 * and then calls listColumns, which empties its per-call state, sets resource URL properties and
 * reads the schema; the reader calls onEntity for each entity, filling the columns list.
 * processEntities then walks the collected entities and, for each one, writes the optional Id and
 * Etag columns, the property columns with keys first, the navigation columns and finally the
 * pseudo columns. writeColumn emits each row into context and records its lowercased name under
 * its table in usedColumnNames, which uniqueColumnName reads to add numeric suffixes and
 * addPseudoColumns reads to skip names already present.
 */
package TelmeTec;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class TableColumns extends ODataPayloadBuilder implements EntityListener, ConnectorProvider {

  /**
   * Row keys written by writeColumn beyond the standard ones; extra attributes from the metadata
   * go out under an "x:" prefix instead.
   */
  public static final String INTERNAL_COLUMN_NAME   = "other:internalcolumnname";
  public static final String INTERNAL_DATA_TYPE     = "other:internaldatatype";
  public static final String INTERNAL_KEY           = "other:internalkey";
  public static final String IS_NAVIGATION          = "other:isnavigation";
  public static final String NAVIGATION_ENTITY_SET  = "other:navigationentityset";
  public static final String ENTITY_NAME            = "other:entityname";
  public static final String REQUIRED               = "required";
  public static final String SCHEMA_NAMESPACE       = "other:schemanamespace";
  public static final String NAV_TABLES             = "other:navtables";
  public static final String NAV_TARGETS            = "other:navtargets";
  public static final String NAV_IS_COLLECTION      = "other:naviscollection";
  public static final String DETECTED_ODATA_VERSION = "other:detected_odata_version";
  public static final String VALUES                 = "other:values";
  public static final String IS_COLLECTION          = "other:iscollection";
  public static final String IS_PSEUDO_COLUMN       = "ispseudocolumn";

  /**
   * Fallback table name for entities that have no entityset property.
   */
  protected String tableName = "";
  /**
   * Entities collected by onEntity during readSchema and consumed by processEntities;
   * addPseudoColumns has a local variable of the same name that shadows it.
   */
  protected List<AuthContext> columns = new ArrayList<AuthContext>();
  /**
   * Per table name, the lowercased column names already written; written by writeColumn and read
   * by uniqueColumnName and addPseudoColumns.
   */
  protected Hashtable<String, List<String>> usedColumnNames = new Hashtable<String, List<String>>();

  /**
   * Read by onEntity while readSchema runs, so it has to be assigned before that call; it is
   * assigned only when AllowResourceUrl is on.
   */
  private boolean resourceUrl = false;

  @Override
  public void execute(ConnectorContext context) throws ConnectorException {
    // configure runs before listColumns, which then reads connection and properties.
    configure(context);
    listColumns(context);
  }

  public void listColumns(ConnectorContext context) throws ConnectorException {
    tableName = context.getInput("tablename");
    // The instance is reused across calls, so entities and column names from an earlier call would
    // be used again if the lists were not emptied here.
    columns.clear();
    usedColumnNames.clear();

    boolean isResourceUrl = connection.getBoolean("AllowResourceUrl", false);
    // The flag is stored as the string "true" or "false".
    properties.set("allowresourceurl", isResourceUrl + "");

    if (isResourceUrl) {
      TableInfo table = findTable(context, properties.get("tablename"));
      //Supply the OData service url to the table props
      properties.set("_odataserviceurl", connection.getString("_odataserviceurl"));

      // A missing or unparsable IsResourceURL attribute counts as false here.
      resourceUrl = StringUtil.toBoolean(table.getAttribute("other:IsResourceURL"), false);

      if (resourceUrl) {
        // Feed data is passed on only for resource URL tables; otherwise the key is removed, so no
        // value set by an earlier call stays in properties.
        properties.set("_odatatablefeeddata", connection.getString("_odatatablefeeddata"));
      } else
        properties.remove("_odatatablefeeddata");
    }
    //Reads the metadata; each entity is passed back to onEntity
    context.readSchema(new EntitySchemaReader(), properties, this);
    // Must follow readSchema, because the columns list is filled only by the onEntity callbacks
    // made during that call.
    processEntities(columns);
  }

  /**
   * Joins every value stored under columnName, at indexes 0 to getCount minus one, by handing each
   * to appendUnique with one shared builder; a count of zero gives an empty string.
   */
  private String collectValues(AuthContext ana, String columnName) throws ConnectorException {

    StringBuilder result = new StringBuilder();
    for (int j = 0; j < ana.getCount(columnName); j++) {
      appendUnique(ana.getValue(columnName, j), result, null);
    }

    return result.toString();
  }

  /**
   * Maps each local property name to the property it references, defaulting to the
   * navigation-property constraint keys. For example, properties "OrderID,LineNo" with referenced
   * "ID,Line" give OrderID to ID and LineNo to Line. A repeated property name keeps the last
   * mapping, and with no constraints the map is empty.
   */
  private Hashtable<String, String> buildReferentialConstraints(AuthContext ana) throws ConnectorException {

    //Go through the association constraints and turn them into references.
    String propertyParts = "navigationproperty_constraintproperties";
    String referencedParts = "navigationproperty_constraintreferencedproperties";

    // The association keys replace the navigation keys as a pair whenever the association side has
    // at least one referenced entry.
    if (ana.getCount("association_constraintreferencedproperties") > 0) {
      //there are property mappings
      propertyParts = "association_constraintproperties";
      referencedParts = "association_constraintreferencedproperties";
    }

    Hashtable<String, String> referenced = new Hashtable<String, String>();

    for (int cons = 0; cons < ana.getCount(propertyParts); cons++) {
      // Entries where either side is null or empty are skipped instead of being mapped.
      if (!StringUtil.isNullOrEmpty(ana.getValue(propertyParts, cons)) && !StringUtil.isNullOrEmpty(ana.getValue(referencedParts, cons))) {
        String[] ps = StringUtil.split(ana.getValue(propertyParts, cons), ',');
        String[] rs = StringUtil.split(ana.getValue(referencedParts, cons), ',');

        if (ps.length != rs.length) {
          //this is a bad response from the server.
          throw ConnectionErrors.create(
              "ADO Core",
              "An error occurred while reading the metadata. There is a mismatch in the number of ReferentialConstraint properties for the table.", new Object[] {});
        }

        for (int i = 0; i < rs.length; i++) {
          referenced.put(ps[i], rs[i]);
        }
      }
    }
    return referenced;
  }

  /**
   * Adds the Id column of the entity. It is marked as a key.
   */
  private void addIdColumn(String entityName, String entitySet, String schemaNamespace, String detectedVersion, String navProperties, String navTargets, String navCollections) throws ConnectorException {
    //Add the Id url
    ColumnInfo info = new ColumnInfo();
    // Neither this name nor "Id" goes through uniqueColumnName, but writeColumn records "id", so a
    // later property named Id is renamed to Id2.
    info.internalName = "CData.Id";
    info.isNullable = false;
    info.columnName = "Id";
    info.isKey = true;
    // 12 is the value of java.sql.Types.VARCHAR.
    info.sqlType = 12;
    info.dataType = "Edm.String";
    info.isReadOnly = true;
    info.description = "The Id of the Entity.";
    info.entityName = entityName;
    info.tableName = entitySet;
    info.schemaNamespace = schemaNamespace;
    info.setNavigation(navProperties.toString(), navTargets.toString(), navCollections.toString());
    info.odataVersion = detectedVersion;
    writeColumn(info);
  }
  
  /**
   * Adds the read-only Etag column of the entity.
   */
  private void addEtagColumn(String entityName, String entitySet, String schemaNamespace, String detectedVersion, String navProperties, String navTargets, String navCollections) throws ConnectorException {
    // Unlike the Id column this one is neither a key nor marked non-nullable, so isNullable keeps
    // its default of true; writeColumn still records "etag" for the table.
    ColumnInfo info = new ColumnInfo();
    info.internalName = "CData.Etag";
    info.columnName = "Etag";
    info.sqlType = 12;
    info.dataType = "Edm.String";
    info.isReadOnly = true;
    info.description = "The Etag of the Entity.";
    info.entityName = entityName;
    info.tableName = entitySet;
    info.schemaNamespace = schemaNamespace;
    info.setNavigation(navProperties, navTargets, navCollections);
    info.odataVersion = detectedVersion;
    writeColumn(info);
  }
  
  /**
   * Changes an OData EDM data type to well known SQL types. 
   */
  private int toSqlType(String edmType) {
    int sqlType;
    //map known types to SQL Type
    if (edmType.endsWith("Edm.Boolean")) 
    {
      sqlType = Types.BOOLEAN;
    } 
    else if (edmType.endsWith("Edm.DateTime") || edmType.endsWith("Edm.DateTimeOffset")) 
    {
      sqlType = Types.TIMESTAMP;
    } else if (edmType.endsWith("Edm.Time") || edmType.endsWith("Edm.TimeOfDay")) 
    {
      sqlType = Types.TIME;
    } 
    else if(edmType.endsWith("Edm.Double") || edmType.endsWith("Edm.Single")) 
    {
      // Single is widened to DOUBLE rather than given its own SQL type.
      sqlType = Types.DOUBLE;
    } 
    else if(edmType.endsWith("Edm.Decimal")) 
    {
      sqlType = Types.DECIMAL;
    } 
    else if(edmType.endsWith("Edm.Byte") || edmType.endsWith("Edm.SByte") || edmType.endsWith("Edm.Int16") || edmType.endsWith("Edm.Int32")) 
    {
      sqlType = Types.INTEGER;
    } 
    else if(edmType.endsWith("Edm.Int64")) 
    {
      sqlType = Types.BIGINT;
    } 
    else 
    {
      //just return a string type.
      sqlType = Types.VARCHAR;
    }
    return sqlType;
  }
  
  /**
   * Chooses the column size from the configured size, the metadata max length or the column type.
   * @param edmType The column type.
   * @param columnSize The column size for this column
   * @param defaultColumnSize The default column size for the entire connection.
   * @param maxLength The max length of the column returned by the $metadata
   */
  private String chooseColumnSize(String edmType, String columnSize, String defaultColumnSize, String maxLength) {
    
    String returnValue = (StringUtil.isNullOrEmpty(defaultColumnSize)) ? "" : defaultColumnSize; 
   
    if (!StringUtil.isNullOrEmpty(columnSize)) {
      returnValue = columnSize;
    } else if (!StringUtil.isNullOrEmpty(maxLength) && StringUtil.isNumeric(maxLength)) {
      returnValue = maxLength;
    } else if (edmType.endsWith("Edm.Time") || edmType.endsWith("Edm.TimeOfDay")) {
      returnValue = "60";
    } else if (edmType.endsWith("Edm.Guid")) {
      returnValue = "36";
    }
    
    return returnValue;
  }
  
  /**
   * For each property, create a column. Skip complex types. Add in flags like
   * the navigation properties and descriptions.
   */
  private void addPropertyColumns(AuthContext ana, boolean idExists, String navProperties, String navTargets, String navCollections, String detectedVersion, String columnSize, String defaultColumnSize, Hashtable<String, String> referenced) throws ConnectorException {
    List<ColumnInfo> notkeys = new ArrayList<ColumnInfo>();
    for (int i = 0; i < ana.getCount("property_name"); i++) {
      ColumnInfo info = new ColumnInfo();
      info.dataType = ana.getValue("property_type", i);

      // "Schema.Address.Edm.String" passes through the ".Edm." test, while a complex type name
      // such as "Schema.Address" does not.
      if (info.dataType.startsWith("Edm.") || info.dataType.contains(".Edm.")) {
        // real OData type

        info.sqlType = toSqlType(info.dataType);

        info.internalName = ana.getValue("property_name", i);
        // Without simple names dots become underscores, so "Address.Country" becomes
        // "Address_Country".
        info.columnName = connection.getBoolean("UseSimpleNames", false) ?
                        StringUtil.toSimpleName(info.internalName) : StringUtil.replace(info.internalName, ".", "_");

        // An empty nullable value means the column is nullable.
        info.isNullable = StringUtil.isNullOrEmpty(ana.getValue("property_nullable", i)) ? true : StringUtil.toBoolean(ana.getValue("property_nullable", i), true);

        info.tableName = (ana.getProperty("entityset") != null) ? ana.getProperty("entityset") : tableName;

        // The check is made against names already written; non-key columns are written only after
        // the loop, so their own names are not yet in usedColumnNames here.
        info.columnName = uniqueColumnName(info.tableName, info.columnName);
        info.isInternalKey = StringUtil.toBoolean(ana.getValue("property_iskey", i), false);

        // idExists is the processEntities Id flag; when the Id column is present it holds the key,
        // and isInternalKey alone keeps the metadata's key flag.
        if (idExists) {
          info.isKey = false; //don't set as a primary key, the Id column is the key
        } else {
          info.isKey = info.isInternalKey; //just set key
        }
        info.description = "This field is dynamic and maps to the OData column with the same name.";

        info.isRequired = StringUtil.toBoolean(ana.getValue("property_required", i), false);
        info.entityName = ana.getProperty("entityname");
        info.schemaNamespace = ana.getProperty("schemanamespace");

        info.isCollection = StringUtil.toBoolean(ana.getValue("property_iscollection", i), false);

        info.values = ana.getValue("property_members", i);
        info.setNavigation(navProperties, navTargets, navCollections);

        info.odataVersion = detectedVersion;

        info.otherAttrNames = ana.getValue("property_otherattrnames", i);
        info.otherAttrValues = ana.getValue("property_otherattrvalues", i);

        // The lookup uses the raw property name, not the possibly renamed column name, because the
        // map keys come from the metadata.
        if (referenced.containsKey(ana.getValue("property_name", i))) {
          info.references = referenced.get(ana.getValue("property_name", i));
        }

        // The connection-wide size arguments are passed on unchanged, so chooseColumnSize decides
        // per property which source wins.
        info.columnSize = chooseColumnSize(info.dataType, columnSize, defaultColumnSize, ana.getValue("property_maxlength", i));

        if (info.isKey) {
          writeColumn(info);
        } else {
          notkeys.add(info); //added after the keys
        }
      } // else - it's a complex type and we skip it
    }

    //For notkeys, add them in. This is done so that KEYS show up at the beginning of the table.
    for (ColumnInfo info : notkeys) {
      writeColumn(info);
    }
  }

  /**
   * Add the navigation properties as columns.
   */
  private void addNavigationColumns(AuthContext ana, String detectedVersion) throws ConnectorException {
    // One column is written per index of navigationproperty_entityset, and the name and type at
    // the same index are read alongside it.
    for (int i = 0; i < ana.getCount("navigationproperty_entityset"); i++) {
      ColumnInfo info = new ColumnInfo();
      info.internalName = ana.getValue("navigationproperty_name", i);

      info.tableName = (ana.getProperty("entityset") != null) ? ana.getProperty("entityset") : tableName;
      // Navigation names get a "Linked" prefix, for example "Orders" becomes "LinkedOrders", or
      // "LinkedOrders2" when that name is already used.
      info.columnName = uniqueColumnName(info.tableName, "Linked" + StringUtil.replace(info.internalName, ".", "_"));
      info.dataType = ana.getValue("navigationproperty_type", i);
      info.sqlType = 12;//varchar
      info.description = "This field is dynamic and maps to the OData column with the same name.";
      info.entityName = ana.getProperty("entityname");
      info.schemaNamespace = ana.getProperty("schemanamespace");
      info.isNavigation = true;
      info.odataVersion = detectedVersion;
      // Navigation columns always get size 10000, without using chooseColumnSize.
      info.columnSize = "10000";
      info.navigationEntitySet = ana.getValue("navigationproperty_entityset", i);
      // setNavigation is not called here, so navTables and navTargets keep their empty defaults
      // and only navIsCollection is filled, from this property's own flag.
      info.navIsCollection = ana.getValue("navigationproperty_iscollection", i);

      writeColumn(info);
    }
  }

  /**
   * Add the pseudo columns configured in the connection. Names that are already
   * used as columns of the table are skipped.
   */
  private void addPseudoColumns(AuthContext ana, String tname, String detectedVersion, String navProperties, String navTargets, String navCollections) throws ConnectorException {
    // Runs after every other column of the entity has been written, so the used-name list it
    // checks already includes them all.
    String pseudoColumns = connection.getString("pseudocolumns");

    if (!StringUtil.isNullOrEmpty(pseudoColumns)) {

      List<String> columns = usedColumnNames.get(tname);

      // The exact value "*=*" selects four fixed pseudo columns; any other value is treated as a
      // comma-separated list of names.
      if (pseudoColumns.equals("*=*")) {
        //Add in all the pseudo columns.
        ColumnInfo info;

        // Pseudo columns are never renamed with a suffix; a name that clashes, compared in
        // lowercase, is simply left out.
        if (!columns.contains("filter")) {
          info = createPseudoColumn("Filter", ana.getProperty("entityname"), ana.getProperty("schemanamespace"), detectedVersion, navProperties, navTargets, navCollections);
          info.description = "An optional custom filter that can be used instead of the one generated from the Query. Only used when selecting data.";
          info.isPseudoColumn = true;
          info.tableName = tname;
          writeColumn(info);
        }

        if (!columns.contains("directurl")) {
          info = createPseudoColumn("DirectURL", ana.getProperty("entityname"), ana.getProperty("schemanamespace"), detectedVersion, navProperties, navTargets, navCollections);
          info.description = "A direct URL to get data from. Overrides all other inputs other than InlineData and gets data from this URL during a SELECT.";
          info.isPseudoColumn = true;
          info.tableName = tname;
          writeColumn(info);
        }

        if (!columns.contains("httpmethod")) {
          info = createPseudoColumn("HTTPMethod", ana.getProperty("entityname"), ana.getProperty("schemanamespace"), detectedVersion, navProperties, navTargets, navCollections);
          info.description = "The http method to use when executing this request. It is an override for unique circumstances and should not normally need to be set.";
          info.isPseudoColumn = true;
          info.tableName = tname;
          writeColumn(info);
        }

        if (!columns.contains("urltype")) {
          info = createPseudoColumn("URLType", ana.getProperty("entityname"), ana.getProperty("schemanamespace"), detectedVersion, navProperties, navTargets, navCollections);
          info.description = "The type of url being submitted when specifying the directurl. In general this should never be specified.";
          info.isPseudoColumn = true;
          info.tableName = tname;
          writeColumn(info);
        }
      } else {
        // writeColumn adds each new name to the same list, so "Foo,foo" yields only Foo, and an
        // entry such as "Id" is skipped when the Id column exists.
        String[] pcols = StringUtil.tokenize(pseudoColumns, ",");
        for (int j = 0; j < pcols.length; j++) {
          if (!columns.contains(pcols[j].toLowerCase())) {
            ColumnInfo info = createPseudoColumn(pcols[j], ana.getProperty("entityname"), ana.getProperty("schemanamespace"), detectedVersion, navProperties, navTargets, navCollections);
            // Columns from an explicit list keep isPseudoColumn false, which differs from the four
            // built-in ones above.
            info.description = "The pseudo-column " + pcols[j] + " available for inputs only.";
            info.tableName = tname;
            writeColumn(info);
          }
        }
      }
    }
  }

  /**
   * Read the entities in the list, adding it to the schema of the database.
   * @param entities The list of entities.
   */
  protected void processEntities(List<AuthContext> entities) throws ConnectorException {

    // Connection-wide settings are read once and shared by every entity in the loop.
    String columnSize = connection.getString("ColumnSize");
    String defaultColumnSize = connection.getString("DefaultColumnSize");
    Boolean üseIdUrl = useIdUrl;
    Boolean ũseEtag = useEtags;

    for (AuthContext ana : entities) {

      String navEntitySet = collectValues(ana, "navigationproperty_entityset");
      String navName = collectValues(ana, "navigationproperty_name");
      String navIsCollection = collectValues(ana, "navigationproperty_iscollection");

      Hashtable<String, String> referenced = buildReferentialConstraints(ana);

      String detectedVersion = ana.getProperty("odataversion");

      // A non-empty ODataVersion replaces the entity's detected version unless it equals "AUTO" in
      // any case; "auto" leaves the detected value, while another value such as "V4" overrides it.
      if (!StringUtil.isNullOrEmpty(connection.getString("ODataVersion")) && !connection.getString("ODataVersion").toUpperCase().equals("AUTO")) { //Overrides
        detectedVersion = connection.getString("ODataVersion");
      }

      String entityName = ana.getProperty("entityname");
      String schemaNamespace = ana.getProperty("schemanamespace");
      // The entityset property names the output table; without it the requested table name is
      // used.
      String tname = (ana.getProperty("entityset") != null) ? ana.getProperty("entityset") : tableName;

      // Id is written before the properties so that it wins any clash with a property of the same
      // name, which then gets a suffix.
      if (üseIdUrl) {		
        addIdColumn(entityName, tname, schemaNamespace, detectedVersion, navName, navEntitySet, navIsCollection);
      }
      
      if (ũseEtag) {
        addEtagColumn(entityName, tname, schemaNamespace, detectedVersion, navName, navEntitySet, navIsCollection);
      }
      
      // The argument order of the three navigation strings matches the names, entity sets and
      // collection flags that setNavigation stores.
      addPropertyColumns(ana, üseIdUrl, navName, navEntitySet, navIsCollection, detectedVersion, columnSize, defaultColumnSize, referenced);
      
      addNavigationColumns(ana, detectedVersion);

      addPseudoColumns(ana, tname, detectedVersion, navName, navEntitySet, navIsCollection);
    }
  }

  /**
   * Ensure that the name is unique. If a name clashes, append a number.
   * @param key The unique identifier for the local table.
   * @param name The column name to check.
   */
  private String uniqueColumnName(String key, String name) {
    List<String> existing = null;

    if (usedColumnNames.containsKey(key)) {
      existing = usedColumnNames.get(key);
    } else {
      existing = new ArrayList<String>();
      usedColumnNames.put(key, existing);
    }

    //lowercase it for this - however, store the mixed case version
    if (existing.contains(name.toLowerCase())) {
      for (int num = 2; ; num++) {
        if (!existing.contains(name.toLowerCase() + num)) {
          name = name + num;
          break;
        }
      }
    }

    return name;
  }

  /**
   * Create a pseudo column with the specified name.
   * @param name The name of the pseudo-column. 
   * @param entityName The entity name.
   * @param schemaNamespace The schema namespace name.
   * @param detectedVersion The detected odata version.
   */
  private ColumnInfo createPseudoColumn(String name, String entityName, 
          String schemaNamespace, String detectedVersion, String navProperties, String navTargets, String navCollections) {
    ColumnInfo info = new ColumnInfo();
    info.internalName = "CData." + name;
    info.columnName = name;
    info.dataType = "String";
    info.sqlType = 12;
    info.isReadOnly = true;
    info.entityName = entityName;
    info.schemaNamespace = schemaNamespace;
    info.odataVersion = detectedVersion;
    // An empty size is written for pseudo columns, not a size from chooseColumnSize.
    info.columnSize = ""; //no column size
    info.setNavigation(navProperties, navTargets, navCollections);
    return info;
  }

  /**
   * Write a column to the result set. Track the result set.
   * @param fci The column information.
   */
  private void writeColumn(ColumnInfo fci) throws ConnectorException {
    context.put("ColumnName", fci.columnName);
    context.put("IsKey", "" + fci.isKey);
    context.put("IsNullable", "" + fci.isNullable);
    context.put("SystemDataType", getTypeName(fci.sqlType));
    context.put("IsReadOnly", "" + fci.isReadOnly);
    context.put("ColumnSize", "" + fci.columnSize);
    context.put("Description", fci.description);
    context.put("References", "" + fci.references);
    context.put("TableName", fci.tableName);

    context.put(INTERNAL_COLUMN_NAME, fci.internalName);
    context.put(INTERNAL_DATA_TYPE, fci.dataType);
    context.put(INTERNAL_KEY, "" + fci.isInternalKey);
    context.put(IS_NAVIGATION, "" + fci.isNavigation);
    context.put(NAVIGATION_ENTITY_SET, "" + fci.navigationEntitySet);
    context.put(REQUIRED, "" + fci.isRequired);
    context.put(ENTITY_NAME, fci.entityName);
    context.put(SCHEMA_NAMESPACE, fci.schemaNamespace);
    context.put(NAV_TABLES, fci.navTables);
    context.put(NAV_TARGETS, fci.navTargets);
    context.put(NAV_IS_COLLECTION, fci.navIsCollection);
    context.put(DETECTED_ODATA_VERSION, fci.odataVersion);
    context.put(VALUES, fci.values);
    context.put(IS_COLLECTION, "" + fci.isCollection);
    context.put(IS_PSEUDO_COLUMN, "" + fci.isPseudoColumn);

    // Extra attribute names and values are paired by index; for example, names "a,b" with values
    // "1,2" put x:a as 1 and x:b as 2.
    if (!StringUtil.isNullOrEmpty(fci.otherAttrNames)) {
      String[] names = StringUtil.split(fci.otherAttrNames, ',');
      String[] vals = StringUtil.split(fci.otherAttrValues, ',');

      for (int i = 0; i < names.length; i++) {
        context.put("x:" + names[i], vals[i]);
      }
    }

    context.nextRow();

    //Track the column name for the uniqueness checks
    List<String> columns = null;

    // The list may already exist from uniqueColumnName, or is created here for a table first seen
    // in this call, as for pseudo columns or Id columns.
    if (usedColumnNames.containsKey(fci.tableName)) {
      columns = usedColumnNames.get(fci.tableName);
    } else {
      columns = new ArrayList<String>();
      usedColumnNames.put(fci.tableName, columns);
    }

    // Names are stored in lowercase, so later clash checks ignore case.
    columns.add(fci.columnName.toLowerCase());
  }

  @Override
  public String getInfo() {
    StringBuffer sb = new StringBuffer();
    sb.append("<rsb:info                     desc='Returns the columns for a specified table.'>");
    sb.append("<input name='tablename'       desc='The name of the table being searched.' required='true' />");
    sb.append("<input name='*'               desc='Various connection string properties, which may change.' />");
    sb.append("<output name='EntityName'                 desc='The underlying entity name.' />");
    sb.append("<output name='SchemaNamespace'            desc='The underlying schema namespace associated with the entity.' />");
    sb.append("<output name='int_ColumnName'             desc='The internal column name. For example: Address.Country.' />");
    sb.append("<output name='ColumnName'                 desc='The column name the user sees. For example: Address_Country.' />");
    sb.append("<output name='SystemDataType'             desc='The column type used by SQLite. For example: string.' />");
    sb.append("<output name='DataSourceDataType'         desc='The internal column type. For example: Schema.Address.Edm.String.' />");
    sb.append("<output name='IsKey'                      desc='Boolean indicating if the column is a key.' />");
    sb.append("<output name='IsReadOnly'                 desc='Boolean indicating if the column is read-only.' />");
    sb.append("<output name='Description'                desc='The description of the column.' />");
    sb.append("<output name='Required'                   desc='Boolean indicating if the column is required on inserts -- these map to the actual keys in the OData structure and not just the Id URL. There can be several of these, but they will always be included in the Id URL.' />");
    sb.append("</rsb:info>");
    return sb.toString();
  }

  @Override
  public void onEntity(AuthContext ana) throws ConnectorException {
    //If we are not in resource url mode, only use Entities.
    if (resourceUrl || !StringUtil.isNullOrEmpty(ana.getProperty("entityname"))) {
      columns.add(ana);
    }
  }

  /**
   * The description of one column while it is built; writeColumn turns it into an output row.
   */
  static class ColumnInfo {
    String internalName = "";
    String columnName = "";
    boolean isKey = false;
    /**
     * Columns are nullable unless a builder sets otherwise, as the Id column does.
     */
    boolean isNullable = true;
    int sqlType = Types.VARCHAR;
    String dataType = "";
    boolean isReadOnly = false;
    String description = "";
    String entityName = "";
    String tableName = "";
    String schemaNamespace = "";
    String odataVersion = "";
    boolean isInternalKey = false;
    boolean isRequired = false;
    boolean isCollection = false;
    String values = "";
    String otherAttrNames = "";
    String otherAttrValues = "";
    /**
     * Stays null when the property references nothing, which writeColumn outputs as "null".
     */
    String references = null;
    String columnSize = "";
    boolean isNavigation = false;
    String navigationEntitySet = "";
    String navIsCollection = "";
    String navTables = "";
    String navTargets = "";
    boolean isPseudoColumn = false;

    /** the navigation property names, their entity sets and collection flags of the entity */
    void setNavigation(String properties, String targets, String collections) {
      navTables = properties;
      navTargets = targets;
      navIsCollection = collections;
    }
  }
}
