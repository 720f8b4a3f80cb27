/*
 * Represents a blame stack as an immutable chain of component names: each snapshot holds its last
 * component and a link to its parent, and a shared empty root has no parent. The static factories
 * extend a parent by one name, and the constructor caches the depth and hash from the parent's own
 * cached fields, so each level costs constant work. Snapshots are used as map keys.
 * Externalization writes only the parent and the name, and the cache is rebuilt on read.
 */
package com.dorratra.introscope.stat.blame;

import com.dorratra.util.HashCodeUtils;
import com.dorratra.wilyassert.Assertion;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public final class BlameStackSnapshot implements Externalizable { 
    private static final long serialVersionUID = 963713399615289694L;
   /**
    * Shared root with no parent, an empty name and a component count of zero, so its name is never
    * returned by getComponent or printed by toString.
    */
   public static final BlameStackSnapshot kEmptyBlameStackSnapshot
      = new BlameStackSnapshot(null, "");
   
   public static BlameStackSnapshot getBlameStackSnapshot(
      BlameStackSnapshot parentBlameStackSnapshot,
      String                        newComponentName) {
      // Every snapshot built here needs a parent and a component name.
      Assertion.wilyAssert(parentBlameStackSnapshot != null);
      Assertion.wilyAssert(newComponentName != null);
      return new BlameStackSnapshot(parentBlameStackSnapshot, newComponentName);
   }
   
   /**
    * Starts a one-component stack under the empty root; getBlameStackSnapshot("A") gives count 1
    * and getComponent(0) equal to "A".
    */
   public static BlameStackSnapshot getBlameStackSnapshot(
         String newLocalComponentName) {
      return getBlameStackSnapshot(kEmptyBlameStackSnapshot,
            newLocalComponentName);
   }
   
   // Needed for deserialization
   public BlameStackSnapshot() {}
   
   private BlameStackSnapshot(
      BlameStackSnapshot parentBlameStackSnapshot,
      String                        newLocalComponentName) {
      fParent = parentBlameStackSnapshot;
      fComponent = newLocalComponentName;
      fComponentCount = calculateComponentCount();
      fHashCode = calculateHashCode();
   }
   
   private int calculateComponentCount(){
      return fParent == null ? 0 : fParent.getComponentCount() + 1;
   }
   
   public BlameStackSnapshot getParent() {
      return fParent;
   }
   
   public String getLastComponent() {
      return fComponent;
   }
   
   public int getComponentCount() {
      return fComponentCount;
   }
   
   public String getComponent(int x) {
      if (x < 0 || x >= fComponentCount)
         throw new IndexOutOfBoundsException("Index " + x +" is outside the range [0," +
                                             fComponentCount + ")");
      return internalGetComponent(x);
   }
   
   /**
    * Walks up the chain: index count-1 is this node's own name, and lower indexes are found in
    * ancestors. For the stack A then B (count 2), index 0 skips B and returns A from the parent,
    * so index 0 is always the oldest component.
    */
   private String internalGetComponent(int x) {
      // This method assumes that x is inside the bounds
      if (x == fComponentCount - 1) 
         return fComponent;
      return fParent.internalGetComponent(x);
   }

   public boolean equals(Object obj) {
      if (obj != null && obj.getClass() == BlameStackSnapshot.class)
         return equals((BlameStackSnapshot)obj);
      return false;
   }
   
   /**
    * Compares names level by level up both chains, recursing until this side reaches its
    * parentless root; stacks of different depth fail because one side reaches the root while the
    * other still has a parent.
    */
   public boolean equals(BlameStackSnapshot otherBlameStack) {
      if (otherBlameStack != null) {
         if (fParent == null) 
            return (otherBlameStack.fParent == null);

         if (fComponent.equals(otherBlameStack.fComponent) && fParent.equals(otherBlameStack.fParent))
            return true;
      }
      return false;
   }
   
   // calculate once because these objects are used in maps
   private int calculateHashCode() {
      int result = 17;
      result = HashCodeUtils.accumulateHashCode(result, fComponent == null ? 0 : fComponent.hashCode());
      result = HashCodeUtils.accumulateHashCode(result, fParent == null ? 0 : fParent.hashCode());
      return result;
   }
   
   public int hashCode() {
      return fHashCode;
   }
   
   /**
    * Appends ancestors first and then this name, adding a separator only after nested names, so
    * the stack A then B renders as "[A|B]" and the empty root as "[]", because the root appends
    * nothing.
    */
   private void addComponents(StringBuffer sbuf, boolean isNested) {
      if (fParent != null) {
         fParent.addComponents(sbuf, true);
         sbuf.append(fComponent);
         if(isNested) {
            sbuf.append("|");
         }
      }
   }
   
   public String toString() {
      StringBuffer sbuf = new StringBuffer();
      sbuf.append("[");
      addComponents(sbuf, false);
      sbuf.append("]");
      return sbuf.toString();
   }
   
   private BlameStackSnapshot fParent;
   private String fComponent;
   private transient int fComponentCount;
   private transient int fHashCode;

    public final void writeExternal(ObjectOutput oos) throws IOException {
        oos.writeObject(fParent);
        oos.writeObject(fComponent);
    }

    /**
     * The parent is read before this node's caches are recomputed, and reading it runs the
     * parent's own readExternal first, so the parent's count and hash are ready when they are used
     * here.
     */
    public final void readExternal(ObjectInput ois) throws IOException, ClassNotFoundException {
        fParent = (BlameStackSnapshot)ois.readObject();
        fComponent = (String)ois.readObject();
        
        // Update the members that are cached, no reason to passivate them over the wire
        fComponentCount = calculateComponentCount();
        fHashCode = calculateHashCode();
    }
}
