package csir.cmore.lib.process;

import android.content.Context;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import csir.cmore.lib.AccountHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Session class used to keep a reference to processors...
 */
public class Session {

    /**
     * Hash Map for storing abstract processor.
     */
    private Map<String, BaseProcessor> map = new HashMap<>();

    /**
     * Context for the session...
     */
    private Context mContext;

    /**
     * Account helper class for this session.
     */
    private AccountHelper mAccount = null;

    /**
     * Constructor. Takes in a context for the session.
     *
     * @param context The context for the session.
     */
    public Session(Context context) {
        mContext = context;
    }

    /**
     * Get the context for this session.
     *
     * @return The context.
     */
    public Context getContext() {
        return mContext;
    }

    /**
     * Get the account associated with this session.
     *
     * @return The AccountHelper class
     */
    public AccountHelper getAccount() {
        // Created lazily on first use and then reused for the life of the session.
        if (mAccount == null) {
            mAccount = new AccountHelper(mContext);
        }
        return mAccount;
    }

    /**
     * Get the correct processor for a specific processor class.
     *
     * @param classParameter Class of the processor
     * @param <T>            Generic class
     * @return The processor or null if something goes wrong...
     */
    public <T extends BaseProcessor> T getProcessor(Class<T> classParameter) {
        try {
            // Processors are cached by simple class name, so each name gets one shared instance
            // per session.
            BaseProcessor processor = map.get(classParameter.getSimpleName());
            if (processor != null) {
                return classParameter.cast(processor);
            } else {
                // This needs a no-argument constructor that Session can access. Instances built
                // this way get the session through Initialise before they are cached.
                processor = classParameter.newInstance();
                processor.Initialise(this);
                map.put(classParameter.getSimpleName(), processor);
                return classParameter.cast(processor);
            }
        } catch (InstantiationException e) {
            ThrowableExtension.printStackTrace(e);
        } catch (IllegalAccessException e) {
            ThrowableExtension.printStackTrace(e);
        }
        // Reached only when reflective construction fails.
        return null;
    }
}
