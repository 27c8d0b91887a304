/*
 * Declares a package-private subtype of DefaultsBase that adds no members of its own.
 */
package TelmeTec;

class LibraryDefaults extends DefaultsBase {
}
