/*
 * Defines the States table: an end-state column kept as an integer, a name and a description, at
 * indexes 3 to 5. One shared instance is created when the class loads.
 */
package csir.cmore.lib.providers;

public class StateContract extends BaseContract
{
	public static final StateContract STATE_CONTRACT = new StateContract();
	
	public static final String COLUMN_END_STATE = "endState";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_DESCRIPTION = "description";
	
	public static final int NUM_END_STATE = 3; // Boolean
	public static final int NUM_NAME = 4;
	public static final int NUM_DESCRIPTION = 5;
	

	public StateContract()
	{
		LIST_NAME = "States";
		ITEM_NAME = "State";
		
		addColumn(COLUMN_END_STATE, dataTypes.integer);
		addColumn(COLUMN_NAME, dataTypes.text);
		addColumn(COLUMN_DESCRIPTION, dataTypes.text);
		
		init();
	}

}
