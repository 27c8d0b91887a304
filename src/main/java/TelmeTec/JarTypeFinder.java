package TelmeTec;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Finds types in one jar file; jars it loads in turn resolve against the same folder.
 */
class JarTypeFinder implements TypeFinder {

	private final URLClassLoader loader;
	private final TypeResolver resolver;

	JarTypeFinder(String path, ExecutionContext context) throws IOException {
		File jar = new File(path);
		if (!jar.isFile()) {
			throw new IOException("No such file: " + path);
		}
		loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
		resolver = new TypeResolver(jar.getParent(), context);
	}

	@Override
	public TypeFinder loadJar(String path) throws ModException {
		return resolver.loadJar(path);
	}

	@Override
	public MethodLookup findType(String fullName, int atIndex) {
		MethodLookup result = new MethodLookup();
		try {
			result.targetClass = Class.forName(fullName, true, loader);
		} catch (ClassNotFoundException | NoClassDefFoundError e) {
			return null;
		}
		return result;
	}
}
