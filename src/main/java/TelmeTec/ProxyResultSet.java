/*
 * Wraps another ResultDescriptor and forwards the column and row reads to it, adding callbacks
 * around row stepping and closing. After each next() that returns true, the success callback gets
 * the inner descriptor. If that callback throws, the error callback's finish(false) runs and a
 * ModException is thrown. close() calls the close callback's finish(true) before closing the inner
 * descriptor. isUpdated and isNull always return false.
 */
package TelmeTec;

class ProxyResultSet implements ResultDescriptor
{
  //Fields
  private ResultDescriptor inner;
  private ResultCallback onSuccess;
  private ResultCallback onClose;
  private ResultCallback onError;


  //Constructor
  public ProxyResultSet(ResultDescriptor inner, ResultCallback onSuccess, ResultCallback onClose)
    throws Exception
  {
    this.inner = inner;
    this.onSuccess = onSuccess;
    this.onClose = onClose;
    // The error callback is the same object as the close callback, so a failed row handler reaches
    // it with finish(false) instead of true.
    this.onError = onClose;
  }


  //Constructor
  private ProxyResultSet()
  {
  }


  //--------------------
  //Public methods
  //--------------------
  @Override
  public boolean isUpdated() throws Exception
  {
    return false;
  }


  @Override
  public boolean next() throws Exception
  {
    // The inner next() call sits outside the try, so its own exceptions propagate unwrapped and
    // skip the error callback.
    boolean flag = inner.next();
    try
    {
      if ((flag) && (onSuccess != null))
      {
        onSuccess.handle(inner);
      }
      return flag;        
    }
    catch (Exception e)
    {
      try
      {
        // Any exception from the error callback is swallowed, so the original failure is the one
        // reported.
        if (onError != null)
          onError.finish(false);
      }
      catch (Exception e2)
      {
      }

      throw new ModException("ProxyResultSet", DatabaseException.describe(e));
    }      
  }


  @Override
  public boolean isNull(int index) throws Exception
  {
    return false;
  }


  @Override
  public void close() throws Exception
  {
    try
    {
      // If finish(true) throws, inner.close() is skipped and the failure is wrapped in a
      // ModException.
      if (onClose != null)
        onClose.finish(true);

      inner.close();
    }
    catch (Exception e)
    {
      throw new ModException("ProxyResultSet", DatabaseException.describe(e));
    }
  }
  
  
  @Override
  public ColumnDescriptor[] getColumns() throws Exception
  {
    return inner.getColumns();
  }
  
  
  @Override
  public Object getObject(int index) throws Exception
  {
    return inner.getObject(index);
  }


  @Override
  public Object getObjectAt(int rowIndex, int columnIndex) throws Exception
  {
    return inner.getObjectAt(rowIndex, columnIndex);
  }


  @Override
  public int getRowCount()
  {
    return inner.getRowCount();
  }


  @Override
  public int getColumnCount()
  {
    return inner.getColumnCount();
  }


  @Override
  public void setRowListener(Binder binder)
  {
    inner.setRowListener(binder);
  }  
}
