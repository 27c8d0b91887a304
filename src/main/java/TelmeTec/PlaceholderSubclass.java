package TelmeTec;

// A subclass that adds no functionality to the base one. ConnectionBase is an interface
// (AbstractQueryHandler implements it), so it is implemented, and the class stays abstract.
abstract class PlaceholderSubclass implements ConnectionBase
{
}
