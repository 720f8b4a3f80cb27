/*
 * Runs work on a traced servlet invocation inside a guard that stops after too many failures.
 * executeSafe calls execute, reports any Throwable other than ThreadDeath through onError, and
 * counts it. Once the count exceeds getMaxErrors the guard shuts off, and later calls go to
 * onMaxErrorLimitReached and return false. SafeGetServletWrappers turns the invocation's first
 * argument and target into request and servlet wrappers. ServletParameterErrorCounterDelegate
 * keeps the count and the shutoff flag in static fields shared by all its subclasses.
 */
package com.dorratra.introscope.agent.trace.servlet;

import com.dorratra.introscope.agent.trace.InvocationData;

public class ServletInvocationDataHelper {
	
	public static abstract class SafeExecuteOnInvocationDataWithThrottling {
		
		protected abstract int getErrorCount();
		protected abstract void increaseErrorCount();
		
		protected abstract int getMaxErrors();
		
		protected abstract boolean isShutoff();
		protected abstract void setShutoff();
		
		protected abstract boolean execute(InvocationData data) throws Throwable;
		
		protected abstract void onMaxErrorLimitReached();
		protected abstract void onError(Throwable t);
		
		public boolean executeSafe(InvocationData data) {
			if(!isShutoff()) {
				try {
					return execute(data);
				}
				catch (ThreadDeath td) {
					// must always do this
					throw td;
				}
				catch(Throwable t) {
					// onError is guarded as well, so a failing report can neither escape nor skip
					// the count below.
					try {
						onError(t);
					}
					catch (ThreadDeath td2) {
						throw td2;
					} 
					catch (Throwable ignore) {
					}
					
					increaseErrorCount();
					// The test is strictly greater, so with the limit of 100 the guard shuts off
					// on the 101st failure counted since the last reset.
					if(getMaxErrors() < getErrorCount()) {
						setShutoff();
					}
					return false;
				}
			}
			else {
				onMaxErrorLimitReached();
				return false;
			}
		}

	}
	
	
	abstract static class SafeGetServletWrappers extends SafeExecuteOnInvocationDataWithThrottling {
		
		protected abstract boolean doWithWrappers(InvocationData data, RequestWrapper rw, ServletWrapper sw) throws Throwable;
		
		protected Object getRequestFromData(InvocationData data) {
			// The request is taken to be the invocation's first argument.
			Object request = data.getInvocationParameterAsObject(0);
			return request;
		}
		
		
		public  boolean execute(InvocationData data) throws Throwable {
			// An invocation with no arguments or a null first argument does nothing and returns
			// false.
			if (data.getInvocationParameterCount() > 0) {
				Object request = getRequestFromData(data);
				
				if (request != null) {
					ServletObjectFactory objectFactory = ServletObjectFactory.getServletObjectFactory(request);
					RequestWrapper requestWrapper = objectFactory.getRequestWrapper(request); 
					// The servlet wrapper is built from the object whose method was traced.
					ServletWrapper servletWrapper = objectFactory.getServletWrapper(data.getInvocationObject());
					
					return doWithWrappers(data, requestWrapper, servletWrapper);
				}
				
			}
			return false;
		}
		
	}
	
	
	public static abstract class ServletParameterErrorCounterDelegate extends SafeGetServletWrappers {
		
		/**
		 * Static, so one count and one shutoff flag cover every subclass and instance.
		 */
		private static int sErrorCount = 0;
		/**
		 * Once set it is never cleared in this class; resetErrorCount clears only the count.
		 */
		private static boolean sHaveGivenUp = false;

		protected int getErrorCount() {
			return sErrorCount;
		}
		
		protected int getMaxErrors() {
			return 100;
		}

		protected void increaseErrorCount() {
			sErrorCount++;
		}
		

		protected boolean isShutoff() {
			return sHaveGivenUp;
		}

		protected void setShutoff() {
			sHaveGivenUp = true;
		}
		
		protected void resetErrorCount() {
			sErrorCount = 0;
		}
		

		
	}

}
