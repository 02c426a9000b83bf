/*
 * Defines the IssueMessages table of five columns after the base three, then lengthens its
 * PROJECTION with four more names that the create statement never includes. The NUM_ values 8 to
 * 11 point at those appended names, so those indices hold only where the queried data supplies
 * such columns.
 */
package csir.cmore.lib.providers;

public class IssueMessageContract extends BaseContract {

	public static final IssueMessageContract ISSUE_MESSAGE_CONTRACT = new IssueMessageContract();

	public static final String COLUMN_MESSAGEID =
			"messageId";
	public static final int NUM_MESSAGEID = 3;

	public static final String COLUMN_SERVERMESSAGEID =
			"serverMessageId";
	public static final int NUM_SERVERMESSAGEID = 4;

	public static final String COLUMN_ISSUE_TYPE = "issueType";
	public static final int NUM_ISSUE_TYPE = 5;

	public static final String COLUMN_ISSUE_CATEGORY = "issueCategory";
	public static final int NUM_ISSUE_CATEGORY = 6;

	public static final String COLUMN_ISSUE_PRIORITY = "issuePriority";
	public static final int NUM_ISSUE_PRIORITY = 7;

	public static final String COLUMN_DESCRIPTION = "description";
	public static final int NUM_DESCRIPTION = 8;

	public static final String COLUMN_TIMESTAMP = "timestamp";
	public static final int NUM_TIMESTAMP = 9;

	public static final String COLUMN_CURRENT_STATE = "currentState";
	public static final int NUM_CURRENT_STATE = 10;

	public static final String COLUMN_COMMENTCOUNT = "commentCount";
	public static final int NUM_COMMENTCOUNT = 11;

	public IssueMessageContract() {
		LIST_NAME = "IssueMessages";
		ITEM_NAME = "IssueMessage";

		addColumn(COLUMN_MESSAGEID, dataTypes.integer);
		addColumn(COLUMN_SERVERMESSAGEID, dataTypes.integer);

		// Issue type, category and priority
		addColumn(COLUMN_ISSUE_TYPE, dataTypes.text);
		addColumn(COLUMN_ISSUE_CATEGORY, dataTypes.text);
		addColumn(COLUMN_ISSUE_PRIORITY, dataTypes.text);

		// init here sizes PROJECTION to 8 and writes the table definition, so the extension below
		// changes only the projection and never the created table.
		init();

		// Extend the projection after init() with columns that are not part
		// of this table, so their indices follow the table's own columns.
		String[] CHILD_PROJECTION = new String[PROJECTION.length + 4];
		for (int i = 0; i < PROJECTION.length; i++) {
			CHILD_PROJECTION[i] = PROJECTION[i];
		}
		//continue indices from projection
		int strIndex = CHILD_PROJECTION.length - 4;

		CHILD_PROJECTION[strIndex++] = COLUMN_DESCRIPTION;

		CHILD_PROJECTION[strIndex++] = COLUMN_TIMESTAMP;

		CHILD_PROJECTION[strIndex++] = COLUMN_CURRENT_STATE;

		CHILD_PROJECTION[strIndex++] = COLUMN_COMMENTCOUNT;

		PROJECTION = CHILD_PROJECTION;

	}

}
