package com.dorratra.apm.spec.tess.beans.bizdefinition;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Business Transaction id parameter.
 *
 */
public class BizObjectIDParam
	implements Externalizable
{
	private int      fVersion   = 1;          
    private String   name       = "";
    private String   type       = "";
    private String   pattern    = "";
    private String   originalValue = "";
	private int      action;
	private int      nameType;			
	private boolean  nameCaseSensitive  = false;
	private boolean  valueCaseSensitive = false;

	/**
	 * Return a new BizObjectIDParam instance
	 * but copy values from idParam
	 * @param idParam - the BizObjectIDParam to copy
	 * @return the new BizObjectIDParam instance
	 */
	public static BizObjectIDParam newInstance(BizObjectIDParam idParam)
	{
		BizObjectIDParam newIDParam = new BizObjectIDParam();
		newIDParam.setAction(idParam.getAction());
		newIDParam.setName(idParam.getName());
		newIDParam.setType(idParam.getType());
		newIDParam.setOriginalValue(idParam.getOriginalValue());
		newIDParam.setPattern(idParam.getPattern());
		newIDParam.setNameType(idParam.getNameType());
		newIDParam.setNameCaseSensitive(idParam.isNameCaseSensitive());
		newIDParam.setValueCaseSensitive(idParam.isValueCaseSensitive());
		return newIDParam;
	}
	
	/**
	 * Get id parameter name.
	 * @return name
	 */
	public String getName()
	{
		return (String) name;
	}
	
	/**
	 * Set id parameter name.
	 * @param name
	 */
	public void setName(final String name)
	{
		this.name = name;
	}
	
	/**
	 * Get id parameter type.
	 * @return type
	 */
	public String getType()
	{
		return (String) type;
	}
	
	/**
	 * Set id parameter type.
	 * @param type
	 */
                 public void setType(final String type)
                 {
                         this.type = type;
                 }

	/**
	 * Get id parameter node type.
	 * @return nameType
	 */
	public int getNameType()
	{
		return nameType;
	}
	
	/**
	 * Set id parameter node type.
	 * @param nameType
	 */
	public void setNameType(int nameType)
	{
		this.nameType = nameType;
	}
	
	/**
	 * Get id parameter collection parent node action.
	 * @return action
	 */
	public int getAction()
	{
		return action;
	}
	
	/**
	 * Set id parameter collection parent node action.
	 * @param action
	 */
	public void setAction(int action)
	{
		this.action = action;
	}
	
	/**
	 * Get id parameter pattern.
	 * @return pattern
	 */
	public String getPattern()
	{
		return pattern;
	}
	
	/**
	 * Set id parameter pattern; null is stored as an empty string.
	 * @param p
	 */
        public void setPattern(String p)
        {
		pattern = ((p == null) ? "" : p);
	}

	/**
	 * Get original value of the id parameter.
	 * @return originalValue
	 */
	public String getOriginalValue()
	{
		return originalValue;
	}

	/**
	 * Set original value of the id parameter.
	 */
	public void setOriginalValue(final String originalValue)
	{
		this.originalValue = originalValue;
	}

	/**
	 * If set to true then name case is significant in pattern matching.
	 * The default is false.
	 * @param caseSensitive
	 */
	public void setNameCaseSensitive(final boolean caseSensitive)
	{
		this.nameCaseSensitive = caseSensitive;
	}

	/**
	 * If set to true then name case is significant in pattern matching.
	 * The default is false.
	 * @return caseSensitive
	 */
	public boolean isNameCaseSensitive()
	{
		return this.nameCaseSensitive;
	}

	/**
	 * If set to true then value case is significant in pattern matching.
	 * The default is false.
	 * @param caseSensitive
	 */
	public void setValueCaseSensitive(final boolean caseSensitive)
	{
		this.valueCaseSensitive = caseSensitive;
	}

	/**
	 * If set to true then value case is significant in pattern matching.
	 * The default is false.
	 * @return caseSensitive
	 */
	public boolean isValueCaseSensitive()
	{
		return this.valueCaseSensitive;
	}

	/**
	 * Compares the fields that equals ignores; callers must pass an equal param, otherwise an
	 * Exception naming both type-name pairs is thrown.
	 */
	public boolean  hasChanged(BizObjectIDParam other) throws Exception
	{
	   if(!(this.equals(other)))
	   	   throw new Exception("Unequal objects cannot be compared " +       //NOI18N 
		                       "this.type-this.name : " +                     //NOI18N
		                       "other.type-other.name " +                     //NOI18N
		                       this.getType() + "-" +                         //NOI18N
		                       this.getName() + ":" +                         //NOI18N
		                       other.getType() + "-" +                        //NOI18N
		                       other.getName()
		                       );

	   if(!(other.getNameType() == this.getNameType()    && 
			other.getAction() == this.getAction()        &&         
			areObjectsEqual(other.getOriginalValue(), this.getOriginalValue()) && 
			areObjectsEqual(other.getPattern(), this.getPattern()) &&
			other.isNameCaseSensitive() == this.isNameCaseSensitive() &&
			other.isValueCaseSensitive() == this.isValueCaseSensitive()))
		   return true;
	   else
		   return false;
	}

	/**
	 * Returns true if this BizObjectIDParam is the same as the o argument; 
	 * false otherwise.
	 *
	 * Two BizObjectIDParam instances are the same if the names, types 
	 * and case sensitivity flags are the same.
	 * @param o the object to compare with this BizObjectIDParam
	 * @return true if o matches this BizObjectIDParam else false.
	 */
	public boolean equals(Object o)
	{
		if (o == this) return true;

		if (o != null && o instanceof BizObjectIDParam)
		{
			final BizObjectIDParam other = (BizObjectIDParam) o;
                       	if(areObjectsEqual(other.getName(), this.getName()) &&
                           	areObjectsEqual(other.getType(), this.getType())  &&
                           	other.isNameCaseSensitive() == this.isNameCaseSensitive() &&
                           	other.isValueCaseSensitive() == this.isValueCaseSensitive())
                               	return true;
                       	else
                               	return false;
		}
		else
			return false;
	}

	/**
	 * Null-tolerant equality: two nulls are equal, one null never equals a value.
	 */
	protected boolean areObjectsEqual(Object o1, Object o2)
	{
		if (o1 == null && o2 == null ||
		    o1 != null && o2 != null && o1.equals(o2))
		   return true;
		else 
		   return false;
	}

	/** Computes this BizObjectIDParam's hash code
	 * from the hash codes of the type and the name.
	 * @return Returns the hash code of this BizObjectIDParam.
	 */
	public int hashCode()
	{
		int result = 437;
		final int nameHashCode = this.getName().hashCode();
		final int typeHashCode = this.getType().hashCode();
		// For an int, >>> 32 shifts by 0 (shift counts are taken mod 32), so each term is h ^ h =
		// 0 and the result is always 437.
		result += (nameHashCode ^ (nameHashCode >>> 32));
		result += (typeHashCode ^ (typeHashCode >>> 32));

		return result;
	}
        
	/**
	 * Field order must match writeExternal exactly.
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		fVersion      = in.readInt();
		name          = in.readUTF();
		type          = in.readUTF();
		pattern       = in.readUTF();
		originalValue = in.readUTF();
		action        = in.readInt();
		nameType      = in.readInt();
		nameCaseSensitive  = in.readBoolean();
		valueCaseSensitive = in.readBoolean();
	}
		
	/**
	 * writeUTF throws NullPointerException on a null string, so name, type and original value must
	 * not be null here; pattern is kept non-null by setPattern.
	 */
	public void writeExternal(ObjectOutput out) throws IOException 
	{
		out.writeInt(fVersion);
		out.writeUTF(name);
		out.writeUTF(type);
		out.writeUTF(pattern);
		out.writeUTF(originalValue);
		out.writeInt(action);
		out.writeInt(nameType);
		out.writeBoolean(nameCaseSensitive);
		out.writeBoolean(valueCaseSensitive);
	}
}
