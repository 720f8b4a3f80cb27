package com.dorratra.apm.spec.tess.beans.bizdefinition;

/**
 * Callback interface through which the server pushes business definition updates.
 */
public interface ITransactionComponentUpdatesCallback
{
}
