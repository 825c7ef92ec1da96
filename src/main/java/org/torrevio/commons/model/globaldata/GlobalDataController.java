package org.torrevio.commons.model.globaldata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.torrevio.commons.flowcontrol.common.Provider;
import org.torrevio.commons.flowcontrol.common.impl.ReceiverAdapter;
import org.torrevio.commons.ui.HasLoader;
import org.torrevio.commons.ui.HasPendingOperationsLoader;

/**
 * 
 * This class allows you to provide "Global values". This values are commonly used in many screens 
 * or logical sections of the front-end.
 * For example: if you are displaying something which is associated to a user, it's not a good idea 
 * to call a service to load the user on each screen. A global value with the current loaded user
 * is a good solution. 
 * 
 * Typically you use global data controllers only once as solution policy
 * but this implementation allows by itself use many GlobalDataController which won't interfere
 * to each other in their process.
 * 
 * A GlobalDataController is completely agnostic from the type of data that we want to provide. What you have to do is:
 * <ol>
 *   <li>Create a new enum which implements the interface {@link IsGlobalData}.<br> This enum will contain the different flagshipped values that you want to provide</li>
 *   <li>Create your GlobalDataController for this particular IsGlobalData implementor.<br>
 *   For providing the values to be published by the GlobalDataController, you have to provider a {@link Provider} implementation which can be:
 * 			<ul>
				<li>Asynchronous, really useful when the values comes from internet.</li>
				<li>Synchronous, useful to provide global values which do not require a fetching process (because they are static or from constants).</li>	
 * 		</ul>
 * 	 </li>
 * 	 <br><li>Register those classes which are interested (consumers) in this global values. You do this by implementing
 * 	 the interface {@link IsGlobalDataConsumer}</li>
 *   <li>Make sure to provide the global values the earliest possible (for example: when your GUI application mainframe is loaded)</li>
 * 	</ol>
 *  <br><br>
 * 	The behavior of the flow of data is centralized, scalable and suitable for the service case.
 * <br>
 * <br>
 * <pre>
 * Imagine that in the context of your application there are important values that are used in many screens or objects.
 * In your application context (or mainframe level startup) you can register, for example, the current logged user:
 *
		myGlobalDataController.registerGlobalDataProvider(GlobalDataFlagshipValues.CURRENT_LOGGED_USER, new Provider<UserDTO>() {
			@Override
			public void provide(Receiver<UserDTO> receiver) {
				get....currentLoggedUser(receiver); // an RPC operation returning an UserDTO for example
			}
		});

        //...later..., in other class (for example in a GWT widget to show info of the logged user),
        //you connect as a consumer:
		Consumer<GlobalDataFlagshipValues> globalDataConsumerFlow = myGlobalDataController.registerGlobalDataConsumer(this);
		globalDataConsumerFlow.requires(GlobalDataFlagshipValues.CURRENT_LOGGED_USER);
		
		globalDataConsumerFlow.ensureRequirements();
		
	    // every time an update is throw, you get an onRequiredGlobalDataUpdated(...)
</pre>
	(*) It does not matter if your your Provider.provide(...) implementation is synchronous. You always must work with the asynchronous version of the implementation.
 * 
 * <br>
 * <i>Note: 
 * You should have no more than one GlobalDataController per GlobalDataFlagshipValues implementation. 
 * It doesn't make sense to have more than one GlobalDataController of the same GlobalDataFlagshipValues implementation</i>.
 * <br>
 * <br>
 *
 * @param <G>
 */
public class GlobalDataController<G extends Enum<? extends IsGlobalData>> {
	/**
	 * Both indicators are optional. When one is null, it is simply not updated.
	 */
	private HasLoader globalLoadingIndicator;
	private HasPendingOperationsLoader globalPendingOperationsIndicator;
	
	public GlobalDataController(){}
	
	/**
	 * @param globalLoadingIndicator
	 */
	public GlobalDataController(HasLoader globalLoadingIndicator){
		this.globalLoadingIndicator = globalLoadingIndicator;
	}
	
	/**
	 * @param globalPendingOperationsIndicator
	 */
	public GlobalDataController(HasPendingOperationsLoader globalPendingOperationsIndicator){
		this.globalPendingOperationsIndicator = globalPendingOperationsIndicator;
	}
	
	public enum GlobalDataValueStatus {
		/** The value is not read yet (idle status)*/
		NotRead,
		/** A request of value was done and it is under a fetching process */
		Fetching,
		/** The value has already been fetched. As a curiosity: it is possible that this value be <u>null</u> for some purposes */
		Cached,
		/** The value has No fetching process. It's value is constant */
		Constant
	}
	
	/**
	 * There is one entry per enum key. It has no provider when the key was only given a constant
	 * value. A Cached value may be null.
	 */
	private class StoreEntry {
		private Provider<?> provider;
		private Object value;
		private GlobalDataValueStatus status = GlobalDataValueStatus.NotRead;
		private boolean fireOnUpdate;
		private boolean fireOnReady;
		/**
		 * This holds the status to restore if a fetch fails. It is only taken when not already
		 * Fetching, so a repeated fetch never records Fetching as the previous status.
		 */
		public GlobalDataValueStatus preFetchingStatus;
	}
	
	/**
	 * getRequirementStatus returns null until ensureRequirements has run, and again after each
	 * requires.
	 */
	public enum RequirementStatus {
		NotReady,
		Ready
	}

	/**
	 * lastStatus is null until the first evaluation and is reset by requires. The next
	 * ensureRequirements then always calls back.
	 */
	private class ConsumerImpl implements Consumer<G> {
		private Set<G> requirements = new HashSet<>();
		private IsGlobalDataConsumer<G> forThisObject;
		private RequirementStatus lastStatus;

		public ConsumerImpl(IsGlobalDataConsumer<G> forThisObject) {
			this.forThisObject = forThisObject;
		}

		@Override
		public void requires(G globalData) {
			// Clearing lastStatus makes the next ensureRequirements report even if readiness did
			// not change.
			lastStatus = null;
			// A key given only a constant value counts as registered here. On failure the
			// requirement is not recorded.
			if (!globalDataStore.containsKey(globalData)) {
				throw new GlobalDataControllerException(GlobalDataControllerException.ErrorCode.NO_REGISTERED_PROVIDERS,
						"There is no providers registered for " + globalData + ".");
			}
			StoreEntry storeEntry = globalDataStore.get(globalData);
			// Only NotRead starts a fetch. Cached, Constant and in-progress entries are reused as
			// they are.
			if (storeEntry.status == GlobalDataValueStatus.NotRead) {
				fetchData(globalData);
			}
			// This is added after fetchData. A synchronous provider therefore notifies consumers
			// before this one requires the key, and the following ensureRequirements is what
			// reports it.
			requirements.add(globalData);
		}

		@Override
		public void ensureRequirements() {
			RequirementStatus newStatus = RequirementStatus.Ready;
			// The loop stops at the first unready requirement and flags only that entry. When it
			// resolves, notifyConsumers re-runs ensureRequirements, which then flags the next
			// unready one.
			for (G requirement : requirements) {
				StoreEntry storeEntry = globalDataStore.get(requirement);
				// A Cached entry whose value is null still counts as ready.
				boolean requirementOk = storeEntry.status == GlobalDataValueStatus.Cached || storeEntry.status == GlobalDataValueStatus.Constant;
				if (!requirementOk) {
					// they are not ready yet...
					// set fireOnReady
					storeEntry.fireOnReady = true;
					newStatus = RequirementStatus.NotReady;
					break;
				}
			}
			// The consumer is called only when readiness differs from the last reported status, so
			// repeated calls with the same outcome are silent.
			if(lastStatus == null || lastStatus != newStatus){
				lastStatus = newStatus;
				switch (newStatus) {
				case Ready:
					forThisObject.onRequiredGlobalDataReady();
					break;
				case NotReady:
					forThisObject.onRequiredGlobalDataNotReadyYet();
					break;
				default:
					break;
				}
			}
		}

		boolean isRequiring(G globalData) {
			return requirements.contains(globalData);
		}

		@Override
		public RequirementStatus getRequirementStatus() {
			return lastStatus;
		}
	}
				
	private final Map<G, StoreEntry> globalDataStore = new HashMap<G, GlobalDataController<G>.StoreEntry>();
	private final Map<IsGlobalDataConsumer<G>, ConsumerImpl> registeredConsumers = new HashMap<IsGlobalDataConsumer<G>, GlobalDataController<G>.ConsumerImpl>();

	/**
	 * @return the globalLoadingIndicator
	 */
	public final HasLoader getGlobalLoadingIndicator() {
		return globalLoadingIndicator;
	}

	/**
	 * @param globalLoadingIndicator the globalLoadingIndicator to set
	 */
	public final void setGlobalLoadingIndicator(HasLoader globalLoadingIndicator) {
		this.globalLoadingIndicator = globalLoadingIndicator;
	}

	/**
	 * @param globalData
	 * @param provider
	 */	
	public <T> void registerGlobalDataProvider(G globalData, Provider<T> provider) {
		// Registration is rejected for a key that already holds a constant value.
		// unregisterGlobalDataProvider must run first.
		if (globalDataStore.containsKey(globalData)) {
			throw new GlobalDataControllerException(GlobalDataControllerException.ErrorCode.PROVIDER_ALREADY_REGISTERED, "You are trying to register a provider for "
				+ globalData + " which was already registered or has a constant value");
		}
		StoreEntry se = new StoreEntry();
		se.provider = provider;
		globalDataStore.put(globalData, se);
	}

	/**
	 * 
	 * @param globalData
	 * @param value
	 */
	public <T> void setGlobalDataConstantValue(G globalData, T value) { //T type used only to assure that you provide a valid value for the correct enum
		StoreEntry storeEntry = globalDataStore.get(globalData);
		if (storeEntry == null) {
			storeEntry = new StoreEntry();
		}
		// A change is detected with equals and is null-aware. Setting an equal value again raises
		// no update, but a pending ready flag still notifies.
		storeEntry.fireOnUpdate = (value == null && storeEntry.value != null) || (value != null && !value.equals(storeEntry.value));
		storeEntry.value = value;
		// If a fetch is running, its pre-fetch status is kept. That fetch's success later replaces
		// this constant with a Cached value, and its failure restores the older status.
		if(storeEntry.status != GlobalDataValueStatus.Fetching){
			storeEntry.preFetchingStatus = storeEntry.status; // kept to be restored when a fetching operation fails
		}
		storeEntry.status = GlobalDataValueStatus.Constant;
		// This also creates an entry when none exists, so a later registerGlobalDataProvider for
		// this key throws.
		globalDataStore.put(globalData, storeEntry);
		notifyConsumers(globalData, storeEntry);
	}
	
	/**
	 * 
	 * @param globalData, the globalFlagship to reload
	 * @return true if the value was managed to be fetched, it means that there was a registered provider to fetch the value. <br>
	 * false is returned when the value to be read is constant an has no provider (because this method has no side effect in such case).
	 */
	public boolean refreshGlobalData(G globalData) {
		if (!globalDataStore.containsKey(globalData)) {
			throw new GlobalDataControllerException(GlobalDataControllerException.ErrorCode.NO_REGISTERED_PROVIDERS,
			"There is no providers for " + globalData + ".");
		}

		StoreEntry storeEntry = globalDataStore.get(globalData);
		// A fetch runs for NotRead, Cached, or Constant with a provider. It returns false both for
		// a provider-less constant and while a fetch is already in progress.
		if((storeEntry.status != GlobalDataValueStatus.Constant && storeEntry.status != GlobalDataValueStatus.Fetching)
				|| (storeEntry.status == GlobalDataValueStatus.Constant && storeEntry.provider != null)){
			// This is forced true, so consumers get an update even when the fetched value equals
			// the old one.
			storeEntry.fireOnUpdate = true; // tells that a new value is going to be set, so try to publish to consumers				
			fetchData(globalData);
			return true;
		}
		return false;
	}
	
	
/**
 * globalData must already have an entry. For an absent key, storeEntry is null and this fails with
 * NullPointerException.
 */
protected void fetchData(final G globalData) {
	final StoreEntry storeEntry = globalDataStore.get(globalData);
	Provider<?> provider = storeEntry.provider;
	if (provider == null) {
		throw new GlobalDataControllerException(GlobalDataControllerException.ErrorCode.NO_REGISTERED_PROVIDERS,
		"Cannot fetch a global value for " + globalData
					+ ". There is no a registered provider for it.");
	}
	if(storeEntry.status != GlobalDataValueStatus.Fetching){
		storeEntry.preFetchingStatus = storeEntry.status; // kept to be restored when the fetching operation fails
	}
	// Fetching is set before the indicators refresh and before provide. The indicator then counts
	// this fetch, and a synchronous provider brings the count back down.
	storeEntry.status = GlobalDataValueStatus.Fetching;
	
	refreshGlobalLoadingIndicatorStatus();
	
	provider.provide(new ReceiverAdapter() {
	@Override
	public void failure(Throwable failure) {
		// The entry is looked up again when the callback runs, so the key must still be registered
		// at that time.
		StoreEntry storeEntry = GlobalDataController.this.globalDataStore.get(globalData);
		// On failure the value is left untouched and no consumer is notified. For example, Cached
		// keeps the old value, and NotRead goes back to NotRead.
		storeEntry.status = storeEntry.preFetchingStatus; // restore the previous status
		refreshGlobalLoadingIndicatorStatus();
		super.failure(failure);
	}
	
	@Override
	public void success(Object globalDataValue) {
		StoreEntry storeEntry = GlobalDataController.this.globalDataStore.get(globalData);
		storeEntry.value = globalDataValue;
		// Any result, including null, becomes Cached.
		storeEntry.status = GlobalDataValueStatus.Cached;
		refreshGlobalLoadingIndicatorStatus();
		
		// Consumers are told only if a ready or update flag is set. A first fetch started by
		// requires notifies only after some ensureRequirements has flagged this entry.
		notifyConsumers(globalData, storeEntry);
	}
	});
}

/**
 * Indicators are recomputed from scratch by counting the entries in Fetching.
 */
private void refreshGlobalLoadingIndicatorStatus() {
	if(globalLoadingIndicator != null){
		boolean loading = false;
		for(GlobalDataController<G>.StoreEntry storeEntry : globalDataStore.values()){
			if(storeEntry.status == GlobalDataValueStatus.Fetching){
				loading = true;
				break;
			}
		}
		// The indicator is written only when its state differs.
		if(globalLoadingIndicator.isLoading() != loading){
			globalLoadingIndicator.setLoading(loading);
		}
	}
	
	if(globalPendingOperationsIndicator != null){
		int pendingOps = 0;
		synchronized (globalDataStore) {
			for(GlobalDataController<G>.StoreEntry storeEntry : globalDataStore.values()){
				if(storeEntry.status == GlobalDataValueStatus.Fetching){
					pendingOps++;
				}
			}
		}
		
		// The indicator's counter is stepped one call at a time until it equals pendingOps. For
		// example, a count of 3 with 1 fetch running gives two operationFinished calls.
		while(globalPendingOperationsIndicator.getPendingOpCount() > pendingOps){
			globalPendingOperationsIndicator.operationFinished();
		}
		while(globalPendingOperationsIndicator.getPendingOpCount() < pendingOps){
			globalPendingOperationsIndicator.operationBeginning();
		}
	}
}

	/**
	 * Registers a new object which is a consumer of global data value(s)
	 * @param forThisObject
	 * @return the consumer associated to the registered object. Use this method to state your required flagshipped values to work.
	 */
	public Consumer<G> registerGlobalDataConsumer(
			IsGlobalDataConsumer<G> forThisObject) {
		// The same object, by equals and hashCode, gets the same ConsumerImpl back, so its
		// requirements accumulate across registrations.
		ConsumerImpl consumer = registeredConsumers.get(forThisObject);
		if(consumer == null){
			synchronized (registeredConsumers) {
				registeredConsumers.put(forThisObject, consumer = new ConsumerImpl(forThisObject));
			}			
		}
		return consumer;
	}
	
	/**
	 * 
	 * @param globalData
	 * @return the value of the requested globalData or <u>null</u> when there isn't a registered provider for the global data!
	 */
	public Object getGlobalDataValue(G globalData) {
		StoreEntry entry = globalDataStore.get(globalData);
		// null also comes back for an existing entry whose value is null or not read yet.
		// getGlobalDataStatus tells these cases apart.
		return entry!=null?entry.value:null;
	}
	
	/**
	 * 
	 * @param globalData
	 * @return the current status for the global data value or <u>null</u> when there isn't a registered provider for the global data!	
	 */
	public GlobalDataValueStatus getGlobalDataStatus(G globalData){
		StoreEntry entry = globalDataStore.get(globalData);
		return entry!=null?entry.status:null;
	}
	
	protected void notifyConsumers(G globalData, StoreEntry storeEntry) {
		boolean fireOnReady = storeEntry.fireOnReady;
		boolean fireOnUpdate = storeEntry.fireOnUpdate;
		// The flags are read once. They are cleared on the entry at the first requiring consumer,
		// but the local copies still reach every requiring consumer.
		if (!fireOnReady && !fireOnUpdate) {
			return;
		}
		List<ConsumerImpl> consumers = null;
		synchronized (registeredConsumers) {
			// Consumers are copied into a snapshot, so callbacks that register new consumers do
			// not disturb this loop.
			consumers = new ArrayList<ConsumerImpl>(registeredConsumers.values());
		}
		for (ConsumerImpl consumer : consumers) {
			if (consumer.isRequiring(globalData)) {
				// For each consumer, the ready or not-ready callback runs before the update
				// callback.
				if (fireOnReady) {
					storeEntry.fireOnReady = false;
					consumer.ensureRequirements();
				}
				if (fireOnUpdate) {
					storeEntry.fireOnUpdate = false;
					consumer.forThisObject.onRequiredGlobalDataUpdated(globalData);
				}
			}
		}
	}

	/**
	 * @return the globalPendingOperationsIndicator
	 */
	public HasPendingOperationsLoader getGlobalPendingOperationsIndicator() {
		return globalPendingOperationsIndicator;
	}

	/**
	 * @param globalPendingOperationsIndicator the globalPendingOperationsIndicator to set
	 */
	public void setGlobalPendingOperationsIndicator(
			HasPendingOperationsLoader globalPendingOperationsIndicator) {
		this.globalPendingOperationsIndicator = globalPendingOperationsIndicator;
	}

	/**
	 * Clear the previously registered providers
	 */
	public void clearRegisteredGlobalDataProvider() {
		// Values and statuses go too. Consumers keep their requirements, so those keys must be
		// registered again before their ensureRequirements runs.
		globalDataStore.clear();
	}

	/**
	 * Unregisters the provider for the given globalData
	 * @param globalData
	 */
	public void unregisterGlobalDataProvider(G globalData) {
		// Any consumer still requiring this key needs it registered again before its next
		// ensureRequirements.
		globalDataStore.remove(globalData);
	}

	/**
	 * Interface that allows to say "which globalvalues" I need to work properly
	 */
	public interface Consumer<G extends Enum<? extends IsGlobalData>> {
		void requires(G globalData);
		RequirementStatus getRequirementStatus();
		void ensureRequirements();
	}	
}
