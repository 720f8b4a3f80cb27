/*
 * Wraps the vertex array; it is null when the key is absent.
 */
package com.ca.apm.fieldpacks.appmap.data.schema.get;

public class _embedded{
	private VertexElement[] vertex;
	
	public void setVertex (VertexElement[] vertex) {
		this.vertex = vertex;
	}
	
	public VertexElement[] getVertex(){
		return vertex;
	}	
	
}
