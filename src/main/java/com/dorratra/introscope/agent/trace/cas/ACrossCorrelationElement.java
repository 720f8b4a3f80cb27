/*
 * A mixed transaction element that also keeps a component key and a provider, shows itself as a
 * start or end tag followed by that key, and ends a transaction at its grandparent.
 */
package com.dorratra.introscope.agent.trace.cas;

public class ACrossCorrelationElement extends AMixedTransactionElement implements IStringRepresentable, IPlaceholderElement
{
	private final ITransactionElementProvider fProvider;
	private final Object fComponentName;
	public ACrossCorrelationElement(Object key, 
									ITransactionElement parent, 
									boolean isStartTrace, 
									ITransactionElementProvider provider)
	{
		super(parent, isStartTrace);
		fComponentName = key;
		fProvider = provider;
	}
	public String getStringRepresentation()
	{
		// Example: a start trace whose key prints as Foo gives "(CP-S)Foo", and an end trace gives
		// "(CP-E)Foo".
		return new StringBuilder("(CP")
			.append(isStartTrace() ? "-S)" : "-E)")
			.append(fComponentName).toString();
	}
    public ITransactionElement getNextOnEndTransaction()
    {
    	return getParent().getParent();
    }
    public ITransactionElementProvider getProvider()
    {
    	return fProvider;
    }
}
