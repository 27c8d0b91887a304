package TelmeTec;

/** A column that a filter can be written for. */
public interface Filterable
{
}
