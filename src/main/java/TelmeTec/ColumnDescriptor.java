package TelmeTec;

/**
 * Column metadata holder; ordinal -1 means no position set.
 */
class ColumnDescriptor {

    int ordinal = -1;
    String name = null;
    String alias = null;
    boolean nullable = false;
    String typeName = null;
    String comment = null;
    boolean primaryKey = false;
    boolean readOnly = false;
}
