package TelmeTec;

/** A DER element of a filter, kept as read. */
class HeaderStage extends BaseFilter
{
}
