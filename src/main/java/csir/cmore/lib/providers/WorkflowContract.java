/*
 * Defines the Workflows table as a text name and a text message type at indexes 3 and 4, exposed
 * through one shared instance created at class load.
 */
package csir.cmore.lib.providers;

public class WorkflowContract extends BaseContract
{
	public static final WorkflowContract WORKFLOW_CONTRACT = new WorkflowContract();
	
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_MESSAGETYPE = "messageType";
	
	public static final int NUM_NAME = 3;
	public static final int NUM_MESSAGETYPE = 4;

	public WorkflowContract()
	{
		LIST_NAME = "Workflows";
		ITEM_NAME = "Workflow";
		
		addColumn(COLUMN_NAME, dataTypes.text);
		addColumn(COLUMN_MESSAGETYPE, dataTypes.text);

		init();
	}

}
