package org.torrevio.commons.impl.gwt.integration.client.dataaccess.requestfactory;

import com.google.web.bindery.requestfactory.shared.EntityProxy;
import com.google.web.bindery.requestfactory.shared.RequestContext;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.torrevio.commons.integration.dataaccess.dao.IsDaoFactory;
import org.torrevio.commons.integration.dataaccess.dao.IsEntityId;

//@formatter:off
/**
 * Anotación que asocia cada dao con el {@link RequestContext} que lo
 * implementa. Se distinguen plain y entity dao ya que en el segundo caso se
 * indica además el {@link EntityProxy} y el id.
 */
@Target({ ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
public @interface RFMapping {
    // Both arrays default to empty, so a mapping can declare only plain daos or only entity daos.
    Dao[] plainDaos() default {};
    EntityDao[] entityDaos() default {};

    /**
     * Indica con cual {@link RequestContext} está implementado un dao plano.
     */
   @Target({ ElementType.ANNOTATION_TYPE })
   @Retention(RetentionPolicy.RUNTIME)
    public @interface Dao {
        // This is the plain dao interface being mapped. Its factory type must extend IsDaoFactory.
        Class<? extends org.torrevio.commons.integration.dataaccess.dao.Dao<? extends IsDaoFactory>> dao();

        /**
         * {@link RequestContext} que implementa el dao.
         */
        Class<? extends RequestContext> request();
    }

    /**
     * Indica con cual {@link RequestContext}, {@link EntityProxy} e id está
     * implementado un EntityDao.
     */
    public @interface EntityDao {
        /**
         * This is the entity dao interface being mapped. The proxy must be an EntityProxy and the
         * id an IsEntityId, as the bounds below require.
         */
        Class<? extends org.torrevio.commons.integration.dataaccess.dao.EntityDao<?, ?, ? extends IsDaoFactory>> entityDao();

        Class<? extends RequestContext> request();

        Class<? extends EntityProxy> proxy();

        Class<? extends IsEntityId> id();
    }
}
//@formatter:on
