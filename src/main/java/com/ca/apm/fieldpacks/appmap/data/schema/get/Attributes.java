/*
 * A bean of nullable strings that Jackson fills from JSON and writes back out. Plain fields bind
 * under their own names through the usual getters and setters. Annotated fields bind to
 * capitalized JSON keys such as "ContainerName", or to snake_case keys such as "docker_image". No
 * method checks or transforms a value.
 */
package com.ca.apm.fieldpacks.appmap.data.schema.get;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Attributes{
   private String hostname;
   private String ProcessedBy;
   private String agent;
   private String type;
   private String name;
   private String applicationName;
   
   
   /**
    * The annotation gives the property the JSON key "ContainerName"; the unannotated
    * getContainerName and setContainerName share the field's property and so use the same key.
    */
   @JsonProperty("ContainerName")
   private String containerName;
   @JsonProperty("BaseHostname")
   private String baseHostname;
   @JsonProperty("HostType")
   private String hostType;
   @JsonProperty("ImageName")
   private String imageName;
   @JsonProperty("Microservices")
   private String microservices;
   
   
   /**
    * These keys match the field names, and the Docker-prefixed accessors reduce to the same names,
    * so field and methods bind to one key each.
    */
   @JsonProperty("docker_container_id")
   private String docker_container_id;
   @JsonProperty("docker_container")
   private String docker_container;
   @JsonProperty("docker_swarm")
   private String docker_swarm;   		
   @JsonProperty("docker_image")
   private String docker_image;   		
   @JsonProperty("docker_node")
   private String docker_node;   		
   @JsonProperty("docker_status")
   private String docker_status;
   
 
 
    /**
     * This annotation repeats the name the setter would get anyway, so the "hostname" key is
     * unchanged.
     */
    @JsonProperty("hostname")
    public void setHostname(String hostname){
        this.hostname = hostname;
    }
    public String getHostname(){
        return this.hostname;
    }
    public void setProcessedBy(String ProcessedBy){
        this.ProcessedBy = ProcessedBy;
    }
    /**
     * Fixes the JSON key for both reading and writing the processor value.
     */
    @JsonProperty("ProcessedBy")
    public String getProcessedBy(){
        return this.ProcessedBy;
    }
    public void setAgent(String agent){
        this.agent = agent;
    }
    public String getAgent(){
        return this.agent;
    }
    public void setType(String type){
        this.type = type;
    }
    public String getType(){
        return this.type;
    }
    public void setName(String name){
        this.name = name;
    }
    public String getName(){
        return this.name;
    }
    public void setApplicationName(String applicationName){
        this.applicationName = applicationName;
    }
    public String getApplicationName(){
        return this.applicationName;
    }
   
    public void setContainerName(String name){
        this.containerName = name;
    }
    public String getContainerName(){
        return this.containerName;
    }
    public void setBaseHostname(String name){
        this.baseHostname = name;
    }
    public String getBaseHostname(){
        return this.baseHostname;
    }
    public void setHostType(String name){
        this.hostType = name;
    }
    public String getHostType(){
        return this.hostType;
    }
    public void setImageName(String name){
        this.imageName = name;
    }
    public String getImageName(){
        return this.imageName;
    }
    public void setMicroservices(String name){
        this.microservices = name;
    }
    public String getMicroservices(){
        return this.microservices;
    }
    
    
    public void setDocker_container_id(String id){
        this.docker_container_id = id;
    }
    public String getDocker_container_id(){
        return this.docker_container_id;
    }
    public void setDocker_container(String id){
        this.docker_container = id;
    }
    public String getDocker_container(){
        return this.docker_container;
    }
    public void setDocker_swarm(String id){
        this.docker_swarm = id;
    }
    public String getDocker_swarm(){
        return this.docker_swarm;
    }
    public void setDocker_image(String id){
        this.docker_image = id;
    }
    public String getDocker_image(){
        return this.docker_image;
    }
    public void setDocker_node(String id){
        this.docker_node = id;
    }
    public String getDocker_node(){
        return this.docker_node;
    }
    public void setDocker_status(String id){
        this.docker_status = id;
    }
    public String getDocker_status(){
        return this.docker_status;
    }
}
