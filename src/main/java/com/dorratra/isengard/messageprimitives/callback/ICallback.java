package com.dorratra.isengard.messageprimitives.callback;

/** Marks an object that is the target of a Callback. */
public interface ICallback {
}
