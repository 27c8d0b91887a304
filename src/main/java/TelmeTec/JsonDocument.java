package TelmeTec;

import java.util.Hashtable;

/**
 * A JSON document addressed by paths such as "/json/error/message" (array items add an empty
 * segment). remove(path) selects a value; getText() gives the selected scalar as written.
 */
public class JsonDocument implements ODataMetadataHandler {
	private Hashtable<String, String> values = new Hashtable<String, String>();
	private String path = "";
	private String selected = "";

	public void load(String json) {
		values.clear();
		path = "";
		new JsonStreamReader(this, this).parse(json == null ? "" : json);
	}

	public boolean exists(String path) {
		return values.containsKey(path);
	}

	public void remove(String path) {
		selected = values.containsKey(path) ? values.get(path) : "";
	}

	public String getText() {
		return selected;
	}

	@Override
	public void onJsonName(String name) {
		path += "/" + name;
		values.put(path, "");
	}

	@Override
	public void onJsonEndName(String name) {
		path = path.substring(0, path.lastIndexOf('/'));
	}

	@Override
	public void fetchTableFeed(String text) {
		values.put(path, text);
	}
}
