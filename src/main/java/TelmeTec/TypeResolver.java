/*
 * Resolves types and jars. loadJar turns relative jar paths into paths under the base directory
 * and caches one JarTypeFinder per resolved path. findType loads a class by its full name through
 * this class's own loader and returns null when the class cannot be found.
 */
package TelmeTec;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

class TypeResolver implements TypeFinder {
    private String basePath;
    private ExecutionContext context;
    private Hashtable jarCache = new Hashtable<String, JarTypeFinder>();

    public TypeResolver(String basePath, ExecutionContext context) {
        this.basePath = basePath;
        this.context = context;
    }

    @Override
    public TypeFinder loadJar(String path) throws ModException {
        String jarPath = path;

        if (isRelativePath(jarPath))
            jarPath = PathUtil.combine(this.basePath, path);
        // The cache key is the resolved path string, so two references share one entry only when
        // they resolve to the same text.
        JarTypeFinder jar = (JarTypeFinder)jarCache.get(jarPath);
        if (jar == null)
            try {
                jar = new JarTypeFinder(jarPath, this.context);
                // Only successfully opened jars are cached; an IOException is turned into a
                // ModException and nothing is stored.
                jarCache.put(jarPath, jar);
            } catch (IOException ioe) {
                throw new ModException("rsb:typefinder", "Could not load Jar file '" + jarPath + "'. Reason: " + ioe.getMessage());
            }
        return jar;
    }

    @Override
    public MethodLookup findType(String fullName, int atIndex) throws ModException {
        MethodLookup result = new MethodLookup();
        try {
            // Loads and initialises the class; a missing class or a failing dependent class
            // definition both yield null rather than an error.
            result.targetClass = Class.forName(fullName, true, getClass().getClassLoader());
        } catch (ClassNotFoundException cnfe) {
            return null;
        } catch (NoClassDefFoundError ndfe) {
            return null;
        }
        return result;
    }

    private boolean isRelativePath(String jarPath) {
        // A path counts as relative according to File.isAbsolute, which follows the host
        // platform's path rules.
        return !new File(jarPath).isAbsolute();
    }
}
