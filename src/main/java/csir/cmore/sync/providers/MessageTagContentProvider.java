package csir.cmore.sync.providers;

import csir.cmore.lib.providers.MessageTagContract;

/**
 * Message tags with their tag's name. Queries read the MessageTags rows joined to Tags under the
 * alias "a" that MessageTagProcessor qualifies with; writes go to MessageTags alone.
 */
public class MessageTagContentProvider extends BaseProvider<MessageTagContract> {

    public MessageTagContentProvider() {
        super(new MessageTagContract());
    }

    @Override
    protected String getQueryTables() {
        return "(SELECT m.*, t.name AS name FROM MessageTags m LEFT JOIN Tags t ON m.tagId = t._id) a";
    }
}
