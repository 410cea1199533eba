package zenratia.net;

import java.util.List;

/**
 *  An AccountListener that does nothing, for subclasses that want only
 *  some of the callbacks.
 */
public class DefaultAccountListener implements AccountListener {

    /**
     * Every callback is empty, so any answer not overridden is dropped.
     */
    @Override
    public void challenge( String challenge, List<String> accounts ) {
    }

    @Override
    public void loginStatus( boolean success, String message ) {
    }

    @Override
    public void accountStatus( boolean success, String message ) {
    }
}
