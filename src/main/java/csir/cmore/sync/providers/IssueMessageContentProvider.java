package csir.cmore.sync.providers;

import csir.cmore.lib.providers.IssueMessageContract;

/**
 * Issue messages with their incident's description, timestamp, state and comment count. Queries
 * read the IssueMessages rows joined to Incidents under the alias "b" that IssueMessageProcessor
 * qualifies with; writes go to IssueMessages alone.
 */
public class IssueMessageContentProvider extends BaseProvider<IssueMessageContract> {

    public IssueMessageContentProvider() {
        super(new IssueMessageContract());
    }

    @Override
    protected String getQueryTables() {
        return "(SELECT i.*, m.description AS description, m.timestamp AS timestamp,"
                + " m.currentState AS currentState, m.commentCount AS commentCount"
                + " FROM IssueMessages i JOIN Incidents m ON i.messageId = m._id) b";
    }
}
