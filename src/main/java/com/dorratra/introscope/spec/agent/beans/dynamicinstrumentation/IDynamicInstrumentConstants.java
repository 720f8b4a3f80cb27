package com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation;

/** 
 * <p>Provides constants used when generating a Map to open a dynamic
 * instrumentation editor.</p>
 */

public interface IDynamicInstrumentConstants
{
   // Define the key used in the Map to identify a tracer class that is being edited.
   static final String kClassKey = "Class";

   // A level scoring method name.
   static final String kMethodScoreLevel = "Method Score Level";
   
   // Define the key used in the Map to identify a tracer method that is being edited.
   static final String kMethodKey = "Method";

   // stated method, includes parameters and return value
   static final String kMethodDescriptorKey = "Method Descriptor";
   
   // Define the resource key used in the Map to identify the resource that is being edited.
   static final String kResourceNameKey = "Resource Name";

   // Define the key used in the Map to identify whether the tracer is dyanmic or not
   static final String kIsDynamicKey = "Is dynamic";

   // Define the key used in the Map to identify whether a tracer is temporary or not
   static final String kIsTemporaryKey = "Is temporary";

   // Define the key used in the Map to identify the name of the tracer
   static final String kTracerNameKey = "Tracer Name";
   
   // Define the key used in the Map to identify the name of the temporary tracer group
   static final String kGroupNameKey = "Group Name";
   
   // Define the key used in the Map to identify the label of the tracer
   static final String kLabelKey = "Label";

   // When there is an overloaded method existing in multiple classes, this class 
   // is used to identify the correct instrumentation point
   static final String kDeclaringClassKey = "Declaring Class";

   static final String kCallingClassKey = "Calling Class";
   static final String kCallingMethodKey = "Calling Method";
   
   // Defines the state of the interface that should be active
   static final int kFlagDIActive = 1;
   /**
    * These are bit flags that are meant to be ORed together; for example DI active plus export
    * plus remove gives 1|2|4 = 7.
    */
   static final int kFlagExportActive = 2;
   static final int kFlagRemoveActive = 4;
   static final int kFlagMakePermanentActive = 8;
   
   // Flag indicating that making permanent at group instrumentation level is active.
   static final int kFlagMakePermanentGroupInstrumentationLevelActive = 16;
   
   // Flag indicating that the DI service is currently busy.
   static final int kFlagDIBusy = 256;
   
   // Flag indicating that although DI is active, not all operations available.
   static final int kLimitedDIOperations = 128;
   
   // DI Active or inactive values.
   static final int kValueDINotActive = 0;
   /**
    * These values describe the overall DI state and are separate from the bit flags; 0 means not
    * active and -1 means the state is unknown.
    */
   static final int kValueDIUndefined = -1;
   
   // The default temporary tracer group name.
   static final String kDefaultTemporaryGroup = "TemporaryGroup";
}
