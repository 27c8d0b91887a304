package TelmeTec;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Parses the OData $metadata document and writes out the entity, property, navigation property,
 * association and function import definitions.
 */
public class MetadataParser extends AbstractMetadataHandler implements MetadataListener, ResponseHandler {
    PropertyList xmlReader = null;
    private boolean parseEntityTypes;//determines which kind of parsing to do
    private int entityTypeIndex = -1;
    private int complexTypeIndex = -1;
    private String namespace = "";
    private String currentPath = "";
    private String entitySetFilter = "";
    private String entityTypeFilter = "";

    private Hashtable entityTypeIndexByName = new Hashtable();//fast lookup table for the main EntityType objects
    private Hashtable entitySetNameByType = new Hashtable();//lookup table for OData below 4.0 to map an EntityType to its EntitySet name
    private Hashtable complexTypeIndexByName = new Hashtable();//fast lookup table for the ComplexType and EnumType objects
    private Hashtable associationByName = new Hashtable();
    private Vector pendingProperties = new Vector();//used to find the properties of ComplexType properties
    private Vector<EntityType> entityTypes = new Vector<>();//holds all the EntityType objects
    private Vector complexTypes = new Vector();//holds all the ComplexType and EnumType objects
    private Vector associations = new Vector();//holds all association objects from OData 2.0 metadata
    private Vector entitySets = new Vector();
    private Vector functionImports = new Vector();
    /**
     * The list of known property attributes.  This list is used to exclude attributes listed in this list so that the
     * attribute text can be captured in the properties table.
     */
    private Vector knownPropertyAttributes = new Vector();
    //errors caught during event parsing; they are rethrown by writeMetadata
    private Exception parseError = null;
    
    public MetadataParser(ConnectorContext params) throws ODataException {
        this.params = params;
        knownPropertyAttributes.add("name");
        knownPropertyAttributes.add("type");
        knownPropertyAttributes.add("nullable");
        knownPropertyAttributes.add("unicode");
        knownPropertyAttributes.add("maxlength");
        xmlReader = new PropertyList(this, this);
        xmlReader.setNamespaceAware(false);
        xmlReader.setValidating(false);
        xmlReader.setCoalescing(false);
        if (!StringUtils.isNullOrEmpty(this.params.getInput("entityset"))) {
            entitySetFilter = this.params.getInput("entityset");
        }
        if (!StringUtils.isNullOrEmpty(this.params.getInput("entity"))) {
            entityTypeFilter = this.params.getInput("entity");
        }
    }
    
    public void fetchService(boolean enabled) {
        parseEntityTypes = enabled;
    }
    
    @Override
    public void setRawValue(String xml) {
        xmlReader.parse(xml);
    }
    
    // <editor-fold defaultstate="collapsed" desc="Event Handler Interface">
    @Override
    public void onText(String text) {
    }
    
    @Override
    public void onRootName(String xml) throws ODataException {
        setVersion(xml);
    }
    
    @Override
    public void fetchTableFeed(String link) {
    }
    
    @Override
    public boolean isFinished() {
        return false;
    }
    
    @Override
    public void validateUrl(String link) {
    }
    
    @Override
    public void onEndTag(String xml) {
        xmlReader.parse(xml);
    }
    
    @Override
    public void urlEncode(String data) {
    }
    
    @Override
    public void onError(int status, String message) {
    }
    
    @Override
    public void onAttributes(String elementName, String[] names) {
    }
    
    @Override
    public void urlDecode(String data) {
    }
    
    @Override
    public void setCharset(String charset) {
    }
    
    // </editor-fold>
    @Override
    public void onStartDocument(String docType) {
    }
    
    @Override
    public void extractErrorMessage(String uri, String mimeType) {
    }
    
    @Override
    public void onNamespace(String prefix, String value) {
    }
    
    @Override
    public void onStartElement(String prefix, String localName, String qName, boolean startTag) {
        try {
            String typename = "";
            int typeIndex = 0;
            
            // After the first error the handler stops changing state; the stored exception is
            // rethrown by writeMetadata, because exceptions cannot leave these event callbacks.
            if (parseError != null)
                return;
            
            // The path mirrors the element nesting with prefixes removed, e.g.
            // "/Edmx/DataServices/Schema/EntityType"; onEndElement pops one segment, so every
            // start must be matched by an end or later path checks drift.
            currentPath = currentPath + "/" + stripNamespacePrefix(qName);
            // Comparisons on the root and DataServices paths ignore case, but the qName branches
            // below compare exactly, so element names must match case there.
            if (currentPath.toLowerCase().equals("/edmx")) {
                String valStr = xmlReader.getAttribute("Version");
                if(!StringUtils.isNullOrEmpty(valStr) ) {
                    // Only the exact string "4.0" raises the version here; any other Version value
                    // leaves the current version unchanged.
                    if (valStr.equals("4.0")) {
                        version = 4.0;
                        log(8, "Set detected ODataVersion based on $metadata to: " + version);
                    }
                }
            }else if (currentPath.toLowerCase().equals("/edmx/dataservices")) {
                double dataServiceVersion = -1, 
                       maxDataServiceVersion = -1;
                String dataServiceVersionStr = xmlReader.getAttribute("DataServiceVersion");
                String maxDataServiceVersionStr = xmlReader.getAttribute("MaxDataServiceVersion");
                if(!StringUtils.isNullOrEmpty(dataServiceVersionStr) )
                    dataServiceVersion = StringUtils.parseDouble(dataServiceVersionStr, dataServiceVersion);
                
                if(!StringUtils.isNullOrEmpty(maxDataServiceVersionStr) ) 
                    maxDataServiceVersion = StringUtils.parseDouble(maxDataServiceVersionStr, maxDataServiceVersion);
                
                // The version is only ever raised, never lowered: with DataServiceVersion "1.0"
                // and MaxDataServiceVersion "3.0" against a starting 2.0 the result is 3.0. A
                // missing or unparsable value stays -1 and changes nothing.
                if(dataServiceVersion > version)
                    version = dataServiceVersion;
                if(maxDataServiceVersion > version)
                    version = maxDataServiceVersion;
                
                log(8, "Set detected ODataVersion based on $metadata to: " + version);
            }else if (qName.equals("Schema")) {
                namespace = xmlReader.getAttribute("Namespace");
                // Parse over each EntityType element
            }else if (qName.equals("EntityType")) {
                // The index is incremented before the add so it always equals the position of the
                // last EntityType in entityTypes; child elements rely on it pointing at the
                // enclosing type.
                entityTypeIndex++;
                EntityType type = new EntityType();
                
                type.baseType = xmlReader.getAttribute("BaseType");
                type.name = xmlReader.getAttribute("Name");
                type.namespace = namespace;
                entityTypes.add(type);
                
                // Keys are "namespace.Name", which is the form EntitySet/@EntityType and BaseType
                // use for lookups; a duplicate name in the same namespace overwrites the earlier
                // index.
                entityTypeIndexByName.put(namespace + "." + type.name, entityTypeIndex);
            }else if (qName.equals("EntitySet")) {
                ConnectionInfo e = new ConnectionInfo();
                // ConnectionInfo is reused here: description holds the EntityType name and version
                // holds the EntitySet name, and writeMetadata reads them that way.
                e.description = xmlReader.getAttribute("EntityType");
                e.version = xmlReader.getAttribute("Name");
                //maps the EntityType to the EntitySet name
                if (this.version < 4.0) {
                    entitySetNameByType.put(e.description, e.version);
                }
                entitySets.add(e);
                // Singleton is NEW in V4 ... and very similar to EntitySet
            }else if (qName.equals("Singleton")) {
                ConnectionInfo e = new ConnectionInfo();
                e.description = xmlReader.getAttribute("Type");
                e.version = xmlReader.getAttribute("Name");
                // Only Singletons set enabled, so writeMetadata reports entitykind "Singleton" for
                // them and "EntitySet" otherwise.
                e.enabled = true;// In V4.0 sources, use enabled to represent isSingleton
                entitySets.add(e);
                // The bindings belong to the last EntitySet / Singleton and are used when writing the navigation properties
            }else if (qName.equals("NavigationPropertyBinding")) {
                // NavigationPropertyBinding are part of EntitySet / Singleton: Path is the navigation property, Target the entity set it links to
                ((ConnectionInfo) entitySets.elementAt(entitySets.size() - 1)).properties.put(xmlReader.getAttribute("Path"), 
                                                                                              xmlReader.getAttribute("Target"));

            }else if (qName.equals("FunctionImport")) {
                FunctionImport app = new FunctionImport();
                app.name = xmlReader.getAttribute("Name");
                // A V4 ReturnType child element overwrites these three fields, since it is handled
                // after the attributes are read.
                app.returnType = xmlReader.getAttribute("ReturnType"); //V2 Only, V4 we look at the ReturnType element
                app.entitySet = xmlReader.getAttribute("EntitySet"); //V2 Only
                app.entitySetPath = xmlReader.getAttribute("EntitySetPath"); //V4 only
                
                String tempStr = xmlReader.getAttribute("IsBindable");
                if(!StringUtils.isNullOrEmpty(tempStr)) {
                    app.bindable = StringUtils.parseBoolean(tempStr, app.bindable);
                }
                tempStr = xmlReader.getAttribute("IsComposable");
                if(!StringUtils.isNullOrEmpty(tempStr)) {
                    app.composable = StringUtils.parseBoolean(tempStr, app.composable);
                }
                tempStr = xmlReader.getAttribute("IsSideEffecting");
                if(!StringUtils.isNullOrEmpty(tempStr)) {
                    app.sideEffecting = StringUtils.parseBoolean(tempStr, app.sideEffecting);
                }
                app.httpMethod = xmlReader.getAttribute("HttpMethod");
                functionImports.add(app);
                // In V4.0 Only
            } else if (qName.equals("ReturnType") && currentPath.endsWith("FunctionImport/ReturnType")) {
                ReturnTypeInfo r = new ReturnTypeInfo();
                r.entitySet = xmlReader.getAttribute("EntitySet");
                r.entitySetPath = xmlReader.getAttribute("EntitySetPath");
                r.type = xmlReader.getAttribute("Type");
                
                // The ReturnType element belongs to the last FunctionImport
                FunctionImport app = (FunctionImport)functionImports.lastElement();
                app.returnType = r.type;
                app.entitySet = r.entitySet;
                app.entitySetPath = r.entitySetPath;
                
                // The Parameter element is always under the FunctionImport element
            }else if (qName.equals("Parameter") && currentPath.endsWith("FunctionImport/Parameter")) {
                FunctionParameter param = new FunctionParameter();
                
                String tempStr = xmlReader.getAttribute("MaxLength");
                if(!StringUtils.isNullOrEmpty(tempStr)) {
                    // An empty or missing attribute leaves the field at its default, so a parse
                    // only happens when text is present.
                    param.maxLength = StringUtils.parseInt(tempStr);
                }

                tempStr = xmlReader.getAttribute("Nullable");
                if(!StringUtils.isNullOrEmpty(tempStr)) {
                    param.nullable = StringUtils.parseBoolean(tempStr, param.nullable);
                }
                
                // Precision and Scale are only for DateTime and Decimal
                tempStr = xmlReader.getAttribute("Precision");
                if(!StringUtils.isNullOrEmpty(tempStr)) {
                    param.precision = StringUtils.parseInt(tempStr);
                }
                tempStr = xmlReader.getAttribute("Scale");
                if(!StringUtils.isNullOrEmpty(tempStr)) {
                    param.scale = StringUtils.parseInt(tempStr);
                }
                
                tempStr = xmlReader.getAttribute("SRID");
                if(!StringUtils.isNullOrEmpty(tempStr)) {
                    param.srid = StringUtils.parseInt(tempStr);
                }
                
                param.mode = xmlReader.getAttribute("Mode");
                param.name = xmlReader.getAttribute("Name");
                // The parameter belongs to the last FunctionImport
                FunctionImport app = (FunctionImport)functionImports.lastElement();
                app.params.add(param);
            }else if (qName.equals("Association")) {
                Association temp = new Association();
                temp.name = xmlReader.getAttribute("Name");
                associations.add(temp);
                associationByName.put(namespace + "." + temp.name, temp);
                
            }else if (currentPath.endsWith("Association/End")) {
                if (associations.size() > 0) {
                    AssociationEnd end = new AssociationEnd();
                    end.value = xmlReader.getAttribute("Multiplicity");
                    end.kind = xmlReader.getAttribute("Role");
                    end.name = xmlReader.getAttribute("Type");
                    ((Association) associations.lastElement()).ends.add(end);
                }
            }else if (currentPath.endsWith("Association/ReferentialConstraint/Principal")) {
                ((Association) associations.lastElement()).referentialConstraint.principalRole = xmlReader.getAttribute("Role");
            }else if (currentPath.endsWith("Association/ReferentialConstraint/Dependent")) {
                ((Association) associations.lastElement()).referentialConstraint.dependentRole = xmlReader.getAttribute("Role");
            }else if (currentPath.endsWith("Association/ReferentialConstraint/Principal/PropertyRef")) {
                ((Association) associations.lastElement()).referentialConstraint.principalProperties.add(xmlReader.getAttribute("Name"));
            }else if (currentPath.endsWith("Association/ReferentialConstraint/Dependent/PropertyRef")) {
                ((Association) associations.lastElement()).referentialConstraint.dependentProperties.add(xmlReader.getAttribute("Name"));
            }else if (parseEntityTypes) {
                // Parse over each Key element
                if (qName.equals("PropertyRef") && currentPath.toLowerCase().equals("/edmx/dataservices/schema/entitytype/key/propertyref")) {
                    // Set the key name and add to the array of keys
                    ((EntityType) entityTypes.get(entityTypeIndex)).keys.add(namespace + "." + xmlReader.getAttribute("Name"));
                    // Parse over each Property element
                }else if (qName.equals("Property") && currentPath.toLowerCase().equals("/edmx/dataservices/schema/entitytype/property")) {
                    // Instantiate a new Property Object
                    Property property = new Property();
                    // Set the name, type, nullable and MaxLength attribute value
                    property.name = xmlReader.getAttribute("Name");
                    property.type = xmlReader.getAttribute("Type");
                    property.nullable = xmlReader.getAttribute("Nullable");
                    property.unicode = xmlReader.getAttribute("Unicode");
                    property.maxLength = xmlReader.getAttribute("MaxLength");
                    //All un-recognized attributes will be added to the 'other properties' columns
                    for (int i = 0; i < xmlReader.getAttributes().size(); i++) {
                        if (knownPropertyAttributes.indexOf(xmlReader.getName(i).toLowerCase()) == -1) {
                            property.otherAttrNames += xmlReader.getName(i) + ",";
                            property.otherAttrValues += xmlReader.getAttributeValue(i) + ",";
                        }
                    }
                    if(!StringUtils.isNullOrEmpty(property.otherAttrNames)) {
                        property.otherAttrNames = property.otherAttrNames.substring(0, property.otherAttrNames.lastIndexOf(','));
                        property.otherAttrValues = property.otherAttrValues.substring(0, property.otherAttrValues.lastIndexOf(','));                        
                    }
                    // Set the required attribute based on whether the property was defined in the key element
                    if (((EntityType) entityTypes.get(entityTypeIndex)).keys.contains(namespace + "." + property.name)) {
                        property.required = "true";
                    }else {
                        property.required = "false";
                    }
                    // Add to the array of properties of the current Entity Type
                    ((EntityType) entityTypes.get(entityTypeIndex)).properties.add(property);
                    // Flatten the '.' in the type to map to a ComplexType
                    typename = property.type;
                    
                    // "Collection(NS.Addr)" is 11 characters of prefix plus the closing
                    // parenthesis, leaving "NS.Addr".
                    if (property.type.indexOf("Collection(") == 0) {
                        // Strip the 'Collection(' prefix and the closing parenthesis
                        typename = typename.substring(11, typename.length() - 1);
                        // Set Type attribute to new Value ...
                        property.type = typename;
                        property.collection = true;
                    }
                    
                    if (!property.type.startsWith("Edm.")) {
                        String namespace = typename.substring(0, property.type.lastIndexOf('.'));
                        String name = typename.substring(property.name.lastIndexOf('.') + 1);
                        // Search for the property type in the complexTypes table
                        if (complexTypeIndexByName.containsKey(property.type)) {
                            typeIndex = ((Integer) complexTypeIndexByName.get(property.type)).intValue();
                            // Either EnumType or ComplexType
                            if (complexTypes.get(typeIndex) instanceof EnumType) {
                                EnumType cType = (EnumType) complexTypes.get(typeIndex);
                                // No members to add ... just add the base type for this EdmEnum...which is a String
                                property.type = property.type + ".Edm.String";
                            } else {
                                // if found, then get the index ... and call the routine to add ComplexType and nested ComplexTypes
                                addComplexProperties(typeIndex, property, entityTypeIndex);
                            }
                        } else {
                            // if not found, then add a pending complex type.  (Since ComplexType may be defined later in the file, the ComplexType needs to be associated to the EntityType after the parse is done to ensure that the reference is properly added)
                            PendingProperty pending = new PendingProperty();
                            pending.entityTypeIndex = entityTypeIndex;
                            //index of the property that was just added to the entity type
                            pending.propertyIndex = ((EntityType) entityTypes.get(entityTypeIndex)).properties.size() - 1;
                            pending.typeName = property.type;
                            pendingProperties.add(pending);
                        }
                    }
                }else if (qName.equals("NavigationProperty")) {
                    NavigationProperty navigationProperty = new NavigationProperty();
                    navigationProperty.name = xmlReader.getAttribute("Name");
                    // Set NavProperty attributes
                    if (this.version >= 4.0) {
                        // Only populated in OData V4
                        if (!StringUtils.isNullOrEmpty(xmlReader.getAttribute("containstarget"))) {
                            navigationProperty.containsTarget = StringUtils.parseBoolean(xmlReader.getAttribute("containstarget"), false);
                        }
                        navigationProperty.partner = xmlReader.getAttribute("Partner");
                        navigationProperty.type = xmlReader.getAttribute("Type");
                        navigationProperty.nullable = xmlReader.getAttribute("Nullable");
                    } else {
                        //only populated in OData V2, since replaced by Partner property in V4.
                        navigationProperty.toRole = xmlReader.getAttribute("ToRole");
                        navigationProperty.fromRole = xmlReader.getAttribute("FromRole");
                        navigationProperty.relationship = xmlReader.getAttribute("Relationship");
                    }
                    //Add to the array of navigation properties of the current Entity Type
                    ((EntityType) entityTypes.get(entityTypeIndex)).navigationProperties.add(navigationProperty);
                }else if (qName.equals("ReferentialConstraint")) {
                    
                    // Only need to worry about this if OData V4 ... for OData V2 ReferentialConstraint can be derived
                    //  from Association.
                    if (this.version >= 4.0) {
                        // A ReferentialConstraint attaches to the most recent navigation property
                        // of the current entity type; with none yet it is ignored.
                        if (((EntityType) entityTypes.get(entityTypeIndex)).navigationProperties.size() > 0) {
                            // Get the last navigationProperties ... constraints
                            NavigationProperty navigationProperty = ((EntityType) entityTypes.get(entityTypeIndex)).navigationProperties.lastElement();
                            
                            // Add the Constraint Definition
                            TextBundle t = new TextBundle();
                            t.type = xmlReader.getAttribute("Property");
                            t.value = xmlReader.getAttribute("ReferencedProperty");
                            navigationProperty.constraints.add(t);
                        }
                    }
                    // Parse over each ComplexType element
                }else if (qName.equals("ComplexType")) {
                    // ComplexType and EnumType share one index and one vector, so the index stored
                    // in complexTypeIndexByName always matches the position in complexTypes.
                    complexTypeIndex++;
                    ComplexType temp = new ComplexType();
                    temp.name = xmlReader.getAttribute("Name");
                    temp.baseType = xmlReader.getAttribute("BaseType");
                    temp.namespace = namespace;
                    complexTypes.add(temp);
                    complexTypeIndexByName.put(temp.namespace + "." + temp.name, complexTypeIndex);
                }else if (qName.equals("EnumType")) {
                    complexTypeIndex++;
                    EnumType temp = new EnumType();
                    temp.name = xmlReader.getAttribute("Name");
                    
                    //new in metadata version 4.0
                    String tempStr = xmlReader.getAttribute("IsFlags");
                    if(!StringUtils.isNullOrEmpty(tempStr)) {
                        temp.isFlags = StringUtils.parseBoolean(tempStr, false);
                    }
                    tempStr = xmlReader.getAttribute("UnderlyingType");
                    if(!StringUtils.isNullOrEmpty(tempStr)) {
                        temp.underlyingType = tempStr;
                    }
                    
                    temp.namespace = namespace;
                    complexTypes.add(temp);
                    complexTypeIndexByName.put(temp.namespace + "." + temp.name, complexTypeIndex);
                    
                }else if (qName.equals("Property") && currentPath.toLowerCase().equals("/edmx/dataservices/schema/complextype/property")) {
                    Property temp = new Property();
                    temp.name = xmlReader.getAttribute("Name");
                    temp.type = xmlReader.getAttribute("Type");
                    temp.nullable = xmlReader.getAttribute("Nullable");
                    temp.unicode = xmlReader.getAttribute("Unicode");
                    temp.maxLength = xmlReader.getAttribute("MaxLength");
                    temp.required = "false";
                    ((ComplexType) complexTypes.get(complexTypeIndex)).properties.add(temp);
                    
                    // New in OData Metadata Version 4.0
                }else if (qName.equals("Member") && currentPath.toLowerCase().equals("/edmx/dataservices/schema/enumtype/member")) {
                    ((EnumType) complexTypes.get(complexTypeIndex)).members.put(xmlReader.getAttribute("Name"), xmlReader.getAttribute("Value"));
                }
            }
        } catch (Exception e) {
            parseError = e;
        }
    }
    
    @Override
    public void onEndElement(String prefix, String localName, String qname, boolean endTag) {
        try {
            // Removing the last "/" segment undoes the append made in onElementStart for this
            // element.
            if (parseError == null)
                currentPath = currentPath.substring(0, currentPath.lastIndexOf('/'));
        } catch (Exception e) {
            parseError = e;
        }
    }
    
    @Override
    public void writeMetadata() throws ODataException {
        // We got an exception during the event parsing so throw it now to the connector.
        if (parseError != null) {
            if (parseError instanceof ODataException)
                throw (ODataException) parseError;
            else
                throw new ODataException("xml", StringUtils.exceptionText(parseError));
        }

        // sortcolumns defaults to true and useprimarykeys to false when unset or unparsable.
        boolean sortColumns = StringUtils.parseBoolean(params.getInput("sortcolumns"), true);
        if (parseEntityTypes) {
            //find the properties of any complex type objects that were not found in the first scan of the xml file
            for (int i = 0; i < pendingProperties.size(); i++) {
                PendingProperty pending = ((PendingProperty) pendingProperties.get(i));
                Property property = ((Property) ((EntityType) entityTypes.get(pending.entityTypeIndex)).properties.get(pending.propertyIndex));
                Object pendingIndex = complexTypeIndexByName.get(pending.typeName);
                if (pendingIndex == null)
                    continue;
                if (complexTypes.get(((Integer) pendingIndex).intValue()) instanceof EnumType)
                    property.type = property.type + ".Edm.String";
                else
                    addComplexProperties(((Integer) pendingIndex).intValue(), property, pending.entityTypeIndex);
            }
        }

        boolean usePrimaryKeys = StringUtils.parseBoolean(params.getInput("useprimarykeys"), false);
        // An entity filter takes precedence over the entity set filter and writes matching types
        // without any entity set, so V4 navigation targets and constraints are left empty.
        if(!StringUtils.isNullOrEmpty(entityTypeFilter)) {
            // Need this loop for including the metadata for Entity arrays without associated entity sets
            for (EntityType et : entityTypes) {
                if (entityTypeFilter.equalsIgnoreCase(et.name)) {
                    if (sortColumns) {
                        //sort the properties by name
                        et.properties = sortProperties(et.properties);
                    }
                    params.setProperty("entityname", et.name);
                    params.setProperty("schemanamespace", et.namespace);
                    writeEntityType(et, null, usePrimaryKeys);
                    params.setProperty("odataversion", ""+version);
                    // Each call to f appears to end one output record after its values are set, so
                    // every value for an entity must be set before it.
                    params.flush();
                }
            }
        } else {
            // Need to sort the entity Sets first
            if(entitySetFilter.equals("")) {
                entitySets = sortEntitySets(entitySets);
            }
            // Now go after each entity set ... and output metadata
            for (int j = 0; j < entitySets.size(); j++) {
                ConnectionInfo e = (ConnectionInfo)entitySets.get(j);
                if(entitySetFilter.equals("") ||  (!StringUtils.isNullOrEmpty(entitySetFilter) && 
                   entitySetFilter.equalsIgnoreCase(e.version))) {
                    // The set's EntityType string must match a "namespace.Name" key; otherwise the
                    // lookup is null and unboxing throws.
                    EntityType et = (EntityType) entityTypes.elementAt(((Integer) entityTypeIndexByName.get(e.description)).intValue());
                    if (sortColumns) {
                        //sort the properties by name
                        et.properties = sortProperties(et.properties);
                    }
                    params.setProperty("entityname", et.name);
                    params.setProperty("entityset", e.version);
                    params.setProperty("entitykind", (e.enabled ? "Singleton" : "EntitySet"));
                    params.setProperty("schemanamespace", et.namespace);                    
                    writeEntityType(et, e, usePrimaryKeys);
                    params.setProperty("odataversion", ""+version);
                    params.flush();
                }
            }
        }
        // FunctionImports are written in a separate loop, sorted by name
        functionImports = sortFunctionImports(functionImports);
        for (int j = 0; j < functionImports.size(); j++) {
            FunctionImport fi = (FunctionImport) functionImports.get(j);

            params.setProperty("functionimport_name", fi.name);
            params.setProperty("functionimport_entityset", fi.entitySet);
            params.setProperty("functionimport_entitysetpath", fi.entitySetPath);
            params.setProperty("functionimport_httpmethod", fi.httpMethod);
            params.setProperty("functionimport_returntype", fi.returnType);
            params.setProperty("functionimport_isbindable", fi.bindable + "");
            params.setProperty("functionimport_iscomposable", fi.composable + "");
            params.setProperty("functionimport_issideeffecting", fi.sideEffecting + "");

            for (int i = 0; i < fi.params.size(); i++) {
                FunctionParameter fp = (FunctionParameter) fi.params.get(i);
                // Parameter values are indexed by position, so parameter i of this import lines up
                // across all the parameter columns.
                params.setPropertyAt("functionimport_param_mode", fp.mode, i);
                params.setPropertyAt("functionimport_param_name", fp.name, i);
                params.setPropertyAt("functionimport_param_maxlength", fp.maxLength + "", i);
                params.setPropertyAt("functionimport_param_nullable", fp.nullable + "", i);
                params.setPropertyAt("functionimport_param_precision", fp.precision + "", i);
                params.setPropertyAt("functionimport_param_scale", fp.scale + "", i);
                params.setPropertyAt("functionimport_param_srid", fp.srid + "", i);
            }
            params.flush();
        }
    }

    // Writes the keys, properties, navigation properties and association constraints of an entity type
    private void writeEntityType(EntityType et, ConnectionInfo curEntityInfo, boolean usePrimaryKeys) throws ODataException {
        // Recursively Generate baseType fields
        if (!StringUtils.isNullOrEmpty(et.baseType) && entityTypeIndexByName.containsKey(et.baseType)) {
            // Get the EntityType for the base and recursively write its info
            int etBaseIdx = ((Integer)entityTypeIndexByName.get(et.baseType)).intValue();
            // No guard stops a type that names itself, directly or through a chain, as BaseType
            // from recursing endlessly.
            writeEntityType((EntityType) entityTypes.elementAt(etBaseIdx), curEntityInfo, usePrimaryKeys);
        }
        
        //keys in OData are defined on entire entity type - all properties of the entity type
        //that are also part of the key will be marked as such by the connector here:
        for (int j = 0; j < et.keys.size(); j++) {
            String key = (String) et.keys.get(j);

            params.setProperty("key#", key);

            // With useprimarykeys, key properties are written first and skipped when the
            // remaining properties are written below.
            if(usePrimaryKeys) {
                for (int i = 0; i < et.properties.size(); i++) {
                    Property prop = (Property) et.properties.get(i);
                    // add this as a Key in the output table/view if usePrimaryKeys flag is set
                    if (key.equals(et.namespace + "." + prop.name)) {
                        params.setProperty("property_name#", prop.name);
                        params.setProperty("property_nullable#", prop.nullable);
                        params.setProperty("property_type#", prop.type);
                        params.setProperty("property_maxlength#", prop.maxLength);
                        params.setProperty("property_unicode#", prop.unicode);
                        params.setProperty("property_required#", prop.required);
                        params.setProperty("property_iskey#", "true");
                        params.setProperty("property_iscollection#", prop.collection + "");

                        writeEnumProperty(prop.type);

                        //the property is skipped in the loop below so that it is not written twice
                        break;
                    }
                }
            }
        }

        for (int j = 0; j < et.properties.size(); j++) {
            Property jint = (Property) et.properties.get(j);
            if (usePrimaryKeys && et.keys.contains(et.namespace + "." + jint.name))
                continue;

            params.setProperty("property_name#", jint.name);
            params.setProperty("property_nullable#", jint.nullable);
            params.setProperty("property_type#", jint.type);
            params.setProperty("property_maxlength#", jint.maxLength);
            params.setProperty("property_unicode#", jint.unicode);
            params.setProperty("property_required#", jint.required);
            // A key is marked again here so a key written without useprimarykeys still reports
            // iskey true.
            params.setProperty("property_iskey#", "" + et.keys.contains(et.namespace + "." + jint.name)); //set whether the property should be a key or not
            params.setProperty("property_iscollection#", jint.collection + "");

            params.setProperty("property_otherattrnames#", jint.otherAttrNames); //names of the unrecognized attributes of the property
            params.setProperty("property_otherattrvalues#", jint.otherAttrValues); //values of the unrecognized attributes of the property

            // Write in Property Details for MultiSelect & Enumeration Values for Property
            writeEnumProperty(jint.type);

        }

        //array of navigation properties
        for (int x = 0; x < et.navigationProperties.size(); x++) {
            NavigationProperty navigationProperty = (NavigationProperty) et.navigationProperties.get(x);
            // For V4 the relationship stays empty; the lookup then gives null and the V2
            // branch is skipped.
            Association associationActual = (Association) associationByName.get(navigationProperty.relationship);
            String constraintReferenceProps = "";
            String constraintProps = "";

            // Versions below 4.0 ... resolve the target through the Association
            if ((this.version < 4.0 && !StringUtils.isNullOrEmpty(navigationProperty.relationship) && associationActual != null)) {
                //lookup to see which association end matches the ToRole
                String tempEntityName = "";
                String tempMultiplicity = "";

                for (int i = 0; i < associationActual.ends.size(); i++) {
                    AssociationEnd end = (AssociationEnd) associationActual.ends.elementAt(i);
                    if (end.kind.equals(navigationProperty.toRole)) {
                        tempEntityName = end.name;
                        tempMultiplicity = end.value;
                        break;
                    }
                }
                //The entity set name of the target entity type
                String nestedEntitySetName = (String) entitySetNameByType.get(tempEntityName);
                params.setProperty("navigationproperty_entityset#", nestedEntitySetName);
                // Multiplicity "0..1" or "1" is a single reference; "*" and anything else,
                // including no matching end, count as a collection.
                if (tempMultiplicity.equals("0..1") || tempMultiplicity.equals("1")) {
                    params.setProperty("navigationproperty_iscollection#", "false");
                }else {
                    params.setProperty("navigationproperty_iscollection#", "true");
                }
            } else if (this.version >= 4.0) {
                // Build the join constraints needed

                String navRefName = navigationProperty.type; // for V4 find REF and parse for Join Table
                boolean isCollection = false;
                
                // Same "Collection(" stripping as for properties: 11 characters off the front and
                // one off the end.
                if (navRefName.startsWith("Collection(")) {
                    isCollection = true;
                    navRefName = navRefName.substring(11);
                    navRefName = navRefName.substring(0, navRefName.length() - 1);
                } else {
                    isCollection = false;
                }
                
                params.setProperty("navigationproperty_iscollection#", Boolean.toString(isCollection));

                // Need to have a valid Entity Info object to find out what we are joining to
                if (curEntityInfo != null) {
                    String nestedEntitySetName = (String)curEntityInfo.properties.get(navigationProperty.name);
                    params.setProperty("navigationproperty_entityset#", nestedEntitySetName);
                    // Constraints are written only when the binding points to another entity set;
                    // a self join is skipped.
                    if (!StringUtils.isNullOrEmpty(nestedEntitySetName) && !nestedEntitySetName.equals(curEntityInfo.version)) {
                        for(int i=0; i< navigationProperty.constraints.size(); i++) {
                            if(i > 0) {
                                constraintReferenceProps += ",";
                                constraintProps += ",";
                            }
                            // Each referenced property is prefixed with the target entity set,
                            // e.g. set "Orders" and ReferencedProperty "Id" give "Orders.Id",
                            // paired by position with constraintProps.
                            constraintReferenceProps +=(String)curEntityInfo.properties.get(navigationProperty.name) + "." +
                                                       ((TextBundle)navigationProperty.constraints.elementAt(i)).value; 
                            constraintProps += ((TextBundle)navigationProperty.constraints.elementAt(i)).type; 
                        }
                    }
                }
            }
            // Write out a separate nav prop record for each navigation property
            params.setProperty("navigationproperty_name#", navigationProperty.name);
            params.setProperty("navigationproperty_torole#", navigationProperty.toRole);
            params.setProperty("navigationproperty_fromrole#", navigationProperty.fromRole);
            params.setProperty("navigationproperty_relationship#", navigationProperty.relationship);
            params.setProperty("navigationproperty_type#", navigationProperty.type); // For OData V4
            params.setProperty("navigationproperty_nullable#", navigationProperty.nullable); // For Odata V4
            params.setProperty("navigationproperty_partner#", navigationProperty.partner); // For Odata V4
            params.setProperty("navigationproperty_containstarget#", navigationProperty.containsTarget + ""); // For Odata V4
            params.setProperty("navigationproperty_constraintreferencedproperties#", constraintReferenceProps + "");  // For Odata V4
            params.setProperty("navigationproperty_constraintproperties#", constraintProps + "");  // For Odata V4
        }

        // loop through all associations and write the referential constraints in which this entity type is the dependent
        for (int q = 0; q < associations.size(); q++) {
            Association a = (Association) associations.elementAt(q);
            String referencedProps = "";
            String props = "";

            // Principal and dependent lists must be non-empty and the same length, since they are
            // paired by position; the code also assumes exactly two ends exist.
            if (a.referentialConstraint.principalProperties.size() != 0 && 
                a.referentialConstraint.principalProperties.size() == a.referentialConstraint.dependentProperties.size()) {
                // Need to figure out whether this table is the principal or the dependent one ...                 
                AssociationEnd e1 = (AssociationEnd) a.ends.elementAt(0);
                AssociationEnd e2 = (AssociationEnd) a.ends.elementAt(1);
                AssociationEnd e3;

                //if the second end is this entity type, swap so that the first end is always this entity type
                if (e2.name.equals(et.namespace + "." + et.name) || e2.name.equals(et.name)) {
                    e3 = e1;
                    e1 = e2;
                    e2 = e3;
                }

                //if the first one is not equal to this one ... break out and go to next record
                if (!(e1.name.equals(et.namespace + "." + et.name) || e1.name.equals(et.name))) {
                    continue;
                }

                //if the second one matches the EntityType (because of inheritance) ... 
                if (e2.name.equals(et.namespace + "." + et.name) || e2.name.equals(et.name)) {
                    continue;
                }

                // skip the association if the other end has no entity set to join to
                if (!entitySetNameByType.containsKey(e2.name)) {
                    continue;
                }

                // Only write the constraint when this entity type is the dependent role
                if (!a.referentialConstraint.dependentRole.equals(e1.kind)) {
                    continue;
                }

                // Output the Referential Constraints
                for (int i = 0; i < a.referentialConstraint.principalProperties.size(); i++) {
                    if (i > 0) {
                        referencedProps += ",";
                        props += ",";
                    }

                    // Prefix the principal property with the entity set of the other end
                    referencedProps += ((String)entitySetNameByType.get(e2.name)) + "." + (String) a.referentialConstraint.principalProperties.elementAt(i);
                    props += (String) a.referentialConstraint.dependentProperties.elementAt(i);
                }
                
                params.setProperty("association_constraintreferencedproperties#", referencedProps);
                params.setProperty("association_constraintproperties#", props);
            }
        }

        return;
    }

    private void writeEnumProperty(String propType) throws ODataException {
        String values = "";
        String members = "";
        boolean multiSelect = false;

        //strip off the datatype
        if (propType.indexOf(".Edm.") > 0) {
            propType = propType.substring(0, propType.indexOf(".Edm."));
        }

        // Check for Complex Type ...
        if (complexTypeIndexByName.containsKey(propType)) {
            // Find out if we have a EnumType or ComplexType Defined
            int typeIndex = ((Integer) complexTypeIndexByName.get(propType)).intValue();
            // Either EnumType or ComplexType
            if (complexTypes.get(typeIndex) instanceof EnumType) {
                EnumType cType = (EnumType) complexTypes.get(typeIndex);
                // New Feature in Version 4.0 ...
                for (Enumeration e = cType.members.keys(); e.hasMoreElements();) {
                    if (members.length() > 0) {
                        members += ",";
                        values += ",";
                    }
                    String curEnum = (String) e.nextElement();
                    // Comma separated List of Members/Values in following columns
                    members += curEnum;
                    values += cType.members.get(curEnum);
                }
                // IsFlags enums allow several members at once, reported as multiselect.
                multiSelect = cType.isFlags;
            }
        }
        // Write the multiselect flag and the comma separated values and members
        params.setProperty("property_multiselect#", multiSelect + "");
        params.setProperty("property_values#", values);
        params.setProperty("property_members#", members);

    }

    // Use this to sort the entity sets by name
    private Vector sortEntitySets(Vector listToSort) {
        Vector result = new Vector();
        ConnectionInfo temp, temp2;
        boolean inserted;

        for (int i = 0; i < listToSort.size(); i++) {
            temp = (ConnectionInfo) listToSort.elementAt(i);
            inserted = false;
            for (int m = 0; m < result.size(); m++) {
                temp2 = (ConnectionInfo) result.elementAt(m);
                //insert before the first element with a greater name
                if (temp.version.compareTo(temp2.version) < 0) {
                    result.insertElementAt(temp, m);
                    inserted = true;
                    break;
                }
            }
            if (!inserted) {
                result.add(temp);
            }
        }
        return result;
    }

    // Use this to sort the function imports by name
    private Vector sortFunctionImports(Vector listToSort) {
        Vector result = new Vector();
        FunctionImport temp, temp2;
        boolean inserted;

        for (int i = 0; i < listToSort.size(); i++) {
            temp = (FunctionImport) listToSort.elementAt(i);
            inserted = false;
            for (int m = 0; m < result.size(); m++) {
                temp2 = (FunctionImport) result.elementAt(m);
                //insert before the first element with a greater name
                if (temp.name.compareTo(temp2.name) < 0) {
                    result.insertElementAt(temp, m);
                    inserted = true;
                    break;
                }
            }
            if (!inserted) {
                result.add(temp);
            }
        }
        return result;
    }

    // Use this to sort the properties by name
    private Vector sortProperties(Vector listToSort) {
        Vector result = new Vector();
        Property temp, temp2;
        boolean inserted;

        for (int i = 0; i < listToSort.size(); i++) {
            temp = (Property) listToSort.elementAt(i);
            inserted = false;
            for (int m = 0; m < result.size(); m++) {
                temp2 = (Property) result.elementAt(m);
                //insert before the first element with a greater name
                if (temp.name.compareTo(temp2.name) < 0) {
                    result.insertElementAt(temp, m);
                    inserted = true;
                    break;
                }
            }
            if (!inserted) {
                result.add(temp);
            }
        }
        return result;
    }

    /**
     * Identifies any properties of a complex type recursively and add them as new properties in the entity type
     * @param index the index of the complex type in the array of complex types
     * @param property the property definition of the parent property
     * @param entityTypeIndex the index of the entity type to which the property should be added
     */
    private void addComplexProperties(int index, Property property, int entityTypeIndex) {
        ComplexType type = ((ComplexType) complexTypes.get(index));

        for (int z = 0; z < type.properties.size(); z++) {
            Property childproperty = (Property) type.properties.get(z);
            Property newProperty = new Property();
            // Child names are dotted onto the parent, e.g. "Address" with "City" gives
            // "Address.City"; nested complex children are not expanded further.
            newProperty.name = property.name + "." + childproperty.name;
            // The type also gets the child's type appended, e.g. "NS.Addr.Edm.String".
            newProperty.type = property.type + "." + childproperty.type;
            newProperty.maxLength = childproperty.maxLength;
            newProperty.nullable = childproperty.nullable;
            newProperty.unicode = childproperty.unicode;
            newProperty.required = childproperty.required;
            ((EntityType) entityTypes.get(entityTypeIndex)).properties.add(newProperty);
        }

        //recursively add the properties in the base complex type
        if (!StringUtils.isNullOrEmpty(type.baseType) && complexTypeIndexByName.containsKey(type.baseType)) {
            // Base complex type properties follow the type's own and reuse the same parent prefix;
            // a cycle of base types would recurse without end.
            addComplexProperties(((Integer) complexTypeIndexByName.get(type.baseType)).intValue(), property, entityTypeIndex);
        }

    }

    /**
     * Strip off any namespace prefix from the XML node name.
     * @param xmlNodeName the node name to strip any prefix from
     * @return the node name without the namespace prefix
     */
    private String stripNamespacePrefix(String xmlNodeName) {
        // "edmx:Edmx" becomes "Edmx"; a name without a colon is returned unchanged.
        if (xmlNodeName.indexOf(':') != -1)
            return xmlNodeName.substring(xmlNodeName.indexOf(':') + 1);
        else
            return xmlNodeName;
    }
}
