package TelmeTec;

import java.io.IOException;
import java.nio.channels.Channels;
import java.util.Properties;

/**
 * The value store of a file-backed LockManager: each value's names and values are kept in the
 * lock file as properties, under "id" TAB "name", read and written through the lock file's open
 * channel so that the lock holds.
 */
class FileValueStore extends ValueStore {

	private final LockFile file;

	FileValueStore(LockFile file) {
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
		try {
			all.store(Channels.newOutputStream(file.channel().truncate(0).position(0)), null);
		} catch (IOException e) {
			throw new ServiceException("FileValueStore", e.getMessage());
		}
	}

	private Properties load() throws ServiceException {
		Properties all = new Properties();
		try {
			all.load(Channels.newInputStream(file.channel().position(0)));
		} catch (IOException e) {
			throw new ServiceException("FileValueStore", e.getMessage());
		}
		return all;
	}
}
