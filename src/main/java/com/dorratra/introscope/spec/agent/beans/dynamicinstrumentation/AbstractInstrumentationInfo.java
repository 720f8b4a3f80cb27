package com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/** 
 * <p>A placeholder class representing the fundemental properties of a 
 * dynamic instrumentation tracer.</p>
 * 
 * <p>The purpose of this class is to provide a common ancestor to 
 * be used for basic tracer information exchange.</p>
 */
public abstract class AbstractInstrumentationInfo implements Externalizable
{
   /*
    * Constants
    */
   public final static String kUndefinedLabel = "Undefined";

   /* Properties */
   // optionally indentifies the group name that the signature belongs to
   private String groupName;
   // optionally indentifies the label name of the signature
   private String labelName;
   // identifies the active state of the instrumentation
   private boolean isActive;
   // identifies whether the instrumentation has been made permanent yet or not
   private boolean isPermanent;
   // identifies whether the instrumentation is temporary or not
   private boolean isTemporary;

   // the line number being traced, or -1 if no line specified.
   private int fLineNumber = -1;

   /**
    * Construction
    */
   protected AbstractInstrumentationInfo()
   {
   }

   /**
    * This constructor leaves isTemporary false; set it separately if needed.
    */
   protected AbstractInstrumentationInfo(int lineNumber, boolean isActive, boolean isPermanent, String groupName, String labelName)
   {
      this.fLineNumber = lineNumber;
      this.isActive = isActive;
      this.isPermanent = isPermanent;
      this.groupName = groupName;
      this.labelName = labelName;
   }

   /**
    * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
    */
   public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
   {
      // Fields are read in exactly the order writeExternal writes them; subclasses and peers
      // depend on this order, so any change must touch both methods together.
      groupName = (String) in.readObject();
      labelName = (String) in.readObject();
      isActive = in.readBoolean();
      isPermanent = in.readBoolean();
      isTemporary = in.readBoolean();
      // A line number of -1 means no line is specified; the value round-trips unchanged.
      fLineNumber = in.readInt();
   }

   /**
    * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
    */
   public void writeExternal(ObjectOutput out) throws IOException
   {
      // Wire order is group, label, active, permanent, temporary, line number; keep it in step
      // with readExternal.
      out.writeObject(groupName);
      out.writeObject(labelName);
      out.writeBoolean(isActive);
      out.writeBoolean(isPermanent);
      out.writeBoolean(isTemporary);
      out.writeInt(fLineNumber);
   }

   /**
    * @param groupName Sets the groupName.
    */
   public void setGroupName(String groupName)
   {
      this.groupName = groupName;
   }

   /**
    * @return Returns the groupName.
    */
   public String getGroupName()
   {
      return groupName;
   }

   /**
    * @param labelName The labelName to set.
    */
   public void setLabelName(String labelName)
   {
      this.labelName = labelName;
   }

   /**
    * @return Returns the labelName.
    */
   public String getLabelName()
   {
      return labelName;
   }

   /**
    * @param isActive The isActive to set.
    */
   public void setActive(boolean isActive)
   {
      this.isActive = isActive;
   }

   /**
    * @return Returns the isActive.
    */
   public boolean isActive()
   {
      return isActive;
   }

   /**
    * @param isPermanent The isPermanent to set.
    */
   public void setPermanent(boolean isPermanent)
   {
      this.isPermanent = isPermanent;
   }

   /**
    * @return Returns the isPermanent.
    */
   public boolean isPermanent()
   {
      return isPermanent;
   }

   /**
    * @return whether temporary or not.
    */
   public boolean isTemporary()
   {
      return isTemporary;
   }

   /**
    * @param isTemporary The isTemporary to set.
    */
   public void setTemporary(boolean isTemporary)
   {
      this.isTemporary = isTemporary;
   }

   /**
    * @param lineNumber The line number to set.
    */
   public void setLineNumber(int lineNumber)
   {
      this.fLineNumber = lineNumber;
   }

   /**
    * @return the fLineNumber.
    */
   public int getLineNumber()
   {
      return fLineNumber;
   }

   /**
    * @return true if a label other than kUndefinedLabel is set
    */
   public boolean canBeRemoved()
   {
      // A null label or a label equal to kUndefinedLabel makes the entry non-removable; the
      // comparison is case sensitive, so "undefined" counts as removable.
      if (labelName != null && !labelName.equals(kUndefinedLabel))
         return true;
      return false;
   }
}
