/*
 * Holds an application ID, a component link name and a component name, set by the package-private
 * constructor and read through getters.
 */
package com.zoho.creator.a;

public class CachedComponent {
	/**
	 * These defaults hold only until the constructor runs, since it assigns all three fields.
	 */
	private String applicationID="-1";
	private String componentLinkName="";
	private String componentName="";
	
	CachedComponent(String appID,int type,long id,String componentLinkName,String componentName){
		applicationID = appID;
		this.componentLinkName = componentLinkName;
		this.componentName = componentName;
	}
	
	public String getApplicationID(){
		return applicationID;
	}
	public String getComponentLinkName(){
		return componentLinkName;
	}
	public String getComponentName(){
		return componentName;
	}
}
