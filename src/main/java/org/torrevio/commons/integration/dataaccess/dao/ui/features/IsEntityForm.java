package org.torrevio.commons.integration.dataaccess.dao.ui.features;

import java.util.List;

import org.torrevio.commons.integration.dataaccess.dao.EntityDao;
import org.torrevio.commons.integration.dataaccess.dao.IsDaoFactory;

/**
 * A form that shows an entity P, or edits it through the entity DAO of a transaction and hands the
 * DAO back on flush with the edit applied.
 */
public interface IsEntityForm<F extends IsDaoFactory, P, I, DAO extends EntityDao<P, I, F>> {

	void display(P entity);

	void edit(P entity, DAO dao);

	P displaying();

	DAO flush();

	List<EditorError> getEditorErrors();

	boolean isInitialized();
}
