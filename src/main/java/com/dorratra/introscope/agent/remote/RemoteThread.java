/*
 * Holds a thread id string and a liveness flag that starts true; kill clears the flag that isAlive
 * reports, run does nothing, and toString prefixes the id with "NA: ".
 */
package com.dorratra.introscope.agent.remote;

public class RemoteThread implements Runnable
{
    String fThreadId;
    boolean fIsAlive = true;
    
    public RemoteThread(String tid)
    {
        this.fThreadId = tid;
    }
    
    public void run()
    {
        
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        return new StringBuilder("NA: ").append(this.fThreadId).toString();
    }

    public boolean isAlive()
    {
        return this.fIsAlive;
    }
    
    public void kill()
    {
        this.fIsAlive = false;
    }
}
