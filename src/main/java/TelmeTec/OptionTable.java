/*
 * Holds three named session options and applies incoming settings to them, finding each by name
 * regardless of case.
 */
package TelmeTec;

class OptionTable
{
  private SessionOption[] options = new SessionOption[3];

  public OptionTable()
  {
    this.options[0] = new SessionOption("NO_BROWSETABLE", DataTypes.BOOLEAN);
    this.options[1] = new SessionOption("XACT_ABORT", DataTypes.BOOLEAN);
    this.options[2] = new SessionOption("COLLATIONNAME", DataTypes.createType((short) 128, ByteUtils.toBytes(38735446068L)));
  }

  public short applyOption(String entityType, String message)
    throws ProtocolException
  {
    for (SessionOption option : this.options) {
      if (entityType.equalsIgnoreCase(option.getName())) {
        // The option's type code picks the branch: code 104 stores whether the message is ON,
        // ignoring case, and returns 185 or 186; code -25 returns 249 without storing a value; any
        // other code throws INVALID_OPTION_VALUE.
        switch (option.getDataType().typeCode) {
        case 104:
          boolean on = OptionTable.matchesOn(message, "ON");
          option.setValue(Boolean.valueOf(on));
          return on ? (short) 185 : (short) 186;
        case -25:
          return 249;
        }
        throw new ProtocolException(16, ErrorMessages.INVALID_OPTION_VALUE);
      }
    }

    // A name that matches no option throws UNKNOWN_OPTION.
    throw new ProtocolException(16, ErrorMessages.UNKNOWN_OPTION);
  }

  public SessionOption findOption(String optionName) {
    for (SessionOption option : this.options) {
      if (optionName.equalsIgnoreCase(option.getName()))
      {
        return option;
      }
    }
    // An unknown name gives null here, not an exception.
    return null;
  }

  private static boolean matchesOn(String message, String no) {
    // A null message counts as no match, so it sets a boolean option to false.
    return (message != null) && (message.equalsIgnoreCase(no));
  }
}
