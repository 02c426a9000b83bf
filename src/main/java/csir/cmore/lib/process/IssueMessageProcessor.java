/*
 * Connects issue messages to the shared processor base, passing the extra constructor argument b.,
 * and takes no part in syncing: no pull, delete or queued change is performed, and
 * updateServerReferences returns false for every entity.
 */
package csir.cmore.lib.process;

import android.content.Context;

import csir.cmore.lib.models.IssueMessage;
import csir.cmore.lib.providers.IssueMessageContract;

public class IssueMessageProcessor extends BaseProcessor<IssueMessageContract, IssueMessage> {
    protected IssueMessageProcessor() {
        super(new IssueMessageContract(), IssueMessage.class, null, "b.");
    }

    public IssueMessageProcessor(Context context) {
        super(new IssueMessageContract(), IssueMessage.class, context, "b.");
    }

    @Override
    public boolean updateServerReferences(IssueMessage entity) {
        return false;
    }

    @Override
    public void updateLocalReferences(IssueMessage entity) {

    }

    @Override
    public void syncDeletes() {

    }

    @Override
    public void syncUpdates() throws Exception {

    }

    @Override
    public void addChange(Long id) {

    }
}
