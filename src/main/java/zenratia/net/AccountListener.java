package zenratia.net;

import com.jme3.network.service.rmi.Asynchronous;

import java.util.List;

/**
 *  The client-side callbacks of the account session: the server's answers
 *  to knock, login and createAccount.
 */
public interface AccountListener {

    /**
     *  Answers a knock with a challenge and the names of the accounts.
     */
    @Asynchronous
    public void challenge( String challenge, List<String> accounts );

    /**
     * Answers login(); success tells whether it worked, with a message.
     */
    @Asynchronous
    public void loginStatus( boolean success, String message );

    /**
     * Answers createAccount() the same way.
     */
    @Asynchronous
    public void accountStatus( boolean success, String message );
}
