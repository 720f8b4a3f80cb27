/*
 * Shared string constants that name XML elements, attribute values and masks used to describe
 * metric types, reachable unqualified from any type that implements this interface.
 */
package com.dorratra.introscope.spec.server.xml;

/**
 * Every field here is implicitly public, static and final, so these strings are compile-time
 * constants copied into the code that reads them; changing a value means recompiling those users
 * as well.
 */
public interface KMetricTypeDTDConstants {

   //Elements
   String kMetricTypeElement   = "MetricType";

   String kConstantPropertyAttribute = "ConstantProperty";

   //Metric types for attribute values

  String kConstantPropertyConstantValue = "ConstantType";
  String kConstantPropertyChangingValue = "ChangingType";
  String kConstantPropertyAggregationValue = "AggregationType";
  String kConstantPropertyZeroCountAsHoleValue = "ZeroCountAsHoleType";

String kPropertyDoNotAggregateValue = "DoNotAggregateType";

String kUnderlyingIntegerType = "UnderlyingIntegerMetricType";

String kUnderlyingLongType = "UnderlyingLongMetricType";

String kUnderlyingStringType = "UnderlyingStringMetricType";

   /**
    * The two counter names that follow share the Counter suffix with this one but are separate
    * element names, not attribute values of it.
    */
   String kCounterElement             = "CounterType";

   String kFluctuatingCounterElement              = "FluctuatingCounter";
   String kMonotonicallyIncreasingCounterElement  = "MonotonicallyIncreasingCounter";

   String kRateElement                = "RateType";
   String kSaturationElement          = "SaturationType";
   String kDurationElement            = "DurationType";
   String kTimestampElement           = "TimestampType";
   String kPercentageElement          = "PercentageType";
   String kIntervalCounterElement     = "IntervalCounterType";
   String kCollatingElement           = "CollatingType";
   String kCollatingSystemLogElement  = "SystemLogType";
   String kIndividualEventsElement    = "IndividualEventsType";

   String kThrowExceptionIndividualEventsElement = "ThrowExceptionType";
   String kCatchExceptionIndividualEventsElement = "CatchExceptionType";

   // Metric type masks
String kMetricTypeMask = "MetricTypeMask";
String kFrontendMask = "FrontendMask";

String kBizTrxMask = "BizTrxMask";

String kBackendMask = "BackendMask";

}
