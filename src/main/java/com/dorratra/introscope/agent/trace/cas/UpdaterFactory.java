/*
 * Hands out five shared IUpdater strategies that each apply one kind of change to an
 * IGathererElement: replace its value, add to it, subtract from it, or call increase or decrease
 * on it. Callers pick a strategy through the static getters and then call either update overload.
 * In every class both overloads do the same thing, with the start time or the minimum time passed
 * on as the time argument. None of the strategy classes has fields, so one instance of each serves
 * all callers.
 */
package com.dorratra.introscope.agent.trace.cas;

public class UpdaterFactory
{
	/**
	 * Uses setValue instead of combineValue, so whatever the element held before is overwritten by
	 * pValue rather than accumulated.
	 */
	static final class NonCombiningUpdater implements IUpdater
	{

		public final void update (IGathererElement pCasElement, long pValue, long pStartTime, long pExecutionTime)
		{
			pCasElement.setValue(pValue);
			pCasElement.combineTime(pStartTime);
		}

		public final void update(IGathererElement pCasRepository, long pValue, long pMinTime) {
			pCasRepository.setValue(pValue);
			pCasRepository.combineTime(pMinTime);
		}
	}

	static final class SubtractingUpdater implements IUpdater
	{
		public final void update (IGathererElement pCasElement, long pValue, long pStartTime, long pExecutionTime)
		{
			// Negating before combining turns the addition into a subtraction: a pValue of 5
			// becomes combineValue(-5).
			pCasElement.combineValue(-1 * pValue);
			pCasElement.combineTime(pStartTime);
		}

		public final void update(IGathererElement pCasRepository, long pValue, long pMinTime) {
			pCasRepository.combineValue(-1 * pValue);
			pCasRepository.combineTime(pMinTime);
		}
	}
	
	static final class Updater implements IUpdater
	{

		public final void update (IGathererElement pCasElement, long pValue, long pStartTime, long pExecutionTime)
		{
			pCasElement.combineValue(pValue);
			pCasElement.combineTime(pStartTime);
		}

		public final void update(IGathererElement pCasRepository, long pValue, long pMinTime) {
			pCasRepository.combineValue(pValue);
			pCasRepository.combineTime(pMinTime);
		}
	}

	/**
	 * Only the time reaches the element here; pValue plays no part in decrease, and the same holds
	 * for increase in Increaser.
	 */
	static final class Decreaser implements IUpdater
	{
		public final void update (IGathererElement pCasElement, long pValue, long pStartTime, long pExecutionTime)
		{
			pCasElement.decrease(pStartTime);
		}

		public final void update(IGathererElement pCasRepository, long pValue, long pMinTime) {
			pCasRepository.decrease(pMinTime);
		}
	}
	
	static final class Increaser implements IUpdater
	{
		public final void update (IGathererElement pCasElement, long pValue, long pStartTime, long pExecutionTime)
		{
			pCasElement.increase(pStartTime);
		}

		public final void update(IGathererElement pCasRepository, long pValue, long pMinTime) {
			pCasRepository.increase(pMinTime);
		}
	}
	

	/**
	 * Each strategy is created once when the class loads, and every getter returns that same
	 * instance.
	 */
	private static final IUpdater		kNonCombiningUpdater	= new NonCombiningUpdater();

	private static final IUpdater		kUpdater				= new Updater();
	private static final IUpdater		kSubtractingUpdater		= new SubtractingUpdater();
	private static final IUpdater		kDecreaser				= new Decreaser();
	private static final IUpdater		kIncreaser				= new Increaser();

	/**
	 * Returns an <code>IUpdater</code> that combines the value of the
	 * passed in element with the passed in value and assigns it to the element. 
	 */
	public static final IUpdater getCombiningUpdater ()
	{
		return kUpdater;
	}

	public static final IUpdater getSubtractingUpdater ()
	{
		return kSubtractingUpdater;
	}

	public static final IUpdater getDecreasingUpdater ()
	{
		return kDecreaser;
	}

	public static final IUpdater getIncreasingUpdater ()
	{
		return kIncreaser;
	}

	public static final IUpdater getNonCombiningUpdater ()
	{
		return kNonCombiningUpdater;
	}

}
