package TelmeTec;

/** Told before a result fetches its next page of rows. */
public interface RowListener extends Binder
{
}
