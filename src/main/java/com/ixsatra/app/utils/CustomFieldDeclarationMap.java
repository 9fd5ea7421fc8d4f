/*
 * Collects validated declarations from a JSON array, keyed by uuid and kept in array order;
 * entries that fail validation are left out. Instances look up their declaration through
 * declaration_ref, and keys can be searched by keyword.
 */
package com.ixsatra.app.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("serial")
public class CustomFieldDeclarationMap extends LinkedHashMap<String, CustomFieldDeclaration> {
	
	private CustomFieldDeclarationMap(){}
	
	public CustomFieldDeclaration findDeclaration(CustomFieldInstance cfi){
		
		// Returns null when no declaration has the instance's declaration_ref as its uuid.
		return this.get(cfi.getDeclarationRef());
		
	}
	
	public ArrayList<String> searchUuidsByKey(String keyword) {
		
		ArrayList<String> uuids = new ArrayList<String>();
		
		// The match is a lowercase substring test, so an empty keyword returns every uuid. Results
		// come back in insertion order.
		for (String uuid : this.keySet())
			if (this.get(uuid).getKey().toLowerCase().contains(keyword.toLowerCase()))
				uuids.add(this.get(uuid).getUuid());
		
		return uuids;
		
	}
	
	public CustomFieldDeclarationMap(JSONArray cfds_) {
		
		for (JSONObject cfdJson : JsonUtils.toJsonObjectList(cfds_)) {
			
			CustomFieldDeclaration tmp = CustomFieldDeclaration.fromJsonOrNull(cfdJson);
			
			// A later entry with a duplicate uuid replaces the earlier value but keeps the earlier
			// position.
			if(tmp != null)
				this.put(tmp.getUuid(), tmp);

		}
		
	}

}
