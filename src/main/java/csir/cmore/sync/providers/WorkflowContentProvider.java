/*
 * Exposes workflow rows through BaseProvider, set up by a WorkflowContract.
 */
package csir.cmore.sync.providers;

import csir.cmore.lib.providers.WorkflowContract;

public class WorkflowContentProvider extends BaseProvider<WorkflowContract>{

    public WorkflowContentProvider(){
        super(new WorkflowContract());
    }

}
