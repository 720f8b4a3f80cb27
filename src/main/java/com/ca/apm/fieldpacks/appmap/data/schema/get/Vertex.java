/*
 * Top-level JSON object holding an _embedded block of vertices and a _links block; both stay null
 * when their keys are absent.
 */
package com.ca.apm.fieldpacks.appmap.data.schema.get;

public class Vertex{
   private _embedded _embedded;
   private _links _links;
   public void set_embedded(_embedded _embedded){
        this._embedded = _embedded;
    }
    public _embedded get_embedded(){
        return this._embedded;
    }
    public void set_links(_links _links){
        this._links = _links;
    }
    public _links get_links(){
        return this._links;
    }
}
