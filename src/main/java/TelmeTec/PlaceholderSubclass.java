package TelmeTec;

// A subclass that adds no functionality to the base one.
class PlaceholderSubclass extends ConnectionBase
{
}
