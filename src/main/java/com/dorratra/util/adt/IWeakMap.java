package com.dorratra.util.adt;

/** Map with weak keys compared by equals. */
public interface IWeakMap {
}
