package com.dorratra.isengard.data;

/** Marks data that is immutable once built and may be shared between messages. */
public interface IIsengardCachedData {
}
