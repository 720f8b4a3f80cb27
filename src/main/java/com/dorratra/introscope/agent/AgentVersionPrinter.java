package com.dorratra.introscope.agent;

import com.dorratra.introscope.etc.AIntroscopeVersionPrinter;

/**
 * This class prints the version banner, which is commonly accessed from the command line
 * with -cp Agent.jar com.dorratra.introscope.agent.AgentVersionPrinter.
 */
public final class AgentVersionPrinter extends AIntroscopeVersionPrinter
{
    /**
     * Prints the banner when run on the command line, e.g. "java -cp Agent.jar com.dorratra.introscope.agent.AgentVersionPrinter".
     */    
    public static void main(String[] args) 
    {
        // The printer's constructor is private, so main is the only way to get an instance.
        AgentVersionPrinter printer = new AgentVersionPrinter();
        printer.printBanner();
    }
    
    /**
     * A jacket around AIntroscopeVersionPrinter, which reads the names from
     * the Agent's release strings ResourceBundle.
     */
    private AgentVersionPrinter()
    {        
        // Both names are keys looked up in the EnterpriseAgentReleaseStrings bundle, which is
        // loaded through this class's own class loader.
        super(new String[] {"com.dorratra.introscope.agent.properties.EnterpriseAgentReleaseStrings"},
                  AgentVersionPrinter.class.getClassLoader(),
                  "Introscope_Agent_Long_Name",
                  "Introscope_Agent_Short_Name");
    }
}
