/*
 * Formats any HasLabel object as its label; a null object and a null label both give null, or ""
 * when nullAsEmptyString is true.
 */
package org.torrevio.commons.utils.format;

import org.torrevio.commons.domain.features.HasLabel;
import org.torrevio.commons.utils.Format.StringFormatter;

public class HasLabelStringFormatter<T extends HasLabel> implements StringFormatter<T>{

	private boolean nullAsEmptyString = false;

	@Override
	public String asString(T obj) {
		String res = null;
		if (obj != null) res = obj.getLabel();
		return res != null ? res : (nullAsEmptyString ? "" : null);
	}

}
