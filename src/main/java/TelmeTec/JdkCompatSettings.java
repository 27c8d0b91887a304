package TelmeTec;

import java.io.FileOutputStream;
import java.util.Vector;

public class JdkCompatSettings extends CipherSettings {
  
  private static boolean awtAvailable = true;
  
  static final String[] levelNames = new String[] { "CLIENT", "SERVER", "INFO" };
  
  protected static EventDispatcher eventDispatcher = null;
  
  protected static int jdkVersion = 1;
  
  protected static String androidRelease = "";
  
  protected static double androidVersion = 0;
  
  protected boolean useDaemonThreads = true;
  
  protected ThreadHandle threadHandle = null;
  
  protected int waitCount = 0;
  
  protected long startTime = 0;
  
  protected boolean absoluteTimeout = false;
  
  protected int timeoutInMilliseconds = 1000;
  
  protected int pendingCount = 0;
  
  protected long lastTime = 0;
  
  protected Thread masterThread = null;
  
  private Vector records = new Vector();
  
  protected boolean synchronizeEvents = false;
  
  private boolean useMasterThread = true;
  
  private boolean strict = false;
  
  private boolean useCustomAwtEventQueue = true;
  
  private String recordToFile = "";
  
  private FileOutputStream outputStream = null;
  
  protected RecordBuffer recordBuffer = null;
  
  private String threadCulture = "";
  
  private String threadUiCulture = "";
  
  /** 
Detects AWT availability, the Android release and the JDK level. 
   */
  static {
    try {
      // Loading java.awt.EventQueue probes for AWT; Error is caught as well as Exception because a
      // missing class can surface as a linkage error.
      Class.forName("java.awt.EventQueue");
    } catch (Exception e) {
      awtAvailable = false;
    } catch (Error e) {
      awtAvailable = false;
    }
    String javaVersion = System.getProperty("java.version", "1.1");
    if (System.getProperty("java.vm.name").equals("Dalvik")) {
      try {
        Class buildVersionClass = Class.forName("android.os.Build$VERSION");
        java.lang.reflect.Field versionField = buildVersionClass.getField("RELEASE");
        androidRelease = (String) versionField.get(null);
        // Keeps the leading numeric part of the release, allowing only the first dot, so "4.0.3"
        // becomes "4.0" and "4.4W" becomes "4.4".
        String trimmedRelease = androidRelease.trim();
        int versionDecimalPos = trimmedRelease.indexOf(".");
        for (int i = 0; i < trimmedRelease.length(); i++) {
          if ((i != versionDecimalPos)
              && !Character.isDigit(trimmedRelease.charAt(i))) {
            //ignore everything from first instance of non-numeric except the first decimal point
            trimmedRelease = trimmedRelease.substring(0, i);
            break;
          }
        }
        // A release that trims to an empty or unparsable string is swallowed by the catch below
        // and androidVersion stays 0.
        androidVersion = Double.parseDouble(trimmedRelease);
      } catch (Exception e) {
        
      } catch (Error e) {
        
      }
    }
    // Versions are compared as strings, so "9" or "11" compare after "1.8" and fall to level 7,
    // while "10" compares before "1.2" and gets level 1.
    if (javaVersion.equals("0")
        && System.getProperty("java.vm.name").equals("Dalvik")) {
      //Dalvik may report java.version as 0
      jdkVersion = 5;
    } else if (javaVersion.compareTo("1.2") < 0) {
      jdkVersion = 1;
    } else if (javaVersion.compareTo("1.3") < 0) {
      jdkVersion = 2;
    } else if (javaVersion.compareTo("1.4") < 0) {
      jdkVersion = 3;
    } else if (javaVersion.compareTo("1.5") < 0) {
      jdkVersion = 4;
    } else if (javaVersion.compareTo("1.6") < 0) {
      jdkVersion = 5;
    } else if (javaVersion.compareTo("1.7") < 0) {
      jdkVersion = 6;
    } else if (javaVersion.compareTo("1.8") < 0) {
      jdkVersion = 7;
    } else {
      jdkVersion = 7;
    }
    // Runs once at class load; since jdkVersion is passed, isJdkAvailable is always true here and
    // a dispatcher is always chosen.
    selectDispatcher(jdkVersion);
  }
  
  /** 
Retrieves the current JDK version detected. 
   */
  static int getJdkVersion() {
    return jdkVersion;
  }
  
  /** 
Check if specified JDK is available (because actual JDK is same, or newer). 
   */
  private static boolean isJdkAvailable(int jdkNumber) {
    // Prints a warning to stderr when the requested level is above the detected one, leaving the
    // current dispatcher unchanged.
    boolean result = (jdkNumber <= jdkVersion);
    if (!result) {
      System.err.println("Cannot simulate JDK " + jdkNumber + ". Current JDK is " + System.getProperty("java.version", "unknown") + ".");
    }
    return result;
  }
  
  /** 
Set appropriate dispatcher for simulated JDK / real JDK. 
   */
  private static void selectDispatcher(int jdkNumber) {
    if (isJdkAvailable(jdkNumber)) {
      // Level 1 gets NullRuntimeInfo, levels 2 and 3 LegacyRuntimeInfo, and level 4 and above
      // ModernRuntimeInfo.
      if (jdkNumber < 2) {
        eventDispatcher = new NullRuntimeInfo();
      } else if (jdkNumber < 4) {
        eventDispatcher = new LegacyRuntimeInfo();
      } else {
        eventDispatcher = new ModernRuntimeInfo();
      }
    }
  }
  
  static EventDispatcher getEventDispatcher() {
    return eventDispatcher;
  }
  
  JdkCompatSettings(Object owner) {
    super(owner);
    try {
      // Strict mode defaults to whether AWT could be loaded; a CertException from setStrict is
      // ignored so construction always completes.
      setStrict(awtAvailable);
      //default to false on JDK 7 and later
      if (getJdkVersion() >= 7) {
        useCustomAwtEventQueue = false;
      }
    } catch (CertException e) {
    }
  }
  
  /** 
Handles use master thread property. 
@param value new use master thread flag.
   */
  protected void setUseMasterThread(boolean value) {
    useMasterThread = value;
  }
  
  /** 
Returns current use master thread setting. 
   */
  protected boolean isUseMasterThread() {
    return useMasterThread;
  }
  
  /** 
Handles synchronize events property. 
   */
  protected void setSynchronizeEvents(boolean value) {
    synchronizeEvents = value;
  }
  
  /** 
Return current synchronize events setting. 
   */
  protected boolean isSynchronizeEvents() {
    return synchronizeEvents;
  }
  
  /** 
Handles ThreadCulture property. 
   */
  public String getThreadCulture() {
    return threadCulture;
  }
  
  public void setThreadCulture(String value) {
    threadCulture = value;
  }
  
  /** 
Handles ThreadUICulture property. 
   */
  public String getThreadUiCulture() {
    return threadUiCulture;
  }
  
  public void setThreadUiCulture(String value) {
    threadUiCulture = value;
  }
  
  /** 
Handles Client environment dependent properties. 
@param cc
        ConfigOption decoded configuration setting
@return "" on success or property value on get.
   */
  @Override
  protected String handleProperty(ConfigOption cc) throws CertException {
    // Each setting answers a query with its current value as text and otherwise applies the new
    // value; every branch that sets returns "".
    if (cc.matches("AbsoluteTimeout")) {
      if (cc.isQuery()) {
        return "" + isAbsoluteTimeout();
      }
      setAbsoluteTimeout(cc.getBooleanValue());
    } else if (cc.matches("UseMasterThread")) {
      if (cc.isQuery()) {
        return "" + isUseMasterThread();
      }
      setUseMasterThread(cc.getBooleanValue());
    } else if (cc.matches("SynchronizeEvents")) {
      if (cc.isQuery()) {
        return "" + isSynchronizeEvents();
      }
      setSynchronizeEvents(cc.getBooleanValue());
    } else if (cc.matches("TimeoutInMilliseconds")) {
      if (cc.isQuery()) {
        // Reported as true only when the unit is 1 ms; setting true makes the wait unit 1 ms,
        // false makes it 1000 ms.
        return "" + (timeoutInMilliseconds == 1);
      }
      timeoutInMilliseconds = ((cc.getBooleanValue()) ? 1 : 1000);
    } else if (cc.matches("GuiAvailable")) {
      if (cc.isQuery()) {
        // GuiAvailable is read through isBusy and written through setStrict, both backed by the
        // strict field.
        return "" + isBusy();
      }
      setStrict(cc.getBooleanValue());
    } else if (cc.matches("RecordToFile")) {
      if (cc.isQuery()) {
        return getRecordToFile();
      }
      setRecordToFile(cc.getValue());
    } else if (cc.matches("RecordToString")) {
      if (cc.isQuery()) {
        return (recordBuffer == null) ? "" : ByteConverter.toText(recordBuffer.getContents());
      }
      // Only a raw value equal to "on" creates a fresh, empty buffer; any other value discards the
      // recorded contents.
      if (ByteConverter.textEquals(cc.getRawValue(), "on")) {
        recordBuffer = new RecordBuffer();
      } else {
        recordBuffer = null;
      }
    } else if (cc.matches("UseCustomAWTEventQueue")) {
      if (cc.isQuery()) {
        return "" + isUseCustomAwtEventQueue();
      }
      setUseCustomAwtEventQueue(cc.getBooleanValue());
    } else if (cc.matches("ThreadCulture")) {
      if (cc.isQuery()) {
        return getThreadCulture();
      }
      setThreadCulture(cc.getValue());
    } else if (cc.matches("ThreadUICulture")) {
      if (cc.isQuery()) {
        return getThreadUiCulture();
      }
      setThreadUiCulture(cc.getValue());
    } else if (cc.matches("UseDaemonThreads")) {
      if (cc.isQuery()) {
        return useDaemonThreads + "";
      }
      useDaemonThreads = cc.getBooleanValue();
    } else {
      // Names not handled here are passed to the superclass.
      return super.handleProperty(cc);
    }
    return "";
  }
  
  public void setAbsoluteTimeout(boolean value) {
    absoluteTimeout = value;
  }
  
  public boolean isAbsoluteTimeout() {
    return absoluteTimeout;
  }
  
  /** 
Sets the file name to record to. 
@param filename
        filename for output the file
   */
  public void setRecordToFile(String filename) {
    recordToFile = filename;
  }
  
  /** 
Returns the filename for recording. 
@returns
Filename
   */
  public String getRecordToFile() {
    return recordToFile;
  }
  
  /** 
Changes the idle await count and performs a notify on the lock object. 
@param value
        The new await count.
   */
  public void setWaitCount(int value) {
    // Updating under the lock and notifying lets threads blocked in waitFor see the new count.
    synchronized (lock) {
      waitCount = value;
      LockHelper.notifyWaiters(lock);
    }
  }
  
  /** 
Returns use custom AWT event queue setting. 
   */
  public boolean isUseCustomAwtEventQueue() {
    return useCustomAwtEventQueue;
  }
  
  /** 
Enables or disables use of custom AWT event queue support. 
   */
  public void setUseCustomAwtEventQueue(boolean value) {
    useCustomAwtEventQueue = value;
  }
  
  /** 
Sends a notify to all waiting threads and forces an interruption. 
   */
  void interruptWaiters() {
    synchronized (lock) {
      // Registers an interruption error so the next throwPendingExceptions in waitFor raises it;
      // the notify wakes current waiters early.
      setError(new CertException(301, "Interrupted."));
      LockHelper.notifyWaiters(lock);
    }
  }
  
  @Override
  public void onStateChange(boolean initial) {
    // Only an initial state change while not ready interrupts waiters.
    if (initial && !ready) {
      interruptWaiters();
    }
  }
  
  /** 
Sets whether a GUI is available for event processing. 
   */
  @Override
  public void setStrict(boolean value) throws CertException {
    synchronized (lock) {
      strict = value;
    }
  }
  
  @Override
  public boolean isBusy() {
    return strict;
  }
  
  /** 
Performs a wait for the timeout and processes events if the client is in strict mode. 
   */
  void awaitTimeout() throws CertException {
    // With no start time, waits a fixed 100 ms slice; otherwise waits until startTime plus
    // waitCount units.
    if (startTime == 0) {
      waitFor(100);
    } else {
      // Example: startTime 10000, waitCount 3, unit 1000 ms and now 12500 give 500 ms; once the
      // deadline passes the value is negative and waitFor throws a timeout.
      waitFor((int) (startTime + waitCount * timeoutInMilliseconds - System.currentTimeMillis()));
    }
  }
  
  /** 
Waits up to the specified amount of milliseconds (at most 20), and checks for pending errors (including interruption errors). 
@param ms
        The amount of milliseconds to wait.
   */
  void waitFor(int ms) throws CertException {
    synchronized (lock) {
      // A negative wait means the deadline has already passed, so it raises timeout code 201
      // before any waiting.
      if (ms < 0) {
        throw new CertException(201, "Timeout.");
      }
      // Pending errors are checked both before and after the wait so an interruption raised during
      // it is not missed.
      throwPendingExceptions();
      if (strict) {
        EventPump.pump(this);
      }
      if (ms > 0) {
        // Each call blocks at most 20 ms; longer waits take repeated calls, and 0 checks errors
        // and pumps events without blocking.
        LockHelper.waitOn(lock, (ms > 20) ? 20 : ms);
      }
      throwPendingExceptions();
    }
  }
  
}
