package TelmeTec;

/**
 * Adds nothing to BaseCommand; it exists so the default case has its own type.
 */
class DefaultCommand extends BaseCommand
{
  /**
   * Simple Constructor. Does nothing.
   */
  public DefaultCommand()
  {
  }
}
