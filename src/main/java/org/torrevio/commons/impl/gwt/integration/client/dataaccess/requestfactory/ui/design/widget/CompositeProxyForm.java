/*
 * Form widget that wraps a RequestFactory editor driver in an RFEditorDriverWrapper and forwards
 * flush, error, dirty, constraint-violation, display and edit calls to it. It keeps the last proxy
 * passed to display or edit, so displaying() can return it. It also records whether
 * initializeEditor has run. Beyond forwarding, it converts GWT editor errors to the project's own
 * EditorError type and can scroll to and focus the highest on-page editor that has an error.
 */
package org.torrevio.commons.impl.gwt.integration.client.dataaccess.requestfactory.ui.design.widget;

import com.google.gwt.editor.client.Editor;
import com.google.gwt.editor.client.EditorDriver;
import com.google.gwt.editor.client.EditorError;
import com.google.gwt.editor.client.EditorVisitor;
import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.Widget;
import com.google.web.bindery.event.shared.EventBus;
import com.google.web.bindery.requestfactory.gwt.client.RequestFactoryEditorDriver;
import com.google.web.bindery.requestfactory.shared.EntityProxy;
import com.google.web.bindery.requestfactory.shared.RequestContext;
import com.google.web.bindery.requestfactory.shared.RequestFactory;

import java.util.ArrayList;
import java.util.List;

import javax.validation.ConstraintViolation;

import org.torrevio.commons.flowcontrol.actioncontroller.IsExternalAction;
import org.torrevio.commons.flowcontrol.eventbus.IsEvent;
import org.torrevio.commons.flowcontrol.operationmanager.IsOperation;
import org.torrevio.commons.impl.gwt.client.ui.DisplayComposite;
import org.torrevio.commons.impl.gwt.integration.client.dataaccess.requestfactory.RFDataManager;
import org.torrevio.commons.impl.gwt.integration.client.dataaccess.requestfactory.RFEditorDriverWrapper;
import org.torrevio.commons.integration.dataaccess.dao.EntityDao;
import org.torrevio.commons.integration.dataaccess.dao.IsDaoFactory;
import org.torrevio.commons.integration.dataaccess.dao.ui.features.IsEntityForm;
import org.torrevio.commons.ui.IsPresenter;

/**
 * 
 * Formulario compuesto basado en un Proxy, que delega la edición en un driver de RequestFactory.
 * 
 */
public abstract class CompositeProxyForm<EV extends Enum<? extends IsEvent>, O extends Enum<? extends IsOperation>, A extends Enum<? extends IsExternalAction>, PR extends IsPresenter, 
	P extends EntityProxy, R extends RequestContext, E extends Editor<? super P>, DRIVER extends RequestFactoryEditorDriver<P, E>, DM extends RFDataManager<F,RF>, F extends IsDaoFactory, RF extends RequestFactory, I, DAO extends EntityDao<P, I, F>> extends
		DisplayComposite<EV, O, A, PR> implements IsEntityForm<F, P, I, DAO>, EditorDriver<DAO> {

	/**
	 * Built once in the constructor around the given driver; every editing call on this form goes
	 * through it.
	 */
	private RFEditorDriverWrapper<DM, F, RF, P, R, E, DRIVER,I, DAO> editorDriver;

	/**
	 * Last proxy given to display or edit; null until one of them runs.
	 */
	private P displaying;

	/**
	 * Becomes true in initializeEditor and is never reset.
	 */
	private boolean initialized;
	
	public CompositeProxyForm(DRIVER editorDriver) {
		this.editorDriver = new RFEditorDriverWrapper<DM, F, RF, P, R, E, DRIVER,I, DAO>(editorDriver);
	}

	/**
	 * Returns the raw driver held inside the wrapper.
	 */
	public DRIVER getEditorDriver() {
		return editorDriver.getEditorDriver();
	}

	/**
	 * 
	 * Desplaza la vista y pone el foco en el elemento con error situado más arriba.
	 * 
	 */
	public void focusErrors() {
		// Holds the element with the smallest absolute top seen so far, which is the one highest
		// on the page.
		Element found = null;
		for (EditorError ee : getErrors()) {
			Editor<?> editor = ee.getEditor();
			// Editors that are widgets use their own element, IsWidget editors are asked for their
			// widget, and any other editor is skipped. Example: errors on widgets at tops 300 and
			// 120 select the one at 120. On a tie the strict comparison keeps the earlier error.
			if (editor instanceof Widget) {
				Element element = ((Widget) editor).getElement();
				if (found == null || element.getAbsoluteTop() < found.getAbsoluteTop()) {
					found = element;
				}
			} else if (editor instanceof IsWidget) {
				Widget widget = ((IsWidget) editor).asWidget();
				// asWidget may return null, in which case that error is ignored.
				if (widget != null) {
					Element element = widget.getElement();
					if (found == null || element.getAbsoluteTop() < found.getAbsoluteTop()) {
						found = element;
					}
				}
			}
		}
		// If no error belongs to a widget-backed editor, nothing scrolls or gets focus.
		if (found != null) {
			found.scrollIntoView();
			found.focus();
		}
	}

	@Override
	public DAO flush() {
		return editorDriver.flush();
	}

	public String[] getPaths() {
		return editorDriver.getPaths();
	}

	public void accept(EditorVisitor visitor) {
		editorDriver.accept(visitor);
	}

	public List<EditorError> getErrors() {
		return editorDriver.getErrors();
	}
	
	/**
	 * Adapts a GWT EditorError to the project's interface. Each getter reads the wrapped error on
	 * every call, so later changes such as the consumed flag show through.
	 */
	private static class EditorErrorImpl implements org.torrevio.commons.integration.dataaccess.dao.ui.features.EditorError {
		
		private EditorError ee;
		
		public EditorErrorImpl(EditorError ee) {
			this.ee = ee;
		}

		public String getAbsolutePath() {
			return ee.getAbsolutePath();
		}

		public String getMessage() {
			return ee.getMessage();
		}

		public String getPath() {
			return ee.getPath();
		}

		public Object getUserData() {
			return ee.getUserData();
		}

		public Object getValue() {
			return ee.getValue();
		}

		public boolean isConsumed() {
			return ee.isConsumed();
		}
	}
	
	
	public List<org.torrevio.commons.integration.dataaccess.dao.ui.features.EditorError> getEditorErrors() {
		List<EditorError> gwtEditorErrors = getErrors();
		// A null list from the driver stays null rather than becoming empty. Otherwise the copy is
		// sized to match and keeps the driver's order.
		List<org.torrevio.commons.integration.dataaccess.dao.ui.features.EditorError> errors = gwtEditorErrors != null ? new ArrayList<org.torrevio.commons.integration.dataaccess.dao.ui.features.EditorError>(gwtEditorErrors.size()) : null;
		if (errors != null) {
			for (EditorError ee : gwtEditorErrors) {
				errors.add(new EditorErrorImpl(ee));
			}
		}
		return errors;
	}
	
	public boolean isDirty() {
		return editorDriver.isDirty();
	}

	public boolean setConstraintViolations(Iterable<ConstraintViolation<?>> violations) {
		return editorDriver.setConstraintViolations(violations);
	}

	@Override
	public void display(P proxy) {
		this.displaying = proxy;
		editorDriver.display(proxy);
	}

	@Override
	public void edit(P proxy, DAO dao) {
		// Both display and edit record the proxy, so displaying() reports the last one shown in
		// either mode.
		this.displaying = proxy;
		editorDriver.edit(proxy, dao);
	}

	public boolean hasErrors() {
		return editorDriver.hasErrors();
	}

	@Override
	public P displaying() {
		return displaying;
	}

	/**
	 * 
	 * Inicializa el editor con el bus de eventos, el gestor de datos y el editor indicados.
	 * 
	 */
	public final void initializeEditor(EventBus eventBus, DM dataManager, E editor) {
		// The flag is set before the wrapper's initialize runs, so it stays true even if that call
		// throws.
		this.initialized = true;
		editorDriver.initialize(eventBus, dataManager, editor);
	}

	@Override
	public boolean isInitialized() {
		return initialized;
	}

}
