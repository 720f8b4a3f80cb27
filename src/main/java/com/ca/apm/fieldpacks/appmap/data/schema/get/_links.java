/*
 * Holds the self and parent link objects; each is null when its key is absent.
 */
package com.ca.apm.fieldpacks.appmap.data.schema.get;

public class _links{
    private Self self;
    private Parent parent;
    public void setSelf(Self self){
        this.self = self;
    }
    public Self getSelf(){
        return this.self;
    }
    public void setParent(Parent parent){
        this.parent = parent;
    }
    public Parent getParent(){
        return this.parent;
    }
}
