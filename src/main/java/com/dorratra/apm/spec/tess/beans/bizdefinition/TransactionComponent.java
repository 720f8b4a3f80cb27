/*
 * Transaction component whose names and two flags live in the inherited map. newInstance builds a
 * copy with deep-copied id params while sharing the map's values. equals and hashCode use the id
 * alone. hasChanged requires equal ids, then runs the base id-parameter and description check,
 * then compares five own properties. Serialization appends one version int after the base data.
 */
package com.dorratra.apm.spec.tess.beans.bizdefinition;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Contains attributes of a Business Transaction component
 *
 *
 */

public class TransactionComponent
   extends ABizObject 
{
	/**
	 * Return a new TC instance but copy values from tc
	 * @param tc - the business transaction component to copy
	 * @return the new TC instance
	 */
	public static TransactionComponent newInstance(TransactionComponent tc)
	{
		// The id, names, description, id params and both flags are copied, but attributes are not,
		// so they stay null on the new instance.
		final TransactionComponent newTC = new TransactionComponent();
		
		newTC.setId(tc.getId());
		newTC.setBusinessProcessName(tc.getBusinessProcessName());
		newTC.setBusinessTransactionName(tc.getBusinessTransactionName());
		newTC.setDescription(tc.getDescription());
		// The source must hold non-null id params, since setIdParamsDeep reads their length.
		newTC.setIdParamsDeep(tc.getIdParams());
		newTC.setTransactionComponentName(tc.getTransactionComponentName());  
		newTC.setIsIdentifying(tc.getIsIdentifying());
		newTC.setIsResponseBased(tc.getIsResponseBased());
		return newTC;
	}
	
	/**
	 * Appended to the stream after the base data; readExternal restores it from the same position.
	 */
	private int      tcVersion = 1;

	public String getBusinessProcessName()
	{
		return (String) fields.get("businessProcessName");
	}

	public void setBusinessProcessName(final String businessProcessName)
	{
		fields.put("businessProcessName", businessProcessName);
	}

	public String getBusinessTransactionName()
	{
		return (String) fields.get("businessTransactionName");
	}

	public void setBusinessTransactionName(final String businessTransactionName)
	{
		fields.put("businessTransactionName", businessTransactionName);
	}

	public String getTransactionComponentName()
	{
		return (String) fields.get("transactionComponentName");
	}

	public void setTransactionComponentName(final String transactionComponentName)
	{
		fields.put("transactionComponentName", transactionComponentName);
	}

	public Boolean getIsIdentifying()
	{
		return (Boolean) fields.get("isIdentifying");
	}

	public void setIsIdentifying(final Boolean isIdentifying)
	{
		fields.put("isIdentifying", isIdentifying);
	}

	public Boolean getIsResponseBased()
	{
		return (Boolean) fields.get("isResponseBased");
	}

	public void setIsResponseBased(final Boolean isResponseBased)
	{
		fields.put("isResponseBased", isResponseBased);
	}

	public boolean equals(Object o)
	{
		if (o == this)
			return true;

		if (o != null && o instanceof TransactionComponent)
		{
			final TransactionComponent other = (TransactionComponent) o;

			// Both ids must be set, because unboxing a null id throws NullPointerException.
			if (other.getId().longValue() == this.getId().longValue())
				return true;
			else
				return false;
		}
		else
			return false;
	}

	/** Computes this TransactionComponent's hash code
	 * from its database id.
	 * @return Returns the hash code of this TransactionComponent.
	 */
	public int hashCode()
	{
		int result = 437;
		final long id = this.getId();
		// XORing the high half into the low half lets ids beyond the int range still differ. For
		// example, id 4294967297 XOR 1 gives 4294967296, which casts to int 0, so the hash is 437.
		result += (int) (id ^ (id >>> 32));
		return result;
	}

	public boolean hasChanged(TransactionComponent other) throws Exception
	{
	   // Components with different ids are refused with an exception instead of being compared.
	   if(!(this.equals(other)))
	   	  throw new Exception("Unequal objects cannot be compared " +     //NOI18N 
		                       "this.id : " +                              //NOI18N
		                       "other.id " +                               //NOI18N
		                       this.getId() + ":" +                        //NOI18N
		                       other.getId()
		                      );

	   if (super.hasChanged(other))
		   return true;

	   // A difference in any of the five properties means a change, and two nulls count as equal.
	   if(!(areObjectsEqual(other.getBusinessProcessName(), this.getBusinessProcessName()) &&
			areObjectsEqual(other.getBusinessTransactionName(), this.getBusinessTransactionName()) &&
			areObjectsEqual(other.getTransactionComponentName(), this.getTransactionComponentName()) &&
			areObjectsEqual(other.getIsIdentifying(), this.getIsIdentifying()) &&
			areObjectsEqual(other.getIsResponseBased(), this.getIsResponseBased())))
		   return true;
	   else
		   return false;
	}

	/**
	 * The base data must be read before tcVersion, matching writeExternal.
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		super.readExternal(in);
		tcVersion = in.readInt();
	}

	public void writeExternal(ObjectOutput out) throws IOException
	{
		super.writeExternal(out);
		out.writeInt(tcVersion);
	}

}
