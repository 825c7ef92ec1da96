/*
 * Formats an entity as text through its entity id: a supplied id formatter decides the whole
 * result, otherwise String.valueOf is used. The nullAsEmptyString flag chooses "" over null for a
 * null entity or a null id.
 */
package org.torrevio.commons.utils.format;

import org.torrevio.commons.domain.features.IsEntity;
import org.torrevio.commons.utils.Format.StringFormatter;

public class IsEntityStringFormatter<ID, T extends IsEntity<ID>> implements StringFormatter<T> {

	private StringFormatter<ID> idFormatter;
	private boolean nullAsEmptyString = false;

	public IsEntityStringFormatter() {
		super();
	}

	public IsEntityStringFormatter(StringFormatter<ID> idFormatter) {
		this.idFormatter = idFormatter;
	}

	@Override
	public String asString(T obj) {
		String res = null;
		if (obj != null) {
			if (idFormatter != null) {
				// With a formatter set, a null id and the nullAsEmptyString flag are left to that
				// formatter.
				res = idFormatter.asString(obj.getEntityId());
			} else {
				if (obj.getEntityId() == null && isNullAsEmptyString()) {
					res = "";
				} else {
					// With the flag off, String.valueOf turns a null id into the text "null".
					res = String.valueOf(obj.getEntityId());
				}
			}
		} else {
			res = nullAsEmptyString ? "" : null;
		}
		return res;
	}

	public StringFormatter<ID> getIdFormatter() {
		return idFormatter;
	}
	public void setIdFormatter(StringFormatter<ID> idFormatter) {
		this.idFormatter = idFormatter;
	}
	public boolean isNullAsEmptyString() {
		return nullAsEmptyString;
	}
	public void setNullAsEmptyString(boolean nullAsEmptyString) {
		this.nullAsEmptyString = nullAsEmptyString;
	}

}
