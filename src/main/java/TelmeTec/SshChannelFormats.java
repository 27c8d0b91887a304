/*
 * Builds one static table of field formats for SSH channel requests and responses, keyed as
 * "request:field". Registration runs once in the static initializer when the class loads, and
 * every instance shares the table. The two helpers pass bytes and text through ByteDecoder with
 * the same mode value, encoding in one direction and converting back in the other.
 */
package TelmeTec;

import java.util.Hashtable;

class SshChannelFormats extends ChannelFormatBase {
  /**
   * Static, so every instance reads the same registrations.
   */
  private static Hashtable formats = new Hashtable();

  static {

    //Session channel requests.
    ChannelFormatRegistry.register(formats, "pty-req:terminaltype", "%s");
    // Within one request, each later field's format repeats the previous field's codes and appends
    // one more. Example: pty-req "terminalheightrows" is "%s,i,i", one code longer than
    // "terminalwidthcharacters".
    ChannelFormatRegistry.register(formats, "pty-req:terminalwidthcharacters",
                                   "%s,i");
    ChannelFormatRegistry.register(formats, "pty-req:terminalheightrows",
                                   "%s,i,i");
    ChannelFormatRegistry.register(formats, "pty-req:terminalwidthpixels",
                                   "%s,i,i,i");
    ChannelFormatRegistry.register(formats, "pty-req:terminalheightpixels",
                                   "%s,i,i,i,i");
    ChannelFormatRegistry.register(formats, "pty-req:terminalmodes",
                                   "%s,i,i,i,i,s");

    //x11 forwarding.
    ChannelFormatRegistry.register(formats, "x11-req:singleconnection", "%f");
    // x11 forwarding fields start from a different leading code but extend the same way.
    ChannelFormatRegistry.register(formats, "x11-req:x11authprotocol", "%f,s");
    ChannelFormatRegistry.register(formats, "x11-req:x11authcookie", "%f,s,s");
    ChannelFormatRegistry.register(formats, "x11-req:x11screennumber", "%f,s,s,i");

    //client request.
    ChannelFormatRegistry.register(formats, "env:variablename", "%s");
    ChannelFormatRegistry.register(formats, "env:variablevalue", "%s,s");
    ChannelFormatRegistry.register(formats, "exec:command", "%s");

    //server response.
    ChannelFormatRegistry.register(formats, "exit-status:status", "%i");
    ChannelFormatRegistry.register(formats, "exit-signal:signalName", "%s");
    ChannelFormatRegistry.register(formats, "exit-signal:coreDumped", "%s,f");
    ChannelFormatRegistry.register(formats, "exit-signal:errorMessage",
                                   "%s,f,s");
    ChannelFormatRegistry.register(formats, "exit-signal:language",
                                   "%s,f,s,s");

    //Other requests.
    ChannelFormatRegistry.register(formats, "subsystem:subsystem", "%s");
    ChannelFormatRegistry.register(formats, "xon-xoff:clientcando", "%f");
    ChannelFormatRegistry.register(formats, "signal:signalname", "%s");

  }

  public static String encodeString(byte[] bytes) {
    // Encodes the bytes, then renders the result as text; decodeBytes takes the steps in reverse
    // with the same mode value.
    return ByteDecoder.toText(ByteDecoder.encode(8, bytes));
  }

  public static byte[] decodeBytes(String s) {
    return ByteDecoder.convert(8, ByteDecoder.toBytes(s));
  }

}
