/*
 * Defines the MessageSteps table: seven columns with their storage types and fixed read indexes,
 * plus one shared instance built when the class loads. The constructor sets the list and item
 * names, registers each column through addColumn, and calls init last.
 */
package csir.cmore.lib.providers;

public class MessageStepContract extends BaseContract
{
	/**
	 * This instance is built during class initialization, before the constants below are declared.
	 * It still sees their values because static final String and int literals are compile-time
	 * constants.
	 */
	public static final MessageStepContract MESSAGE_STEP_CONTRACT = new MessageStepContract();
	
	public static final String COLUMN_MESSAGE_ID = "messageId";
	public static final String COLUMN_SERVERMESSAGEID = "serverMessageId";
	public static final String COLUMN_STEP_ID = "stepId";
	
	public static final String COLUMN_TIMESTAMP = "timestamp";
	public static final String COLUMN_COMMENT = "comment";
	public static final String COLUMN_USER_ID = "userId";
	public static final String COLUMN_ASSIGNED_USER_ID = "assignedUserId";
	
	
	public static final int NUM_MESSAGE_ID = 3;
	public static final int NUM_SERVERMESSAGEID = 4;
	public static final int NUM_STEP_ID = 5;
	
	public static final int NUM_TIMESTAMP = 6;
	public static final int NUM_COMMENT = 7;
	public static final int NUM_USER_ID = 8;
	public static final int NUM_ASSIGNED_USER_ID = 9;

	
	
	public MessageStepContract()
	{
		LIST_NAME = "MessageSteps";
		ITEM_NAME = "MessageStep";
		
		addColumn(COLUMN_MESSAGE_ID, dataTypes.integer);
		addColumn(COLUMN_SERVERMESSAGEID, dataTypes.integer);
		addColumn(COLUMN_STEP_ID, dataTypes.integer);
		addColumn(COLUMN_TIMESTAMP, dataTypes.text);
		addColumn(COLUMN_COMMENT, dataTypes.text);
		addColumn(COLUMN_USER_ID, dataTypes.integer);
		addColumn(COLUMN_ASSIGNED_USER_ID, dataTypes.integer);
		
		init();
	}

}
