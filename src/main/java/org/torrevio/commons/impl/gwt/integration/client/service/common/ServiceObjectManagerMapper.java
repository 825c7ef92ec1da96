/*
 * Keeps one object manager per client object in a hash map and creates it lazily from a service on
 * the first lookup for that object. Lookups by service scan every stored manager and compare its
 * getService() with equals. Cleanup walks the key set and drops each entry whose manager belongs
 * to the given service.
 */
package org.torrevio.commons.impl.gwt.integration.client.service.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.torrevio.commons.integration.service.Service;
import org.torrevio.commons.integration.service.ServiceObjectManager;

public class ServiceObjectManagerMapper {

	private final Map<Object,ServiceObjectManager> objectMapper=new HashMap<Object, ServiceObjectManager>();

	/**
	 * On a miss, the new manager is registered before it is returned, so a second call with the
	 * same object returns the same instance. With a null object the manager is created but never
	 * stored, so each such call yields a fresh one.
	 */
	public ServiceObjectManager getRegisteredObjectManagerFor(Object object, org.torrevio.commons.integration.service.Service service) {
		ServiceObjectManager som=objectMapper.get(object);
		if (som==null){
			som = service.newObjectManager();
			registerObjectManager(object, som);
		}
		return som;
	}

	public void registerObjectManager(Object forThisObject, ServiceObjectManager objectManager) {
		// Null keys are ignored without any error. A second call for the same object replaces the
		// earlier manager, because put overwrites the existing entry.
		if (forThisObject!=null){
			objectMapper.put(forThisObject, objectManager);
		}
	}


	public List<ServiceObjectManager> getRegisteredObjectManagerListFor(org.torrevio.commons.integration.service.Service service) {
		List<ServiceObjectManager> result=new ArrayList<ServiceObjectManager>();
		for (ServiceObjectManager som:objectMapper.values()){
			// Managers are matched on the equality of their service, not on identity, so equal but
			// distinct service instances collect the same managers.
			if (som.getService().equals(service)){
				result.add(som);
			}
		}
		return result;
	}

	public void cleanEntitiesForThis(Service service) {
		Iterator<Object> it=objectMapper.keySet().iterator();
		while(it.hasNext()){
			Object obj=it.next();
			ServiceObjectManager som=objectMapper.get(obj);
			if (som!=null && service.equals(som.getService())){
				// Removing through the iterator instead of through the map avoids a
				// ConcurrentModificationException while the key set is being walked.
				it.remove();
			}
		}
	}


}
