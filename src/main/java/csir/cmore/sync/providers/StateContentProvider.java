/*
 * Serves workflow state rows through BaseProvider using a StateContract.
 */
package csir.cmore.sync.providers;

import csir.cmore.lib.providers.StateContract;

public class StateContentProvider extends BaseProvider<StateContract>{

    public StateContentProvider(){
        super(new StateContract());
    }

}
