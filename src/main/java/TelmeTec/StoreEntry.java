package TelmeTec;

//
// A named value of a store.
//
class StoreEntry {
    private final String name;
    private final String value;

    public StoreEntry(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
