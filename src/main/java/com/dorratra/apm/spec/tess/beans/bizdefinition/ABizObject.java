/*
 * Base for business definition objects: named properties live in a shared map that subclasses read
 * and write through typed accessors, next to arrays of id parameters and attributes. hasChanged
 * compares id parameters pair by pair and then the description, and subclass hasChanged methods
 * call it before checking their own properties. Serialization writes the version, the map and both
 * arrays in one fixed order that subclasses extend by appending data.
 */
package com.dorratra.apm.spec.tess.beans.bizdefinition;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;

public abstract class ABizObject
    implements Externalizable
{
	private int                   fVersion        = 1;          
	/**
	 * Every map-backed property sits here under a string key, so subclasses add properties without
	 * changing the stream format, since the map is written as one object.
	 */
	protected HashMap<String, Object> fields          = new HashMap<String, Object>();
	private BizObjectIDParam[]    idParams        ;
	private BizObjectAttribute[]  attributes      ;
        
	public Long getId()
	{
		return (Long)fields.get("id");       //NOI18N
	}

	public void setId(final Long id)
	{
		fields.put("id", id);                //NOI18N
	}

	public String getDescription()
	{
		return (String)fields.get("description");  //NOI18N
	}

	public void setDescription(final String description)
	{
		fields.put("description", description);    //NOI18N
	}

	public BizObjectIDParam[] getIdParams()
	{
		return idParams;
	}

	public void setIdParams(BizObjectIDParam[] idParams)
	{
		this.idParams = idParams;
	}

	public BizObjectAttribute[] getAttributes()
	{
		return attributes;
	}

	public void setAttributes(BizObjectAttribute[] attributes)
	{
		this.attributes = attributes;
	}

	// Every attribute name is currently reported as existing.
	public boolean attributeExists(String name)
	{
		return true;
	}

	public BizObjectAttribute getAttribute(String name)
	{
		return null;
	}
	
	public void setIdParamsDeep(final BizObjectIDParam[] idParams)
	{
		// Each element is copied through BizObjectIDParam.newInstance, so later edits to the
		// source params do not reach this object; a null array throws NullPointerException and an
		// empty one yields an empty array.
		BizObjectIDParam[] newIdParams = new BizObjectIDParam[idParams.length];
		for (int i = 0; i < idParams.length ; i++)
		{
			newIdParams[i] = BizObjectIDParam.newInstance(idParams[i]);
		}
		this.idParams = newIdParams;
	}
	
	protected boolean hasChanged(ABizObject other)
	{
		boolean idParamHasChanged = false;
		boolean paramFound        = false;

		BizObjectIDParam[] otherParams = other.getIdParams();
		BizObjectIDParam[] thisParams = this.getIdParams();

		// Exactly one side null counts as a change; both null skips the loop and falls through to
		// the description check.
		if (otherParams == null && thisParams != null || 
		    otherParams != null && thisParams == null)
		   return true;

		if(otherParams != null && thisParams != null)
		{
			if (otherParams.length == thisParams.length)
			{
				// For each of other's params, the params here with equal name, type and case flags
				// are compared on pattern, original value, action and name type. For example, the
				// same name and type with patterns "a" and "b" returns true, and so does a param
				// with no equal partner.
				for (int i = 0; i < otherParams.length; i++)
				{
					paramFound = false;
					for (int j = 0; j < thisParams.length; j++)
					   if (areObjectsEqual(otherParams[i], thisParams[j]))
					   {
						   // BizObjectIDParam.hasChanged throws only for unequal params, which the
						   // match test above already rules out.
						   try
						   {
							   paramFound        = true;
							   idParamHasChanged = otherParams[i].hasChanged(thisParams[j]);
							   if(idParamHasChanged) 
								  return idParamHasChanged;
						   }
						   catch (Exception e)
						   {}
					   }

					if (!paramFound) return true;
				}
			}
			else
				idParamHasChanged = true;
		}

		// With the id parameters unchanged, the description alone decides, and the id is not
		// compared here.
		if(idParamHasChanged)
		   return true;
		else
		   return !(areObjectsEqual(other.getDescription(),this.getDescription()));   
	}

	protected boolean areObjectsEqual(Object o1, Object o2)
	{
		if (o1 == null && o2 == null ||
		    o1 != null && o2 != null && o1.equals(o2))
		   return true;
		else 
		   return false;
	}
	
	/**
	 * Reads in the order writeExternal writes.
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		fVersion      = in.readInt();
		fields        = (HashMap)in.readObject();
		idParams      = (BizObjectIDParam[])in.readObject();
		attributes    = (BizObjectAttribute[])in.readObject();
	}
		
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeInt(fVersion);
		out.writeObject(fields);
		out.writeObject(idParams);
		out.writeObject(attributes);
	}
}
