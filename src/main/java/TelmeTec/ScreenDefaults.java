/*
 * A settings object preset with fixed style and flag values before initialize(), whose exceptions
 * are swallowed.
 */
package TelmeTec;

public class ScreenDefaults extends BaseSettings
    {
    
    public ScreenDefaults()
        {
        style = 224;
        flags = 144;
        
        try
            {
            initialize();
            }
        catch (Exception e)
            {
            // ignored
            }
        }

    
    @Override
    public Object clone()
        throws CloneNotSupportedException
        {
        // Clone builds a fresh instance and copies this one's state into it, instead of using
        // super.clone().
        ScreenDefaults d = new ScreenDefaults();
        copyTo(d);
        
        return d;
        }
    }
