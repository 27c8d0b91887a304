package TelmeTec;

// Interface for protocolHandler

public interface ProtocolHandler extends ProtocolBase {

}
