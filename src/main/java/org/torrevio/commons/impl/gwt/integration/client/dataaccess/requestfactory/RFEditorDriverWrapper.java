/*
 * Wraps a RequestFactoryEditorDriver so it fits the EditorDriver contract, with the entity DAO as
 * the flushed result. The expected order starts with initialize(), which hands the driver the data
 * manager's request factory. Next comes edit(), with a proxy and a DAO whose request provider
 * belongs to an open transaction. Then flush() runs, and only after it getErrors() or hasErrors().
 * display() shows a proxy without a request context, and the remaining methods forward straight to
 * the wrapped driver.
 */
package org.torrevio.commons.impl.gwt.integration.client.dataaccess.requestfactory;

import com.google.gwt.editor.client.Editor;
import com.google.gwt.editor.client.EditorDriver;
import com.google.gwt.editor.client.EditorError;
import com.google.gwt.editor.client.EditorVisitor;
import com.google.web.bindery.event.shared.EventBus;
import com.google.web.bindery.requestfactory.gwt.client.RequestFactoryEditorDriver;
import com.google.web.bindery.requestfactory.shared.EntityProxy;
import com.google.web.bindery.requestfactory.shared.RequestContext;
import com.google.web.bindery.requestfactory.shared.RequestFactory;

import java.util.List;

import javax.validation.ConstraintViolation;

import org.torrevio.commons.impl.gwt.integration.client.dataaccess.requestfactory.rebind.internal.RFBaseEntityDao;
import org.torrevio.commons.impl.gwt.integration.client.dataaccess.requestfactory.rebind.internal.RFTxRequestProvider;
import org.torrevio.commons.impl.gwt.integration.client.dataaccess.requestfactory.rebind.internal.RequestProvider;
import org.torrevio.commons.integration.dataaccess.dao.EntityDao;
import org.torrevio.commons.integration.dataaccess.dao.IsDaoFactory;

public class RFEditorDriverWrapper<DM extends RFDataManager<F, RF>, F extends IsDaoFactory, RF extends RequestFactory, P extends EntityProxy, R extends RequestContext, E extends Editor<? super P>, D extends RequestFactoryEditorDriver<P, E>, I, DAO extends EntityDao<P, I, F>>
      implements EditorDriver<EntityDao<P, I, F>> {

   private D editorDriver;
   private DM dataManager;
   private DAO editionDao;
   /**
    * Set by flush() and checked by the assertions in getErrors() and hasErrors().
    */
   private boolean flushed;

   public RFEditorDriverWrapper(D editorDriver) {
      this.editorDriver = editorDriver;
   }

   public D getEditorDriver() {
      return editorDriver;
   }

   @Override
   public void accept(EditorVisitor visitor) {
      editorDriver.accept(visitor);

   }

   @SuppressWarnings("unchecked")
   @Override
   public DAO flush() {
      // The driver copies editor values into the proxy held by the request context before the DAO
      // is handed back; the DAO is null if edit() was never called.
      editorDriver.flush();
      flushed = true;

      return editionDao;
   }

   @Override
   public List<EditorError> getErrors() {
      assert flushed : "No se pueden obtener los errores sin haber hecho un flush() previamente";

      return editorDriver.getErrors();
   }

   @Override
   public boolean hasErrors() {
      assert flushed : "No se pueden obtener los errores sin haber hecho un flush() previamente";

      return editorDriver.hasErrors();
   }

   @Override
   public boolean isDirty() {
      return editorDriver.isDirty();
   }

   @Override
   public boolean setConstraintViolations(Iterable<ConstraintViolation<?>> violations) {
      return editorDriver.setConstraintViolations(violations);
   }

   public void display(P proxy) {
      editorDriver.display(proxy);
   }

   @SuppressWarnings("unchecked")
   public void edit(P proxy, DAO dao) {
      editionDao = dao;

      // Casts the DAO to the RequestFactory-based implementation to reach its request provider and
      // request context.
      RFBaseEntityDao<P, R, I, F, RF> rfEditionDao = (RFBaseEntityDao<P, R, I, F, RF>) editionDao;

      RequestProvider<RF> provider = rfEditionDao.getUseProvider();

      assert provider instanceof RFTxRequestProvider : "No se puede editar si no ha sido abierta una transacción";

      RFTxRequestProvider<F, RF> rfTxProvider = (RFTxRequestProvider<F, RF>) provider;

      // The request comes from the DAO through the transaction's provider, so edits are recorded
      // in that transaction's context.
      editorDriver.edit(proxy, rfEditionDao.getRequest(rfTxProvider));
   }

   public String[] getPaths() {
      return editorDriver.getPaths();
   }

   public void initialize(EventBus eventBus, DM dataManager, E editor) {
      this.dataManager = dataManager;

      // getDataFactory() is null until the data manager's own initialize() has run, so that call
      // must happen first.
      editorDriver.initialize(eventBus, this.dataManager.getDataFactory(), editor);
   }

}
