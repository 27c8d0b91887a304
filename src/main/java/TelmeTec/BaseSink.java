package TelmeTec;

/** Marker of the sinks that take written elements. */
public interface BaseSink
{
}
