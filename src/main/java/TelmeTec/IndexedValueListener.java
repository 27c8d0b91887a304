package TelmeTec;

public interface IndexedValueListener
    {
    /**
     * Invoked with an indexed value.
     */
    public void onIndexedValue(int index, String value);
    }
