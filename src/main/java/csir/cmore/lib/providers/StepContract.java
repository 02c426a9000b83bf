/*
 * Defines the Steps table, where each row holds a workflow id and the ids of the current and
 * previous states. All three are integers at indexes 3 to 5, and the shared STEP_CONTRACT instance
 * is built when the class loads.
 */
package csir.cmore.lib.providers;

public class StepContract extends BaseContract
{
	public static final StepContract STEP_CONTRACT = new StepContract();
	
	public static final String COLUMN_WORKFLOW_ID = "workflowId";
	public static final String COLUMN_CURRENT_STATE_ID = "currentStateId";
	public static final String COLUMN_PREVIOUS_STATE_ID = "previousStateId";
	
	public static final int NUM_WORKFLOW_ID = 3;
	public static final int NUM_CURRENT_STATE_ID = 4;
	public static final int NUM_PREVIOUS_STATE_ID = 5;
	

	public StepContract()
	{
		LIST_NAME = "Steps";
		ITEM_NAME = "Step";
		
		addColumn(COLUMN_WORKFLOW_ID, dataTypes.integer);
		addColumn(COLUMN_CURRENT_STATE_ID, dataTypes.integer);
		addColumn(COLUMN_PREVIOUS_STATE_ID, dataTypes.integer);
		
		init();
	}

}
