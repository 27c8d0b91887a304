/*
 * Lists the tables of an OData service. configureOptions runs an entity-list operation with this
 * object as listener, and onItem receives each entry. Entries of kind EntitySet or Singleton whose
 * name has not been seen get table-name, href, kind and resource-URL keys and are pushed as
 * output. The first content type reported is remembered and, when no explicit data format is set,
 * stored on the connection afterwards.
 */
package TelmeTec;

import java.util.ArrayList;
import java.util.List;

public class ODataTableList extends ODataPayloadBuilder implements EntityListener, ConnectorProvider
	{
		/**
		 * Keys set on each pushed item alongside SchemaColumns.TableNameKey.
		 */
		public final static String TableRealNameKey = "TableRealName",
								TableHrefKey = "TableHref",
								TableKindKey = "TableKind",
								ResourceUrlKey = "other:IsResourceURL";

		
		/**
		 * Real names already pushed; a later entry with the same name is not pushed again.
		 */
		protected List<String> seenNames = new ArrayList<String>();

		boolean simpleNames = false;
		boolean allowResourceUrl=false;
	    String detectedFormat = "";
	    
		@Override
		public void run(ConnectorContext connectorContext) throws OperationException
	    {
	        configure(connectorContext);
	        
	        configureOptions(connectorContext);
	    }
		
		public void configureOptions(ConnectorContext connectorContext) throws OperationException
	    {
			// The current field value, false at first, is the fallback when the connection lacks
			// AllowResourceUrl. The result is also copied to properties as "true" or "false" text.
			allowResourceUrl = connection.getBoolean("AllowResourceUrl", allowResourceUrl);
			properties.set("allowresourceurl", allowResourceUrl + "");
	        simpleNames = connection.getBoolean("UseSimpleNames", false);

	        connectorContext.execute(new EntityListOperation(), properties, this);
	        // Runs after execute, so detectedFormat holds what onItem saw. An explicit DataFormat
	        // other than AUTO keeps the detected value off the connection.
	        if((StringUtils.isNullOrEmpty(connection.get("DataFormat")) || StringUtils.equalsIgnoreCase(connection.get("DataFormat"),"AUTO")) && 
	        	!(StringUtils.isNullOrEmpty(detectedFormat)))
	        {
	        	 connection.set("_DetectedDataFormat", detectedFormat);
	        }
	    }

		@Override
	    public String getInfo()
	    {
	        StringBuffer sb = new StringBuffer();

	        sb.append("<rsb:info                     desc='Lists the entities in OData.'>");
	        sb.append("<input name='*'               desc='There may be several inputs.' />");
	        sb.append("<output name='TableName'     desc='The name of the item.' />");
	        sb.append("<output name='TableHref'     desc='The URL to the item.' />");
	        sb.append("<output name='TableKind'     desc='The kind of item.' />");
	        sb.append("</rsb:info>");

	        return sb.toString();
	    }

		@Override
		public void onItem(AuthContext props) throws OperationException {
			if(StringUtils.isNullOrEmpty(detectedFormat) && ! StringUtils.isNullOrEmpty(props.get("contenttype"))){
				detectedFormat = props.get("contenttype");
			}
			String name;
            String kind = props.get("kind");
            String realname = props.get("name");

            // Entries of any other kind, or with a repeated name, are not pushed, yet the
            // service-URL and feed-data values below are still copied.
            if (!seenNames.contains(realname) && !StringUtils.isNullOrEmpty(kind) && (kind.equals("EntitySet") || kind.equals("Singleton")))
            {
                // With UseSimpleNames, the visible table name comes from StringUtils.toSimpleName,
                // while TableRealName keeps the name as reported.
                if (simpleNames)
                    name = StringUtils.toSimpleName(realname);
                else
                    name = realname;

                props.set(SchemaColumns.TableNameKey, name);
                props.set(TableRealNameKey, realname);
                props.set(TableHrefKey, props.get("href"));
                props.set(TableKindKey, props.get("kind"));
                // Matches by substring: a connection Url ending in "/Products" with href
                // "Products" marks the item as the resource-URL table.
                if(allowResourceUrl && connection.get("Url").contains(props.get("href"))){
                	props.set(ResourceUrlKey, "true");
                	props.set(SchemaColumns.DescriptionKey, "The ResourceUrl table.");
                }
                else{
                	props.set(ResourceUrlKey, "false");
                }
                

                seenNames.add(realname);
                context.pushItem();
            }
            if(!StringUtils.isNullOrEmpty(props.get("_odataserviceurl")))
            {
            	connection.set("_odataserviceurl", props.get("_odataserviceurl"));
            }
            if(!StringUtils.isNullOrEmpty(props.get("_odatatablefeeddata")))
            {
            	connection.set("_odatatablefeeddata", props.get("_odatatablefeeddata"));
            }
		}
	}
