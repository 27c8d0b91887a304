package TelmeTec;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * The value store of a file-backed LockManager: each value's names and values are kept in the
 * file as properties, under "id" TAB "name".
 */
class FileValueStore extends ValueStore {

	private final String file;

	FileValueStore(String file) {
		this.file = file;
	}

	@Override
	public AuthContext get(String id) throws ServiceException {
		Properties all = load();
		AuthContext value = null;
		for (String key : all.stringPropertyNames()) {
			if (key.startsWith(id + "\t")) {
				value = value == null ? new AuthContext() : value;
				value.put(key.substring(id.length() + 1), all.getProperty(key));
			}
		}
		return value;
	}

	@Override
	public void set(String id, AuthContext value) throws ServiceException {
		Properties all = load();
		all.keySet().removeIf(key -> ((String) key).startsWith(id + "\t"));
		for (String name : value.getNames()) {
			all.setProperty(id + "\t" + name, StringUtil.defaultIfNull(value.get(name), ""));
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			all.store(out, null);
		} catch (IOException e) {
			throw new ServiceException("FileValueStore", e.getMessage());
		}
	}

	private Properties load() throws ServiceException {
		Properties all = new Properties();
		try (FileInputStream in = new FileInputStream(file)) {
			all.load(in);
		} catch (IOException e) {
			throw new ServiceException("FileValueStore", e.getMessage());
		}
		return all;
	}
}
