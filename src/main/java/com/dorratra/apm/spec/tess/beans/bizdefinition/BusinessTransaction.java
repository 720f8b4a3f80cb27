/*
 * Business transaction whose properties (process and transaction names, incarnation id, enabled
 * flag, creation and last-modified dates) live in the inherited map, so its own serialization only
 * appends a version number. Identity rests on the id alone, shared by equals and hashCode.
 * hasChanged first demands equal ids, then runs the base id-parameter and description check, then
 * compares each own property.
 */
package com.dorratra.apm.spec.tess.beans.bizdefinition;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Date;

public class BusinessTransaction
   extends ABizObject
{
	/**
	 * Written after the base data and read back from the same position.
	 */
	private int      btVersion = 1;

	public String getBusinessProcessName()
	{
		return (String) fields.get("businessProcessName"); //NOI18N
	}

	public void setBusinessProcessName(final String businessProcessName)
	{
		fields.put("businessProcessName", businessProcessName); //NOI18N
	}

	public String getBusinessTransactionName()
	{
		return (String) fields.get("businessTransactionName"); //NOI18N
	}

	public void setBusinessTransactionName(final String businessTransactionName)
	{
		fields.put("businessTransactionName", businessTransactionName); //NOI18N
	}

	public Long getIncarnationId()
	{
		return (Long) fields.get("incarnationId"); //NOI18N
	}

	public void setIncarnationId(final Long incarnationId)
	{
		fields.put("incarnationId", incarnationId); //NOI18N
	}

	public Boolean getEnabled()
	{
		return (Boolean) fields.get("enabled"); //NOI18N
	}

	public void setEnabled(final Boolean enabled)
	{
		fields.put("enabled", enabled); //NOI18N
	}

	public Date getCreationDate()
	{
		return (Date) fields.get("ts_creation_date"); //NOI18N
	}

	public void setCreationDate(final Date creationDate)
	{
		fields.put("ts_creation_date", creationDate); //NOI18N
	}

	public Date getLastModifiedDate()
	{
		return (Date) fields.get("ts_last_modified_date"); //NOI18N
	}

	public void setLastModifiedDate(final Date lastModifiedDate)
	{
		fields.put("ts_last_modified_date", lastModifiedDate); //NOI18N
	}

	public boolean equals(Object o)
	{
		if (o == this) return true;

		if (o != null && o instanceof BusinessTransaction)
		{
			final BusinessTransaction other = (BusinessTransaction) o;

			// Both ids are unboxed, so an object lacking an id throws NullPointerException rather
			// than returning false.
			if (other.getId().longValue() == this.getId().longValue())
				return true;
			else
				return false;
		}
		else
			return false;
	}

	/** Computes this BusinessTransaction's hash code
	 * from its database id.
	 * @return Returns the hash code of this BusinessTransaction.
	 */
	public int hashCode()
	{
		int result = 437;
		// The long is folded into an int by XORing its high 32 bits into the low ones; id 5 gives
		// 5 ^ 0 = 5, so the hash is 442. A null id throws NullPointerException here.
		final long id = this.getId();
		result += (int) (id ^ (id >>> 32));
		return result;
	}

	public boolean hasChanged(BusinessTransaction other) throws Exception
	{
	   // Transactions with different ids are not compared; they are rejected with an exception.
	   if(!(this.equals(other)))
	   	  throw new Exception("Unequal objects cannot be compared " +         //NOI18N 
		                       "this.id : " +                                  //NOI18N
		                       "other.id " +                                   //NOI18N
		                       this.getId() + ":" +                            //NOI18N
		                       other.getId()
		                      );

	   if (super.hasChanged(other))
		   return true;

	   // A difference in any one of the six properties reports a change, and the dates compare
	   // through Date.equals, so a single millisecond counts.
	   if(!(areObjectsEqual(other.getBusinessProcessName(), this.getBusinessProcessName()) &&
			areObjectsEqual(other.getBusinessTransactionName(), this.getBusinessTransactionName()) &&
			areObjectsEqual(other.getEnabled(), this.getEnabled()) && 
			areObjectsEqual(other.getIncarnationId(), this.getIncarnationId()) &&
			areObjectsEqual(other.getLastModifiedDate(), this.getLastModifiedDate()) && 
			areObjectsEqual(other.getCreationDate(), this.getCreationDate())))
		   return true;
	   else
		   return false;
	}

	/**
	 * The base data comes first because writeExternal writes it before btVersion.
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		super.readExternal(in);
		btVersion = in.readInt();
	}

	public void writeExternal(ObjectOutput out) throws IOException
	{
		super.writeExternal(out);
		out.writeInt(btVersion);
	}
}
