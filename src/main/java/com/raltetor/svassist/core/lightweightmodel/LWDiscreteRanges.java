/*
 * Lightweight-model node for a discrete range, holding the left and right bounds in two forms: as
 * evaluated integers with success flags, and as raw strings, plus a direction string. Each side's
 * flag, integer and string are set independently of one another. dispose resets every field to its
 * default before the parent cleanup.
 */
package com.raltetor.svassist.core.lightweightmodel;

public class LWDiscreteRanges extends LWEObject{

	/**
	 * Each flag is kept separately from its value and is not updated by setLhsValue or
	 * setRhsValue.
	 */
	boolean rhsEvaluationSucceeded = false;
	boolean lhsEvaluationSucceeded = false;
	
	/**
	 * Boxed so that an unset value stays null. getLhsValue and getRhsValue unbox it, so calling
	 * either before its setter, or after dispose, throws a NullPointerException.
	 */
	Integer lhsValue = null;
	Integer rhsValue = null;
	
	String lhsValueStr = null;
	String rhsValueStr = null;
	String direction = null;
	
	public LWDiscreteRanges(String uri, String name, LWEObject parent)  {
		
		super(uri, name, LWEObjectType.DISCRETE_RANGES, parent);
	}
	
	public void setRhsEvaluationSucceeded (boolean rhsEvaluationSucceeded)
	{
		this.rhsEvaluationSucceeded = rhsEvaluationSucceeded;
	}
	public void setLhsEvaluationSucceeded (boolean lhsEvaluationSucceeded)
	{
		this.lhsEvaluationSucceeded = lhsEvaluationSucceeded;
	}
	public boolean getRhsEvaluationSucceeded ()
	{
		return rhsEvaluationSucceeded;
	}
	public boolean getLhsEvaluationSucceeded ()
	{
		return lhsEvaluationSucceeded;
	}
	
	public void setLhsValue (int value)
	{
		lhsValue = value;
	}
	public void setRhsValue (int value)
	{
		rhsValue = value;
	}
	
	public int getLhsValue ()
	{
		return lhsValue;
	}
	public int getRhsValue ()
	{
		return rhsValue;
	}
	
	public void setLhsValueStr (String value)
	{
		lhsValueStr = value;
	}
	public void setRhsValueStr (String value)
	{
		rhsValueStr = value;
	}
	
	public String getLhsValueStr ()
	{
		return lhsValueStr;
	}
	public String getRhsValueStr ()
	{
		return rhsValueStr;
	}
	public void setDirection (String direction)
	{
		this.direction= direction;
	}
	
	public String getDirection ()
	{
		return direction;
	}
	@Override
	public void dispose() {
		// Flags go back to false and every value and string goes back to null, so the getters
		// behave as on a new object, including the unboxing exception.
		rhsEvaluationSucceeded = false;
		lhsEvaluationSucceeded = false;
		
		lhsValue = null;
		rhsValue = null;
		
		lhsValueStr = null;
		rhsValueStr = null;
		direction = null;
		super.dispose();
	}
}
