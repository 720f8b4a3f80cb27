package com.dorratra.util.adt;

import java.util.Map;

/** Map with a capped size that drops entries once full. */
public interface ICappedMap {
	public interface IOnEntryRemovedListener {
		public void onEntryRemoved(Map.Entry entry);
	}

	public interface IOperateOnEntry {
		public void doOnEntry(Map.Entry entry);
	}
}
