/*
 * Turns a comma-separated list of file paths into HTML include markup whose kind depends on the
 * attribute type, matched case-insensitively.
 */
package TelmeTec;

/** 
Builds script and stylesheet tags to be included into an html page 
 */
public class ScriptIncludeBuilder {
  
  public static String buildIncludes(String nodes, String attributeType) {
    // An empty nodes string still splits into one empty part, so one fragment is produced.
    String[] parts = nodes.split(",");
    String fileName = "";
    String includes = "";
    String YUIVersion = "2.8.0r4";
    String http = "http://";
    
    int lengthValue = -1;
    
    for (int i = 0; i < parts.length && lengthValue < 0; i++) {
      fileName = parts[i];
      attributeType = attributeType.toLowerCase();
      if (attributeType.equals("javascript")) {
        // The part is appended right after the version segment, so any path separator must come
        // from the part itself.
        includes += "<script type='text/javascript' src='" + http
            + "yui.yahooapis.com/" + YUIVersion + fileName + "'></script>"
            + "\r\n";
      } else if (attributeType.equals("css")) {
        includes += "<link rel='stylesheet' type='text/css' href='" + http
            + "yui.yahooapis.com/" + YUIVersion + fileName + "'/>" + "\r\n";
      } else if (attributeType.equals("clearbody")) {
        // clearbody and jquery ignore the part, so their block repeats once per part.
        includes += "<script>" + "YAHOO.util.Event.onDOMReady(function(){"
            + "  document.body.className = 'yui-skin-sam';});" + "</script>"
            + "<style type='text/css'>" + "   body {" + "    margin:0;"
            + "    padding:0;" + "  }"
            + "  .yui-dt table { width:100%;}" + "</style>";
      } else if (attributeType.equals("jquery")) {
        includes += "<script type='text/javascript' src='http://ajax.googleapis.com/ajax/libs/jquery/1.4/jquery.min.js'></script>";
      }
    }
    
    // An unrecognized attribute type gives an empty string.
    return includes;
  }
  
}
