package com.dorratra.util.adt;

/** Action run on each object of a collection. */
public interface IObjectAction {
	public void execute(Object o);
}
