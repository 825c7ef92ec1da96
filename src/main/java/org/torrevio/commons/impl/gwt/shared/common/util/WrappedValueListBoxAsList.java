package org.torrevio.commons.impl.gwt.shared.common.util;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.event.shared.SimpleEventBus;
import com.google.gwt.user.client.ui.HasConstrainedValue;
import com.google.gwt.user.client.ui.ValueListBox;
import com.google.gwt.view.client.ProvidesKey;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Observable;
import java.util.Observer;

import org.torrevio.commons.flowcontrol.operationmanager.IsOperation;
import org.torrevio.commons.flowcontrol.operationmanager.OperationManager;
import org.torrevio.commons.flowcontrol.operationmanager.OperationManagerBinder;
import org.torrevio.commons.impl.gwt.client.flowcontrol.operationmanager.GwtOperationManagerImpl;

/**
 * 
 * This allows a ValueListBox to be used like a list
 *  the values can be added into this list ans the combo box is updated.
 */
public class WrappedValueListBoxAsList<T> extends ObservableArrayList<T> implements Observer
{
	/**
	 * Operations carried out during this class life time that the operation manager must manage
	 */
	public static enum Operation implements IsOperation
	{
		UpdatingWidget;
	};

	/**
	 * Avoid too many updates on the combo box
	 */
	protected boolean pendingUpdate;

	/**
	 * 
	 * Indicated to the observer when an update is finished
	 */
	private final OperationManager<Operation> operationManager = new GwtOperationManagerImpl<WrappedValueListBoxAsList.Operation>(new SimpleEventBus(), this);

	/**
	 * The value list box widget
	 */
	private final HasConstrainedValue<T>[] valueListBoxWidgets;

	/**
	 * 
	 * Allow for repeated values, i.e: duplicated values
	 */
	private boolean allowRepeatedValue;

	/**
	 * 
	 * If not all repeated values are allowed this will be the key of the repeated value
	 */
	private ProvidesKey<T> keyProvider;

	/**
	 * 
	 * All the keys of all the elements in the list, this is necessary if the elements
	 *  are tracked and repeated elements are not allowed. 
	 */
	protected HashSet<Object> keys;

	/**
	 * 
	 * List that is managed from an outer object, it just wraps a Value List Box Widget
	 *
	 * @param valueListBoxWidget
	 */
	public WrappedValueListBoxAsList(ValueListBox<T> valueListBoxWidget)
	{
		// A ValueListBox argument picks this more specific overload, so it defaults to rejecting
		// repeated values.
		this(false, valueListBoxWidget);
	}

	@SuppressWarnings({ "rawtypes" })
	public WrappedValueListBoxAsList(ValueListBox... valueListBoxWidgets)
	{
		this(false, valueListBoxWidgets);
	}
	
	/**
	 * 
	 * List that is managed from an outer object, it just wraps a Value List Box Widget
	 *  used only with one main widget to update
	 *  
	 * @param valueListBoxWidget
	 */
	public WrappedValueListBoxAsList(HasConstrainedValue<T> valueListBoxWidget)
	{
		// Other HasConstrainedValue widgets default to allowing repeated values.
		this(true, valueListBoxWidget);
	}

	public WrappedValueListBoxAsList(HasConstrainedValue... valueListBoxWidgets)
	{
		this(true, valueListBoxWidgets);
	}

	public WrappedValueListBoxAsList(ProvidesKey<T> keyProvider, ValueListBox<T> valueListBoxWidget)
	{
		this(false, valueListBoxWidget);
		// The key provider is only used when repeated values are rejected, as they are here.
		this.keyProvider = keyProvider;
	}

	@SuppressWarnings("rawtypes")
	public WrappedValueListBoxAsList(ProvidesKey<T> keyProvider, ValueListBox... valueListBoxWidgets)
	{
		this(false, valueListBoxWidgets);
		this.keyProvider = keyProvider;
	}
	
	/**
	 * 
	 * List that is managed from an outer object, it just wraps a Value List Box Widget
	 *
	 * @param allowRepeatedValue
	 * @param valueListBoxWidget
	 */
	@SuppressWarnings("unchecked")
	public WrappedValueListBoxAsList(boolean allowRepeatedValue, HasConstrainedValue<T> valueListBoxWidget)
	{
		super();

		valueListBoxWidgets = new HasConstrainedValue[] { valueListBoxWidget };
		// The list observes itself, so its own change notifications reach update.
		this.addObserver(this);
		this.allowRepeatedValue = allowRepeatedValue;
	}

	/**
	 * 
	 * List that is managed from an outer object, it just wraps one or more Value List Box Widgets
	 *  - if there is more than one they will share the same list
	 *  - if there is more than one the values must the same
	 *
	 * @param allowRepeatedValue
	 * @param valueListBoxWidgets
	 */
	public WrappedValueListBoxAsList(boolean allowRepeatedValue, HasConstrainedValue... valueListBoxWidgets)
	{
		super();

		this.valueListBoxWidgets = valueListBoxWidgets;
		this.addObserver(this);
		this.allowRepeatedValue = allowRepeatedValue;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void update(Observable o, Object arg)
	{
		// A refresh is already queued and will read the list's latest contents, so later
		// notifications need no extra one.
		if (pendingUpdate)
		{
			return;
		}
		pendingUpdate = true;

		// Start operation
		operationManager.operationBeginning(Operation.UpdatingWidget);

		// scheduleFinally runs after the current browser event's code, so several list changes in
		// one event produce a single widget refresh.
		Scheduler.get().scheduleFinally(new Scheduler.ScheduledCommand()
		{
			@Override
			public void execute()
			{
				// Cleared before refreshing, so a change made from here on queues a new refresh.
				pendingUpdate = false;

				// Update the real value list box widget
				for (HasConstrainedValue<T> valueListBoxWidget : valueListBoxWidgets)
				{
					if (allowRepeatedValue)
					{
						// The list itself is passed, so repeats and order are kept.
						valueListBoxWidget.setAcceptableValues(WrappedValueListBoxAsList.this);
					}
					else
					{
						if (keyProvider == null)
						{
							// Duplicates are dropped by equals/hashCode (a ValueListBox refuses
							// them), keeping the list order.
							HashSet<T> acceptableValues = new LinkedHashSet<T>(WrappedValueListBoxAsList.this);
							valueListBoxWidget.setAcceptableValues(acceptableValues);
						}
						else
						{
							// Keys are rebuilt on every refresh, so they mirror the current list.
							// The first element per key wins: with a1 and a2 sharing key k, only
							// a1 is offered.
							keys = new HashSet<Object>();
							HashSet<T> acceptableValues = new LinkedHashSet<T>();

							Object key;
							for (T elm : WrappedValueListBoxAsList.this)
							{
								key = keyProvider.getKey(elm);
								if (!keys.contains(key))
								{
									keys.add(key);
									acceptableValues.add(elm);
								}
							}

							valueListBoxWidget.setAcceptableValues(acceptableValues);
						}
					}
				}

				// Stop operation
				operationManager.operationFinished(Operation.UpdatingWidget, true);
			}
		});
	}

	/**
	 * Lets callers follow when a widget refresh begins and finishes.
	 */
	public OperationManagerBinder<Operation> operationManager()
	{
		return operationManager;
	}

	public boolean isAllowRepeatedValue()
	{
		return allowRepeatedValue;
	}

	public boolean isPendingUpdate()
	{
		return pendingUpdate;
	}

}
