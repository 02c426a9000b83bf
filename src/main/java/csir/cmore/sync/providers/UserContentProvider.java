/*
 * Serves user rows through BaseProvider, driven by a UserContract.
 */
package csir.cmore.sync.providers;

import csir.cmore.lib.providers.UserContract;

public class UserContentProvider extends BaseProvider<UserContract>{

    public UserContentProvider(){
        super(new UserContract());
    }

}
