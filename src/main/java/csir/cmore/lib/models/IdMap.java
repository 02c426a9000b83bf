package csir.cmore.lib.models;

/**
 * A local row id paired with its server id, for deletes that must be matched on both sides.
 */
public class IdMap {
    private final long mId;
    private final long mServerId;

    public IdMap(long id, long serverId) {
        mId = id;
        mServerId = serverId;
    }

    public long getId() {
        return mId;
    }

    public long getServerId() {
        return mServerId;
    }
}
