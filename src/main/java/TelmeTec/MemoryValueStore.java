package TelmeTec;

/**
 * The value store of an in-memory LockManager: ValueStore keeps its values in memory.
 */
class MemoryValueStore extends ValueStore {
}
