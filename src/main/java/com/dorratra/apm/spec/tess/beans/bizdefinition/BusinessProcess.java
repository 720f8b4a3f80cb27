package com.dorratra.apm.spec.tess.beans.bizdefinition;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Contains attributes of a Business Process
 *
 */
public class BusinessProcess
   extends ABizObject 
{
	private int      bpVersion = 1;

	/**
	 * Get business process name.
	 * @return businessProcessName
	 */
	public String getBusinessProcessName()
	{
		return (String)fields.get("businessProcessName");      //NOI18N
	}

	/**
	 * Set business process name.
	 * @param businessProcessName
	 */
	public void setBusinessProcessName(final String businessProcessName)
	{
		fields.put("businessProcessName", businessProcessName); //NOI18N
	}

	/**
	 * Requires an equal process (same id), else throws; then checks id params, description and
	 * process name.
	 */
	public boolean  hasChanged(BusinessProcess other) throws Exception
	{
	   if(!(this.equals(other)))
	   	   throw new Exception("Unequal objects cannot be compared " +       //NOI18N 
		                       "this.id : " +                                 //NOI18N
		                       "other.id " +                                  //NOI18N
		                       this.getId() + ":" +                         //NOI18N
		                       other.getId()
		                      );

	   if (super.hasChanged(other))
		   return true;
	   else 
          return !(areObjectsEqual(other.getBusinessProcessName(), this.getBusinessProcessName())); 
	}

	/**
	 * Equality is by id only; a null id on either side throws NullPointerException.
	 */
	public boolean equals(Object o)
	{
		if (o == this) return true;

		if (o != null && o instanceof BusinessProcess)
		{
			final BusinessProcess other = (BusinessProcess) o;

			if (other.getId().longValue() == this.getId().longValue())
				return true;
			else
				return false;
		}
		else
			return false;
	}

	/** Computes this BusinessProcess's hash code
	 * from its database id.
	 * @return Returns the hash code of this BusinessProcess.
	 */
	public int hashCode()
	{
		int result = 437;
		// Auto-unboxing throws NullPointerException when no id is set.
		final long id = this.getId();
		// Folds the 64-bit id into an int; for example id 5 gives 437 + 5 = 442.
		result += (int) (id ^ (id >>> 32));
		return result;
	}
        
	/**
	 * Subclass data follows the base data in the stream, so super must be called first on both
	 * read and write.
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		super.readExternal(in);
		bpVersion = in.readInt();
	}
		
	public void writeExternal(ObjectOutput out) throws IOException 
	{
		super.writeExternal(out);
		out.writeInt(bpVersion);
	}
}
