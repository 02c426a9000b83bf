/*
 * Serves notification rows through BaseProvider, driven entirely by a NotificationContract.
 */
package csir.cmore.sync.providers;

import csir.cmore.lib.providers.NotificationContract;

public class NotificationContentProvider extends BaseProvider<NotificationContract>{

    public NotificationContentProvider(){
        super(new NotificationContract());
    }


}
