package TelmeTec;

/**
Exception carrying an error code and a full message text, which by default
is the error code and the message joined by " -- ".
*/
public class TransformException extends Exception  {
	private String errorCode;
	private String fullMessage;

	private static final long serialVersionUID = 1L;
    
   /**
   Constructs an exception with the specified error code and detail message.
   @param errorCode the error code, or null.
   @param message a detail message.
   @see java.lang.Throwable#getMessage
   */

   public TransformException(String errorCode, String message)
   {
       super(message);

       this.errorCode = errorCode;

       // A null code gives a message beginning " -- ".
       fullMessage = ((errorCode == null) ? "" : errorCode) + " -- " + message;
   }

   public TransformException(String errorCode, String message, Throwable error)
   {
       super(message, error);

       this.errorCode = errorCode;

       fullMessage = ((errorCode == null) ? "" : errorCode) + " -- " + message;
   }

   /**
    * Here fullMessage is used exactly as given.
    */
   public TransformException(String errorCode, String message, String fullMessage)
   {
       super(message);

       this.errorCode = errorCode;
       this.fullMessage = fullMessage;
   }


    public String getMessageText() {
        return(fullMessage);
    }

    public void setMessageText(String messageText) {
        this.fullMessage = messageText;
    }

    public String getErrorCode() {
        return(errorCode);
    }
}
