/*
 * A keyed collection of ProcedureInfo whose key is each item's type. Every accessor looks up an
 * item either by position through get or by key through getByKey, then returns one field of that
 * item. Sorting compares the same type string, so ordering and key lookup agree.
 */
package TelmeTec;

public class NamedItemList extends KeyedCollection<ProcedureInfo>
    {
    public NamedItemList(ProcedureInfo[] items)
        {
        super(items);
        }

    public ProcedureInfo getItem(int index) throws ODataException
        {
        return get(index);
        }

    public ProcedureInfo getItem(String key) throws ODataException
        {
        return getByKey(key);
        }

    public String getName(int index) throws ODataException
        {
        return get(index).getName();
        }

    public String getName(String key) throws ODataException
        {
        return getByKey(key).getName();
        }

    public String getLink(int index) throws ODataException
        {
        return get(index).getLink();
        }

    public String getLink(String key) throws ODataException
        {
        return getByKey(key).getLink();
        }

    public String getType(int index) throws ODataException
        {
        return get(index).getType();
        }

    public String getType(String key) throws ODataException
        {
        return getByKey(key).getType();
        }

    public String getTitle(int index) throws ODataException
        {
        return get(index).getTitle();
        }

    public String getTitle(String key) throws ODataException
        {
        return getByKey(key).getTitle();
        }

    public String getUrl(int index) throws ODataException
        {
        return get(index).getUrl();
        }

    public String getUrl(String key) throws ODataException
        {
        return getByKey(key).getUrl();
        }

    @Override
    public String getValue(int index, String colName) throws ODataException
        {
        return get(index).getValue(colName);
        }

    @Override
    public String getValue(String key, String colName) throws ODataException
        {
        return getByKey(key).getValue(colName);
        }

    @Override
    public String[] getValues(int index, String colName) throws ODataException
        {
        // Returns the item's full value array from getValues(); colName is not passed on.
        return get(index).getValues();
        }

    @Override
    public String[] getValues(String key) throws ODataException
        {
        return getByKey(key).getValues();
        }

    @Override
    protected String getKey(ProcedureInfo item)
        {
        // Using the type as the key means getItem(String) and every by-key accessor match on the
        // type, not on the name.
        return item.getType();
        }

    @Override
    public int compare(ProcedureInfo item1, ProcedureInfo item2)
        {
        // If either item is null they count as equal, so nulls keep their place relative to each
        // other.
        if (item1 == null ||
            item2 == null)
            {
            return 0;
            }
        // Plain String ordering by type, which is case-sensitive: "Action" sorts before
        // "Function", and "Zeta" sorts before "alpha".
        return item1.getType().compareTo(item2.getType());
        }

    }
