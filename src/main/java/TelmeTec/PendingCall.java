/*
 * Holds at most one deferred operation on a Connection, recorded by a defer method as a mode plus
 * its arguments, and replays it later with execute while holding the connection's lock object.
 * Each defer call overwrites the pending mode, so only the latest one runs. A new instance starts
 * idle because the mode field defaults to zero, which equals MODE_NONE.
 */
package TelmeTec;

class PendingCall
    {
 
    
    PendingCall(Connection conn)
        {
        mConn = conn;
        // Shares the connection's own lock, so a replay excludes other code that synchronizes on
        // that same object.
        mLock = conn.mLock;
        }





    void deferFetch(CryptoException cex)
        {
        mMode = MODE_FETCH;
        mCryptoEx = cex;
        }





    void deferNamed(String empty, CryptoException cex)
        {
        mMode = MODE_NAMED;
        mName = empty;
        mCryptoEx = cex;
        }





    void deferScan(CryptoException cex)
        {
        mMode = MODE_SCAN;
        mCryptoEx = cex;
        }





    void deferBulkLoad(byte[] object, String ss, String ss1, String ss2, boolean[] sa)
        {
        mMode = MODE_LOAD;
        mData = object;
        mName1 = ss;
        mName2 = ss1;
        mName3 = ss2;

        mRaw = sa;
        }





    void deferUpdate(String sql)
        {
        mMode = MODE_CALL;
        mName3 = sql;
        }





    void deferWithArgs(CryptoException cex, Object obj1, Object obj2)
        {
        mMode = MODE_CATCH;
        mCryptoEx = cex;
        mReq = obj1;
        mListener = obj2;
        }





    void deferRelease(CryptoException cex)
        {
        mMode = MODE_RELEASE;
        mCryptoEx = cex;

        // Arguments kept from an earlier deferWithArgs are dropped here, while the other defer
        // methods leave older fields in place.
        mReq = null;
        mListener = null;
        }





    void execute()
        {
        synchronized (mLock)
            {
            // The mode is cleared before dispatch, so a called method that defers again under this
            // reentrant lock keeps its new mode instead of having it wiped.
            int old = mMode;
            mMode = MODE_NONE;

            // With MODE_NONE no case matches, and only the lock release below runs.
            switch (old)
                {
                case MODE_FETCH :
                    mConn.fetch(mCryptoEx);
                    break;

                case MODE_NAMED :
                    mConn.callNamed(mName, mCryptoEx);
                    break;

                case MODE_SCAN :
                    mConn.scan(mCryptoEx);
                    break;

                case MODE_CATCH :
                    mConn.callWithArgs(mCryptoEx, mReq, mListener);
                    break;

                case MODE_LOAD :
                    mConn.bulkLoad(mData, mName1, mName2, mName3, mRaw);
                    break;

                case MODE_CALL :
                    mConn.executeUpdate(mName3);
                    break;

                case MODE_RELEASE :
                    mConn.release(mCryptoEx);
                    break;
                }

            LockUtil.release(mLock);
            }
        }





    boolean isIdle()
        {
        return mMode == MODE_NONE;
        }





    private Connection mConn;
    private Object        mLock;
    
    private int             mMode;
    
    private CryptoException       mCryptoEx;
    
    private String      mName;
    
                private Object        mReq;
            private Object        mListener;
    
    private byte[]     mData;
        private String        mName1;
    private String        mName2;
    private String        mName3;
    
            private boolean[]     mRaw;

    

   
    /**
     * Mode codes are only compared for equality, so their numeric values carry no order.
     */
    private static final int MODE_NONE    = 0;
    private static final int MODE_FETCH   = 4;
    private static final int MODE_NAMED   = 7;
    private static final int MODE_SCAN    = 5;
    private static final int MODE_CATCH   = 6;
    private static final int MODE_LOAD    = 3;
    private static final int MODE_CALL    = 2;
    private static final int MODE_RELEASE = 8;
    }
