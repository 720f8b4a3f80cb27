/*
 * Wraps a transaction element together with a lookup key so that it can sit in a hash-based set or
 * map and be found by that key. Equality and hashing use only the key, while nearly every
 * navigation, touch and read-time call is forwarded unchanged to the wrapped element. Subscriber
 * getters, the filter enabler bit and the agent feature indicant are answered locally with null or
 * zero. The publish and remove notifications throw when assertions are enabled.
 */
package com.dorratra.introscope.agent.trace.cas;

import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.wilyassert.Assertion;

import java.util.Iterator;

/**
 * Transaction element wrapper keyed by an object; delegates to the wrapped element.
 *
 */
public class SetElement implements ITransactionElement
{
    /**
     * Lookup key; must be non-null because the constructor calls its hashCode.
     */
    final Object key;
    public final ITransactionElement element;
    /**
     * Cached at construction, so the key's hash must not change while this wrapper is stored in a
     * hash structure.
     */
    final int hashcode;

    public SetElement(Object k, ITransactionElement e)
    {
        key = k;
        element = e;
        hashcode = key.hashCode();
    }

    @Override
    public int hashCode()
    {
        return hashcode;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this) return true;
        if (obj == null) return false;
        
        // Two wrappers are equal when their keys are identical or equal by the key's own equals;
        // the wrapped elements are never compared.
        if (obj instanceof SetElement) 
        {
            final SetElement se = (SetElement) obj;
            if (se.key == key) return true;
            else
            {
                return (se.key.equals(key));
            }
        }
        else
        {
            final boolean isString = obj instanceof String; 
            if(isString)
            {
                return false;
            }
            else
            {
                return false;
            }
        }
    }
    
    /**
     * Compares a bare key object with this wrapper's key, identity first and then
     * object.equals(key), so object must be non-null; this lets a caller match a raw key against a
     * SetElement without building a second wrapper.
     */
    public boolean equalsObject(Object object)
    {
    	if(object == key ) 
    		return true;
    	else
    		return object.equals(key);
    }

    @Override
    public String toString()
    {
        // Renders as the key in brackets followed by the wrapped element, e.g. key 42 gives "[42]"
        // followed by the element's text.
        return new StringBuilder("[").append(key).append("]").append(element).toString();
    }

    public ITransactionElement getParent()
    {
        return element.getParent();
    }

    public Iterator iterateChildren()
    {
        return element.iterateChildren();
    }

    public int countChildren()
    {
        return element.countChildren();
    }

    public ITransactionElement goToChild(Object keyToNextStep, ITransactionElementProvider elementProvider)
    {
        return element.goToChild(keyToNextStep, elementProvider);
    }

    public boolean isLastInTransaction()
    {
        return element.isLastInTransaction();
    }

    public ITransactionElement 	goToChildEndTransaction(Object keyToNextStep, int timesaved, IStackElement whatToSave,
            ITransactionElementProvider elementProvider)
    {
        return element.goToChildEndTransaction(keyToNextStep, timesaved, whatToSave, elementProvider);
    }

    public ITransactionElement goToChildStartTransaction(Object keyToNextStep, int timesaved, IStackElement whatToSave,
            ITransactionElementProvider elementProvider)
    {
        return element.goToChildStartTransaction(keyToNextStep, timesaved, whatToSave, elementProvider);
    }

    public void terminateTransaction(String filterID)
    {
    }

    public boolean hasChildren()
    {
        return element.hasChildren();
    }

    public ITransactionElement goToChild(Object keyToNextStep, IStackElement elementData,
            ITransactionElementProvider 	elementProvider)
    {
        return element.goToChild(key,  elementData, elementProvider);
    }

    public IErrorSubscriber getErrorSubscriber()
    {
        return null;
    }

    public IStallSubscriber getStallSubscriber()
    {
        return null;
    }

    public IFaultSubscriber getFaultSubscriber()
    {
        return null;
    }

    public ITransactionElement touch(long time)
    {
        return element.touch(time);
    }

    public ITransactionElement touch()
    {
        return element.touch();
    }

    public void markReadTime(long currentMillis)
    {
        element.markReadTime(currentMillis);
    }

    public boolean wasTouchedSinceLastReadTime()
    {
        return element.wasTouchedSinceLastReadTime();
    }

    public ITransactionElement getElement()
    {
        return element;
    }
    
    public ITransactionElement getNextOnEndTransaction()
    {
        return element.getNextOnEndTransaction();
    }
    
    /**
     * Answered locally with zero; the wrapped element is not asked.
     */
    public long getFilterEnablerBit()
    {
        return 0;
    }
    
    public long lastTouched()
    {
		return element.lastTouched();
    }
    
    public void notifyPublished()
    {
        // Notifications belong to the wrapped element; with assertions enabled a call on the
        // wrapper fails fast with IllegalArgumentException, otherwise it is silently ignored.
        if (Assertion.isEnabled())
        {
            throw new IllegalArgumentException("this method should not be called on a SetElement");
        }
    }
    
    public void notifyRemoved()
    {
        if (Assertion.isEnabled())
        {
            throw new IllegalArgumentException("this method should not be called on a SetElement");
        }
    }
    
    public boolean isNotValid()
	{
		return element.isNotValid();
	}
    
    public short getDepth()
    {
    	return element.getDepth();
    }

	@Override
	public int getAgentFeatureIndicant() {
		return 0;
	}

	@Override
	public void setAgentFeatureIndicant(int agentFeatureIndicant) {
		
	}
	
	@Override
	public void resetAppMapStamp()
	{
		
	}

}
