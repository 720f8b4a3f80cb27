package com.dorratra.apm.spec.tess.beans.bizdefinition;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

/**
 * Finds business processes/transactions in the deleted state. 
 * 
 */
public interface IBizDefModsLibrary extends IMessageService { 
         
	/**
	 * Returns the deleted business processes.
	 */                               
	public BusinessProcess[] findDeletedBusinessProcesses()
	   throws ConnectionException;

	/**
	 * Returns the deleted business transactions.
	 */                               
	public BusinessTransaction[] findDeletedBusinessTransactions() 
	   throws ConnectionException;


	/**
	 * Returns the deleted business transactions of the given business process.
	 */                               
	public BusinessTransaction[] findDeletedBusinessTransactionsByBPId(Long bpId) 
	   throws ConnectionException;
}
