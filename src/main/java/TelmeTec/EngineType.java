package TelmeTec;

/**
 * The engine Config.createEngine builds: the plain engine, or one with enhanced SQL support.
 */
public enum EngineType {
	Default,
	EnhancedQuery
}
